package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import theme.ThemeColor;
import theme.ThemeResources;
import theme.ThemeManager;

import com.alvario.easyview.image.R;
import com.google.android.material.tabs.TabLayout;

import app.util.FileUtils;
import app.util.ThemeColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * 테마 처리를 위한 유틸리티
 */
public class ThemeHelper {
	/**
	 * Created on the first getThemeManager call and then reused, so only the first context passed
	 * is used to build it.
	 */
	private static ThemeManager themeManager;
	/**
	 * setTheme fills this with the colors of the theme currently applied.
	 */
	public static final ThemeColors activeColors = new ThemeColors();

	/**
	 * Holds the snapshot taken by saveColors until restoreColors copies it back into activeColors.
	 */
	public static final ThemeColors savedColors = new ThemeColors();
	/**
	 * Set by applyThemeColors from the theme's back color. When true, findResourceId first tries
	 * the "icon_dark_" variant of a resource.
	 */
	public static boolean lightBackground = false;
	/**
	 * Starts as "dark". It is replaced by setThemeName, or by setTheme when applyThemeColors
	 * returns a non-empty name. Several methods give black text only for "light", "pink" and
	 * "blue_bkup".
	 */
	private static String themeName = "dark";
	/**
	 * True between saveColors and restoreColors, so at most one snapshot is held at a time.
	 */
	private static boolean colorsSwapped = false;

	/**
	 * 여러 위젯들의 배경을 설정한다.
	 *
	 * @param activity 자신
	 * @param viewBackIds 색상을 설정한 후 배경을 지정할 위젯들의 아이디
	 */
	public static void applyBackgroundToViews(View activity, boolean apply, int backColor, View... viewBackIds) {
		// The views to change come from viewBackIds. This view is used only for the null check.
		if(activity == null) {
			return;
		}

		int foreColor = Color.WHITE;

		try {
			// Text turns black only when apply is true and the theme is light, pink or blue_bkup.
			// In every other case it stays white.
			if(apply && (themeName.equalsIgnoreCase("light") || themeName.equalsIgnoreCase("pink") || themeName.equalsIgnoreCase("blue_bkup"))) {
				foreColor = Color.BLACK;
			}

			ArrayList<View> list = new ArrayList<>(Arrays.asList(viewBackIds));

			for(View o : list) {
				if(o == null) {
					continue;
				}

				o.setBackgroundColor(backColor);

				// Each branch calls setTextColor, or setTabTextColors for TabLayout. A view that
				// is neither a TextView nor a TabLayout gets only the background.
				if(o instanceof SwitchCompat) {
					((SwitchCompat)o).setTextColor(foreColor);
				} else if(o instanceof Button) {
					((Button)o).setTextColor(foreColor);
				} else if(o instanceof EditText) {
					((EditText)o).setTextColor(foreColor);
				} else if(o instanceof TextView) {
					((TextView)o).setTextColor(foreColor);
				} else if(o instanceof TabLayout) {
					((TabLayout)o).setTabTextColors(foreColor, foreColor);
				}
			}
		} catch(Exception ignored) {
		}
	}

	/**
	 * 여러 위젯들의 배경을 설정한다.
	 *
	 * @param activity 자신
	 * @param viewBackIds 색상을 설정한 후 배경을 지정할 위젯들의 아이디
	 */
	public static void applyBackgroundToViewIds(View activity, boolean apply, int backColor, Integer... viewBackIds) {
		if(activity == null) {
			return;
		}

		int foreColor = Color.WHITE;

		try {
			if(apply && (themeName.equalsIgnoreCase("light") || themeName.equalsIgnoreCase("pink") || themeName.equalsIgnoreCase("blue_bkup"))) {
				foreColor = Color.BLACK;
			}

			ArrayList<Integer> list = new ArrayList<>(Arrays.asList(viewBackIds));

			for(int viewId : list) {
				// Ids that are not found under this view are skipped, and the rest are still
				// processed.
				View o = activity.findViewById(viewId);

				if(o == null) {
					continue;
				}

				o.setBackgroundColor(backColor);

				if(o instanceof SwitchCompat) {
					((SwitchCompat)o).setTextColor(foreColor);
				} else if(o instanceof Button) {
					((Button)o).setTextColor(foreColor);
				} else if(o instanceof EditText) {
					((EditText)o).setTextColor(foreColor);
				} else if(o instanceof TextView) {
					((TextView)o).setTextColor(foreColor);
				} else if(o instanceof TabLayout) {
					((TabLayout)o).setTabTextColors(foreColor, foreColor);
				}
			}
		} catch(Exception ignored) {
		}
	}

	/**
	 * 테마 이름을 지정한다.
	 *
	 * @param value 테마 이름
	 */
	public static void setThemeName(String value) {
		themeName = value;
	}

	/**
	 * 이미지를 설정한다.
	 *
	 * @param context
	 * @param viewId 이미지를 적용할 위젯의 아이디
	 * @param imageName 이미지로 지정할 이름
	 */
	public static void setImageByViewId(Context context, int viewId, String imageName) {
		if(context == null) {
			return;
		}

		try {
			// If the context is not an Activity, the cast throws, the catch swallows it, and
			// nothing changes.
			View view = ((Activity)context).findViewById(viewId);

			if(view == null) {
				return;
			}

			setImageByName(context, view, imageName);
		} catch(Exception ignored) {
		}
	}

	/**
	 * 이미지를 설정한다.
	 *
	 * @param context 자신
	 * @param imageWidget 이미지를 설정할 위젯
	 * @param imageName 이미지로 지정할 이름
	 */
	public static void setImageByName(Context context, View imageWidget, String imageName) {
		if(context == null) {
			return;
		}

		if(imageWidget == null) {
			return;
		}

		try {
			// Looks the drawable up for the current theme. A result of 0 means no candidate name
			// matched, and the widget is left as it was.
			int rsid = findResourceId(context, themeName, "drawable", imageName, true);

			if(rsid <= 0) {
				return;
			}

			// Widgets that are not an ImageView are left unchanged, even when the drawable was
			// found.
			if(imageWidget instanceof ImageView) {
				((ImageView)imageWidget).setImageResource(rsid);
			}
		} catch(Exception ignored) {
		}
	}

	/**
	 * 이미지를 설정한다.
	 *
	 * @param imageWidget 이미지를 설정할 위젯
	 * @param imageName 이미지로 지정할 이름
	 */
	public static void setImageByNameFromView(View imageWidget, String imageName) {
		if(imageWidget == null) {
			return;
		}

		try {
			int rsid = findResourceId(imageWidget.getContext(), themeName, "drawable", imageName, true);

			if(rsid <= 0) {
				return;
			}

			if(imageWidget instanceof ImageView) {
				((ImageView)imageWidget).setImageResource(rsid);
			}
		} catch(Exception ignored) {
		}
	}

	/**
	 * 여러 위젯들의 글자 색상을 설정한다.
	 *
	 * @param context 자신
	 * @param viewTextIds 색상을 변경할 위젯들의 아이디
	 * @param resId 색상의 리소스 아이디
	 */
	public static void setTextColorsById(Context context, int resId, Integer... viewTextIds) {
		if(context == null) {
			return;
		}

		// A color id of 0 stops the call before any view is looked up.
		if(resId == 0) {
			return;
		}

		ArrayList<Integer> list = new ArrayList<>(Arrays.asList(viewTextIds));

		for(int o : list) {
			setTextColorById(context, o, resId);
		}
	}

	/**
	 * 색상을 지정한다.
	 *
	 * @param context 자신
	 * @param viewId 색상을 변경할 위젯의 아이디
	 * @param resId 색상의 리소스 아이디
	 */
	public static void setTextColorById(Context context, int viewId, int resId) {
		if(context == null) {
			return;
		}

		try {
			View view = ((Activity)context).findViewById(viewId);

			if(view == null) {
				return;
			}

			if(resId == 0) {
				return;
			}

			// The value is upper-cased so the white checks below also match lower-case hex.
			String color = FileUtils.getStringRes(context, resId).toUpperCase();

			if(themeName.equalsIgnoreCase("light") || themeName.equalsIgnoreCase("pink") || themeName.equalsIgnoreCase("blue_bkup")) {
				// On light, pink and blue_bkup themes, white text becomes opaque black. Any other
				// color is blended with black at factor 0.5, so it stays readable on the light
				// background.
				if(color.equals("#FFFFFFFF") || color.equals("#FFFFFF")) {
					color = "#FF000000";
				} else {
					color = FileUtils.blendHexColors(color, "#FF000000", 0.5f);
				}
			}

			// An unparsable color string throws here, the catch swallows it, and the view keeps
			// its old color.
			int onColor = Color.parseColor(color);

			if(view instanceof SwitchCompat) {
				((SwitchCompat)view).setTextColor(onColor);
			} else if(view instanceof Button) {
				((Button)view).setTextColor(onColor);
			} else if(view instanceof EditText) {
				((EditText)view).setTextColor(onColor);
			} else if(view instanceof TextView) {
				((TextView)view).setTextColor(onColor);
			} else if(view instanceof TabLayout) {
				((TabLayout)view).setTabTextColors(onColor, onColor);
			}
		} catch(Exception ignored) {
		}
	}

	/**
	 * 배경 이미지를 적용한다.
	 *
	 * @param context 자신
	 * @param viewId 배경을 변경할 위젯의 아이디
	 * @param imageName 변경할 리소스 아이디
	 */
	public static void setBackgroundById(Context context, int viewId, String imageName, boolean apply) {
		if(context == null) {
			return;
		}

		try {
			View view = ((Activity)context).findViewById(viewId);

			if(view == null) {
				return;
			}

			int drawableId = findResourceId(context, themeName, "drawable", imageName, true);

			if(drawableId <= 0) {
				return;
			}

			// The background is set first. If the drawable is missing, the method has already
			// returned, and neither the background nor the text color changes.
			view.setBackgroundResource(drawableId);

			// apply is forced off on dark-style themes, so the caller's flag can only pick black
			// text on light, pink or blue_bkup.
			if(!themeName.equalsIgnoreCase("light") && !themeName.equalsIgnoreCase("pink") && !themeName.equalsIgnoreCase("blue_bkup")) {
				apply = false;
			}

			int foreColor = Color.WHITE;

			if(apply) {
				foreColor = Color.BLACK;
			}

			if(view instanceof SwitchCompat) {
				((SwitchCompat)view).setTextColor(foreColor);
			} else if(view instanceof Button) {
				((Button)view).setTextColor(foreColor);
			} else if(view instanceof EditText) {
				((EditText)view).setTextColor(foreColor);
			} else if(view instanceof TextView) {
				((TextView)view).setTextColor(foreColor);
			} else if(view instanceof TabLayout) {
				((TabLayout)view).setTabTextColors(foreColor, foreColor);
			}
		} catch(Exception ignored) {
		}
	}

	/**
	 * 위젯에 배경과 글자 색상을 적용한다.
	 *
	 * @param context 자신
	 * @param viewWidget 색상을 변경할 위젯
	 * @param imageName 배경 이미지의 이름
	 */
	public static void setBackgroundAndTextColor(Context context, View viewWidget, String imageName, boolean apply) {
		if(context == null) {
			return;
		}

		if(viewWidget == null) {
			return;
		}

		try {
			int drawableId = findResourceId(context, themeName, "drawable", imageName, true);

			if(drawableId <= 0) {
				return;
			}

			viewWidget.setBackgroundResource(drawableId);

			if(!themeName.equalsIgnoreCase("light") && !themeName.equalsIgnoreCase("pink") && !themeName.equalsIgnoreCase("blue_bkup")) {
				apply = false;
			}

			int foreColor = Color.WHITE;

			if(apply) {
				foreColor = Color.BLACK;
			}

			if(viewWidget instanceof SwitchCompat) {
				((SwitchCompat)viewWidget).setTextColor(foreColor);
			} else if(viewWidget instanceof Button) {
				((Button)viewWidget).setTextColor(foreColor);
			} else if(viewWidget instanceof EditText) {
				((EditText)viewWidget).setTextColor(foreColor);
			} else if(viewWidget instanceof TextView) {
				((TextView)viewWidget).setTextColor(foreColor);
			} else if(viewWidget instanceof TabLayout) {
				((TabLayout)viewWidget).setTabTextColors(foreColor, foreColor);
			}
		} catch(Exception ignored) {
		}
	}

	/**
	 * 여러 위젯들의 배경색을 설정한다.
	 *
	 * @param context 자신
	 * @param viewBackIds 색상을 설정한 후 배경을 지정할 위젯들의 아이디
	 */
	public static void setViewsBackgroundAndText(Context context, String backName, boolean apply, View... viewBackIds) {
		if(context == null) {
			return;
		}

		ArrayList<View> list = new ArrayList<>(Arrays.asList(viewBackIds));

		for(View o : list) {
			setBackgroundAndTextColor(context, o, backName, apply);
		}
	}

	/**
	 * 여러 위젯들의 배경색을 설정한다.
	 *
	 * @param context 자신
	 * @param viewBackIds 색상을 설정한 후 배경을 지정할 위젯들의 아이디
	 */
	public static void setBackgroundsByIds(Context context, String backName, boolean apply, Integer... viewBackIds) {
		if(context == null) {
			return;
		}

		ArrayList<Integer> list = new ArrayList<>(Arrays.asList(viewBackIds));

		for(int o : list) {
			setBackgroundById(context, o, backName, apply);
		}
	}

	/**
	 * 여러 위젯들의 배경색을 설정한다.
	 *
	 * @param context 자신
	 * @param viewBackIds 색상을 설정한 후 배경을 지정할 위젯들의 아이디
	 */
	public static void setViewsBackground(View context, String backName, boolean apply, View... viewBackIds) {
		if(context == null) {
			return;
		}

		ArrayList<View> list = new ArrayList<>(Arrays.asList(viewBackIds));

		for(View o : list) {
			setViewBackground(context, o, backName, apply);
		}
	}

	/**
	 * 여러 위젯들의 배경색을 설정한다.
	 *
	 * @param context 자신
	 * @param viewBackIds 색상을 설정한 후 배경을 지정할 위젯들의 아이디
	 */
	public static void setViewIdsBackground(View context, String backName, boolean apply, Integer... viewBackIds) {
		if(context == null) {
			return;
		}

		ArrayList<Integer> list = new ArrayList<>(Arrays.asList(viewBackIds));

		for(int o : list) {
			setBackgroundByViewId(context, o, backName, apply);
		}
	}

	/**
	 * 배경색을 설정한다.
	 *
	 * @param context 자신
	 * @param viewBackWidget 색상을 설정한 후 배경을 지정할 위젯
	 */
	public static void setBackgroundByViewId(View context, int viewBackWidget, String backName, boolean apply) {
		// There is no null check here. A null context throws inside the try and is swallowed, so
		// the call does nothing.
		try {
			View widget = context.findViewById(viewBackWidget);

			setViewBackground(context, widget, backName, apply);
		} catch(Exception ignored) {
		}
	}

	/**
	 * 배경과 글자색을 설정한다.
	 *
	 * @param context 자신
	 * @param viewBackWidget 색상을 설정한 후 배경을 지정할 위젯
	 */
	public static void setViewBackground(View context, View viewBackWidget, String backName, boolean apply) {
		if(context == null) {
			return;
		}

		if(viewBackWidget == null) {
			return;
		}

		try {
			int drawableId = findResourceId(context.getContext(), themeName, "drawable", backName, true);

			if(drawableId <= 0) {
				return;
			}

			viewBackWidget.setBackgroundResource(drawableId);

			// Same rule as in setBackgroundById: the caller's apply counts only on light, pink or
			// blue_bkup.
			if(!themeName.equalsIgnoreCase("light") && !themeName.equalsIgnoreCase("pink") && !themeName.equalsIgnoreCase("blue_bkup")) {
				apply = false;
			}

			int foreColor = Color.WHITE;

			if(apply) {
				foreColor = Color.BLACK;
			}

			if(viewBackWidget instanceof SwitchCompat) {
				((SwitchCompat)viewBackWidget).setTextColor(foreColor);
			} else if(viewBackWidget instanceof Button) {
				((Button)viewBackWidget).setTextColor(foreColor);
			} else if(viewBackWidget instanceof EditText) {
				((EditText)viewBackWidget).setTextColor(foreColor);
			} else if(viewBackWidget instanceof TextView) {
				((TextView)viewBackWidget).setTextColor(foreColor);
			} else if(viewBackWidget instanceof TabLayout) {
				((TabLayout)viewBackWidget).setTabTextColors(foreColor, foreColor);
			}
		} catch(Exception ignored) {
		}
	}

	/**
	 * 여러 위젯들의 배경색을 설정한다.
	 *
	 * @param activity 자신
	 * @param viewBackIds 색상을 설정한 후 배경을 지정할 위젯들의 아이디
	 */
	public static void setViewsBackgroundColor(Context activity, boolean apply, int backColor, View... viewBackIds) {
		if(activity == null) {
			return;
		}

		int foreColor = Color.WHITE;

		try {
			if(apply && (themeName.equalsIgnoreCase("light") || themeName.equalsIgnoreCase("pink") || themeName.equalsIgnoreCase("blue_bkup"))) {
				foreColor = Color.BLACK;
			}

			ArrayList<View> list = new ArrayList<>(Arrays.asList(viewBackIds));

			for(View o : list) {
				if(o == null) {
					continue;
				}

				o.setBackgroundColor(backColor);

				if(o instanceof SwitchCompat) {
					((SwitchCompat)o).setTextColor(foreColor);
				} else if(o instanceof Button) {
					((Button)o).setTextColor(foreColor);
				} else if(o instanceof EditText) {
					((EditText)o).setTextColor(foreColor);
				} else if(o instanceof TextView) {
					((TextView)o).setTextColor(foreColor);
				} else if(o instanceof TabLayout) {
					((TabLayout)o).setTabTextColors(foreColor, foreColor);
				}
			}
		} catch(Exception ignored) {
		}
	}

	/**
	 * 여러 위젯들의 배경색을 설정한다.
	 *
	 * @param activity 자신
	 * @param viewBackIds 색상을 설정한 후 배경을 지정할 위젯들의 아이디
	 */
	public static void setViewIdsBackgroundColor(Context activity, boolean apply, int backColor, Integer... viewBackIds) {
		if(activity == null) {
			return;
		}

		int foreColor = Color.WHITE;

		try {
			if(apply && (themeName.equalsIgnoreCase("light") || themeName.equalsIgnoreCase("pink") || themeName.equalsIgnoreCase("blue_bkup"))) {
				foreColor = Color.BLACK;
			}

			ArrayList<Integer> list = new ArrayList<>(Arrays.asList(viewBackIds));

			for(int id : list) {
				// The context must be an Activity. Otherwise the cast throws, and no view in the
				// list is changed.
				View o = ((Activity)activity).findViewById(id);

				if(o == null) {
					continue;
				}

				o.setBackgroundColor(backColor);

				if(o instanceof SwitchCompat) {
					((SwitchCompat)o).setTextColor(foreColor);
				} else if(o instanceof Button) {
					((Button)o).setTextColor(foreColor);
				} else if(o instanceof EditText) {
					((EditText)o).setTextColor(foreColor);
				} else if(o instanceof TextView) {
					((TextView)o).setTextColor(foreColor);
				} else if(o instanceof TabLayout) {
					((TabLayout)o).setTabTextColors(foreColor, foreColor);
				}
			}
		} catch(Exception ignored) {
		}
	}


	// 설정된 단계에 따라 뷰의 알파값을 지정한다.
	public static void setAlphaByLevel(View view) {
		if(view == null) {
			return;
		}

		try {
			// Levels map to alpha as follows: 1 gives 0.8, 2 gives 0.6, 3 gives 0.35, 4 gives
			// 0.15, and 5 gives 0, which is fully transparent.
			int level = AppSettings.getViewAlphaLevel();

			switch(level) {
			case 1:
				view.setAlpha(0.8f);
				break;
			// default sits above case 2 and falls through into it, so any level outside 1 to 5
			// gets 0.6.
			default:
			case 2:
				view.setAlpha(0.6f);
				break;
			case 3:
				view.setAlpha(0.35f);
				break;
			case 4:
				view.setAlpha(0.15f);
				break;
			case 5:				// 투명
				view.setAlpha(0.0f);
				break;
			}
		} catch(Exception ignored) {
		}
	}

	/**
	 * 다이얼로그를 스타일링한다.
	 *
	 * @param builder 다이얼로그 빌더
	 */
	/** The option button takes the theme's background colour, and its icon the text colour. */
	public static void applyFabColor(com.google.android.material.floatingactionbutton.FloatingActionButton fab) {
		if (fab == null) {
			return;
		}
		try {
			fab.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor(activeColors.backColor)));
			fab.setColorFilter(android.graphics.Color.parseColor(activeColors.textColor));
		} catch (Exception ignored) {
			// no theme colours yet
		}
	}

	public static void styleDialog(AlertDialog.Builder builder) {
		FileUtils.showDialogWithBackground(builder, 0, 0, R.color.popup_background);
	}

	/**
	 * 현재 색상 값을 저장한다.
	 */
	public static void saveColors() {
		// A second save before a restore is ignored, so the first snapshot is not overwritten.
		if(colorsSwapped) {
			return;
		}

		colorsSwapped = true;
		savedColors.copyFrom(activeColors);
	}

	/**
	 * 현재 테마의 색상을 복원한다.
	 */
	public static void restoreColors() {
		// A restore with no earlier save does nothing. After a restore, the next save takes a
		// fresh snapshot.
		if(!colorsSwapped) {
			return;
		}

		colorsSwapped = false;
		savedColors.copyTo(activeColors);
	}

	/**
	 * 현재 테마값을 반환한다.
	 *
	 * @param context 자신
	 *
	 * @return 테마 타입
	 */
	public static ThemeColor getThemeMode(Context context) {
		return getThemeManager(context).getThemeColor();
	}

	/**
	 * The themeName parameter hides the static field, so the lookup uses the name passed in.
	 */
	public static int getColorResource(Context context, String colorName, String themeName) {
		return findResourceId(context, themeName, "color", colorName, true);
	}

	public static int getDrawableId(Context context, String drawableName) {
		return findResourceId(context, themeName, "drawable", drawableName, true);
	}

	public static int getDrawableIdForTheme(Context context, String drawableName, String name) {
		return findResourceId(context, name, "drawable", drawableName, true);
	}

	/**
	 * Candidate names are tried in this order. First, "icon_dark_" plus the name, but only when
	 * lightBackground and iconColor are both true. Next, "theme_<name>_" plus the name, when
	 * iconColor is set and name is non-empty. Last, the plain name. For example, theme "pink",
	 * resource "ic_back" and a light background give icon_dark_ic_back, then theme_pink_ic_back,
	 * then ic_back. If none exists, or a lookup throws, the result is 0.
	 */
	public static int findResourceId(Context context, String name, String resourceType, String resourceName, boolean iconColor) {
		try {
			// 우선 밝은 색 조합일 경우 어두운 아이콘을 찾는다.
			String temp = lightBackground && iconColor ? "icon_dark_" + resourceName : resourceName;

			int resId = context.getResources().getIdentifier(temp, resourceType, context.getPackageName());

			// A null name throws here and is caught, so the result is 0. This only happens when
			// the first lookup failed and iconColor is set.
			if(resId == 0 && iconColor && !name.isEmpty()) {
				resId = context.getResources().getIdentifier("theme_" + name + "_" + resourceName, resourceType, context.getPackageName());
			}

			if(resId == 0) {
				resId = context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
			}

			return resId;
		} catch(Exception err) {
			return 0;
		}
	}

	/**
	 * 테마에 따른 아이콘 리소스 id
	 *
	 * @param context 자신
	 * @param iconName 아이콘 이름
	 * @param iconColor 아이콘을 가져올 때 색상이 있는 파일에서 가져올 것인지 검사한다.
	 *
	 * @return 아이콘 아이디
	 */
	public static int getDrawableIdCurrent(Context context, String iconName, boolean iconColor) {
		return findResourceId(context, themeName, "drawable", iconName, iconColor);
	}

	/**
	 * 이름에 의한 테마
	 *
	 * @param name 테마의 이름
	 *
	 * @return 테마 타입
	 */
	public static ThemeColor themeFromName(String name) {
		// An empty or unrecognized name gives DARK. A null name throws.
		ThemeColor theme = ThemeColor.DARK;

		if(!name.isEmpty()) {
			if(name.equalsIgnoreCase("black")) {
				theme = ThemeColor.BLACK;
			} else if(name.equalsIgnoreCase("light")) {
				theme = ThemeColor.LIGHT;
			} else if(name.equalsIgnoreCase("pink")) {
				theme = ThemeColor.PINK;
			} else if(name.equalsIgnoreCase("brown")) {
				theme = ThemeColor.BROWN;
			} else if(name.equalsIgnoreCase("blue")) {
				theme = ThemeColor.BLUE;
			}
		}

		return theme;
	}

	/**
	 * 테마의 각 색상들을 설정한다.
	 *
	 * @param activity 자신
	 * @param colors 색상 배열을 저장할 구조
	 * @param theme 테마의 색상 이름
	 * @param setWindow 바탕의 윈도우 색상을 변경할 것인지 검사한다.
	 */
	public static String applyThemeColors(Activity activity, ThemeColors colors, ThemeColor theme, boolean setWindow) {
		if(activity == null) {
			return "";
		}

		if(colors == null) {
			return "";
		}

		if(theme == null) {
			return "";
		}

		try {
			// DARK, and any theme not listed below, keep "dark" as the resource name.
			String name = "dark";	// 테마의 이름이다.

			if(theme.equals(ThemeColor.LIGHT)) {
				name = "light";
			} else if(theme.equals(ThemeColor.PINK)) {
				name = "pink";
			} else if(theme.equals(ThemeColor.BROWN)) {
				name = "brown";
			} else if(theme.equals(ThemeColor.BLUE)) {
				name = "blue";
			} else if(theme.equals(ThemeColor.BLACK)) {
				name = "black";
			}

			colors.backColorResId = getColorResource(activity, "color_back", name);
			colors.dialogBackgroundResId = getColorResource(activity, "dialog_background", name);
			colors.dialogTitleResId = getColorResource(activity, "dialog_title", name);
			// The window background uses the same "color_back" resource as backColorResId.
			colors.windowBackgroundResId = getColorResource(activity, "color_back", name);
			// The same ids under the names the screens read them by.
			colors.windowBackground = colors.backgroundRes = colors.windowBackgroundResId;
			colors.dialogBackgroundRes = colors.dialogColorId = colors.dialogColor = colors.dialogBackgroundResId;
			colors.appNameBackgroundRes = colors.titleColorId = colors.dialogTextColor = colors.dialogTitleResId;

			colors.textColor = FileUtils.getStringRes(activity, getColorResource(activity, "color_text", name));
			colors.backColor = FileUtils.getStringRes(activity, getColorResource(activity, "color_back", name));
			colors.readColor = FileUtils.getStringRes(activity, getColorResource(activity, "color_read", name));
			colors.readOldColor = FileUtils.getStringRes(activity, getColorResource(activity, "color_read_old", name));
			colors.readDoneColor = FileUtils.getStringRes(activity, getColorResource(activity, "color_read_done", name));
			colors.readLastColor = FileUtils.getStringRes(activity, getColorResource(activity, "color_read_last", name));
			colors.readPathColor = FileUtils.getStringRes(activity, getColorResource(activity, "color_read_path", name));
			colors.readPathLastColor = FileUtils.getStringRes(activity, getColorResource(activity, "color_read_path_last", name));
			colors.readPathPrevColor = FileUtils.getStringRes(activity, getColorResource(activity, "color_read_path_prev", name));
			colors.tabColor = FileUtils.getStringRes(activity, getColorResource(activity, "color_tab", name));

			if(setWindow && activity.getWindow() != null) { // 하부 윈도우 설정
				activity.getWindow().setBackgroundDrawableResource(colors.windowBackgroundResId);
			}

			// This is computed from color_back before the "background_" override below. The
			// override therefore never changes which icon variant findResourceId picks.
			lightBackground = FileUtils.isLightColor(colors.backColor);

			// An optional "background_<name>" color replaces the window background and backColor.
			// If it is absent (id 0), the color_back values stay.
			int resId = activity.getResources().getIdentifier("background_" + name, "color", activity.getPackageName());	// 새 바탕을 가져온다.

			if(resId > 0) {
				colors.windowBackground = colors.backgroundRes = resId;

				if(setWindow && activity.getWindow() != null) { // 하부 윈도우 설정
					activity.getWindow().setBackgroundDrawableResource(resId);
				}

				colors.backColor = FileUtils.getStringRes(activity, resId);
			}

			// The name actually used for the lookups. An empty string means a null argument or an
			// exception.
			return name;
		} catch(Exception err) {
			return "";
		}
	}

	/**
	 * 테마의 각 색상들을 설정한다.
	 *
	 * @param activity 자신
	 * @param colors 색상 배열을 저장할 구조
	 * @param themeName 테마의 색상 이름
	 * @param setWindow 바탕의 윈도우 색상을 변경할 것인지 검사한다.
	 */
	public static void applyThemeByName(Activity activity, ThemeColors colors, String themeName, boolean setWindow) {
		applyThemeColors(activity, colors, themeFromName(themeName), setWindow);
	}

	/**
	 * 테마의 이름을 숫자로 반환한다.
	 *
	 * @param themeName 테마의 이름
	 *
	 * @return 테마의 번호
	 */
	public static int themeToIndex(String themeName) {
		// An empty or unrecognized name gives 0, and so does "black". Indices 1 to 5 match the
		// cases in applyStoredTheme.
		int theme = 0;

		if(!themeName.isEmpty()) {
			if(themeName.equalsIgnoreCase("dark")) {
				theme = 1;
			} else if(themeName.equalsIgnoreCase("light")) {
				theme = 2;
			} else if(themeName.equalsIgnoreCase("pink")) {
				theme = 3;
			} else if(themeName.equalsIgnoreCase("brown")) {
				theme = 4;
			} else if(themeName.equalsIgnoreCase("blue")) {
				theme = 5;
			}
		}

		return theme;
	}


	/**
	 * 테마별 설정 값들을 반환한다.
	 *
	 * @param context 자신
	 *
	 * @return 테마별 설정 값
	 */
	public static ThemeResources getThemeResources(Context context) {
		return getThemeManager(context).getThemeResources();
	}

	/**
	 * 테마의 이름을 반환한다.
	 *
	 * @return 테마의 이름
	 */
	public static String getThemeName() {
		return themeName;
	}

	public static ThemeManager getThemeManager(Context context) {
		if(themeManager == null) {
			themeManager = new ThemeManager(context);
		}

		return themeManager;
	}

	/**
	 * 밝은색 계통의 테마인지 반환한다.
	 *
	 * @return true 이면 밝은 테마
	 */
	public static boolean isLightTheme() {
		// Only "light" and "pink" count as light here. The text-color methods also treat
		// "blue_bkup" as light.
		return getThemeName().equalsIgnoreCase("light") || getThemeName().equalsIgnoreCase("pink");
	}

	/**
	 * 테마를 동적으로 변경한다.
	 */
	public static void setTheme(Activity activity, ThemeColor theme) {
		if(activity == null) {
			return;
		}

		try {
			// The theme is set on the manager first, then read back through getThemeMode. The
			// colors applied therefore follow whatever theme the manager reports.
			getThemeResources(activity).setThemeColor(theme);

			ThemeColor themeMode = getThemeMode(activity);
			String name = ThemeHelper.applyThemeColors(activity, ThemeHelper.activeColors, themeMode, true);

			// On failure the name is empty, and both the current theme name and the saved setting
			// are left unchanged.
			if(!name.isEmpty()) {
				themeName = name;

				AppSettings.setSavedThemeName(name);
			}
		} catch(Exception err) {
		}
	}

	public static void applyStoredTheme(Activity activity, boolean force) {
		int index = ThemeHelper.themeToIndex(AppSettings.getSavedThemeName());		// 정해진 테마가 있는지 반환한다.

		// Index 0 means the saved name is "black" or matched none of the five themes. An unknown
		// name continues only when force is true.
		if(index == 0 && !force && !AppSettings.getSavedThemeName().equalsIgnoreCase("black")) {
			return;
		}

		switch(index) {
		case 1:
			setTheme(activity, ThemeColor.DARK);
			break;
		case 2:
			setTheme(activity, ThemeColor.LIGHT);
			break;
		case 3:
			setTheme(activity, ThemeColor.PINK);
			break;
		case 4:
			setTheme(activity, ThemeColor.BROWN);
			break;
		case 5:
			setTheme(activity, ThemeColor.BLUE);
			break;
		// Index 0 reaches this case for a saved "black", or for an unrecognized name when force is
		// true; both become BLACK.
		default:
			setTheme(activity, ThemeColor.BLACK);
			break;
		}
	}

	/**
	 * 이미지를 설정한다.
	 *
	 * @param context 자신
	 * @param imageName 이미지로 지정할 이름
	 * @param imageWidgetIds 이미지를 설정할 위젯들
	 */
	public static void setImagesByName(Context context, String imageName, View... imageWidgetIds) {
		if(context == null) {
			return;
		}

		ArrayList<View> list = new ArrayList<>(Arrays.asList(imageWidgetIds));

		for(View o : list) {
			setImageByName(context, o, imageName);
		}
	}
}
