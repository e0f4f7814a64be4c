/*
 * Base for themed dialogs that share a static stack of open dialogs and an optional banner ad. The
 * constructor saves the global colors and list flag, resolves the theme to a style and a
 * full-screen flag, inflates the layout and prepares an AlertDialog.Builder. A subclass then
 * creates dialog from getBuilder() and calls show(), which pushes the dialog onto the stack and
 * installs the show and dismiss listeners. On show the window is resized and the banner set up; on
 * dismiss the stack is popped, saved state restored, the keyboard hidden and the DialogListener
 * told.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvario.easyview.image.R;
import com.alvario.easyview.other.ListHelper;
import com.google.android.gms.ads.AdView;

import theme.ThemeColor;
import activity.BaseActivity;
import app.util.FileUtils;
import app.settings.AppSettings;
import app.settings.BannerAdManager;
import app.settings.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class BaseDialog {
	public enum DialogTheme {
		AUTO,
		BLACK,
		DARK,
		LIGHT,
		PINK,
		BROWN,
		BLUE,
		DIALOG,
		TRANSPARENT,
		AUTO_FULL,
		BLACK_FULL,
		DARK_FULL,
		LIGHT_FULL,
		PINK_FULL,
		BROWN_FULL,
		BLUE_FULL,
	}
	final protected BaseActivity activity;
	protected View contentView;
	private final AlertDialog.Builder builder;
	/**
	 * Created by subclasses from getBuilder(); stays null until they do.
	 */
	protected AlertDialog dialog;
	protected DialogListener listener = null;
	/**
	 * Value of ListHelper's flag before applySettings replaced it with screenStateFlag;
	 * releaseSettings puts it back.
	 */
	protected boolean savedScreenState = false;
	protected boolean screenStateFlag = false;
	protected boolean fullScreen = false;
	protected String themeName = "dark";
	protected boolean adjustResizeInput = false;
	/**
	 * Set at the end of the constructor; show() does nothing until then.
	 */
	private boolean ready = false;

	private int bannerId = 0;
	private BannerAdManager adHelper = null;
	/**
	 * True between applySettings and releaseSettings. It guards both methods, so each save is
	 * matched by exactly one restore.
	 */
	private boolean adActive = false;
	private LinearLayout bannerLayout;

	// Shown dialogs, most recent first
	protected final static List<AlertDialog> dialogStack = new ArrayList<>();


	public static void pushDialog(AlertDialog dialog) {
		try {
			dialogStack.add(0, dialog);
		}catch (Exception e){
		}
	}
	/**
	 * Copies and clears the stack before dismissing, so the dismiss handlers' popDialog calls find
	 * it empty and cannot remove entries mid-loop. A failure in one dismiss is ignored so the rest
	 * still close.
	 */
	public static void dismissAll() {
		try{
			List<AlertDialog> dlgs = new ArrayList<>(dialogStack);
			dialogStack.clear();
			while (dlgs.size()>0){
				try {
					dlgs.get(0).dismiss();
				}catch (Exception e){
				}
				dlgs.remove(0);
			}
		}catch (Exception e){
		}
	}

	public BaseDialog self() {
		return this;
	}

	/**
	 * Creates the banner manager only once, but applies the user's suppression setting and
	 * attaches the main banner container on every call.
	 */
	private void initBanner(Context context){
		try {
			if (adHelper==null){
				adHelper = new BannerAdManager(context);
			}

			adHelper.setSuppressed(AppSettings.isSuppressedByUser());

			bannerLayout = contentView.findViewById(R.id.layoutBannerMain);
			adHelper.registerContainer(bannerLayout);
			adHelper.initialize(context);
		}catch (Exception e){
		}
	}

	public static boolean hasDialogs(){
		try {
			return dialogStack.size() > 0;
		}catch (Exception e){
		}
		return false;
	}

	public BaseDialog(BaseActivity context, int layoutId, int bannerId, DialogTheme theme, boolean useScreenState) {
		this(context, layoutId, bannerId, theme, useScreenState, true);
	}
	/**
	 * applySettings runs first so global state is saved before anything else, and onInit runs
	 * before ready is set. onInit is called from inside this super constructor, so a subclass's
	 * own fields are not yet assigned when it runs.
	 */
	@SuppressLint("InflateParams")
	public BaseDialog(BaseActivity context, int layoutId, int bannerId, DialogTheme theme, boolean useScreenState, boolean useFocusListener) {
		activity = context;

		screenStateFlag = useScreenState;
		this.bannerId = bannerId;

		// A hidden or disallowed banner forces bannerId to 0, which makes onDialogShown skip
		// banner setup.
		if (AppSettings.isBannerHidden() || !AppSettings.isBannerAllowed()){
			this.bannerId = 0;
		}

		applySettings();

		fullScreen = false;

		// AUTO and AUTO_FULL map the current app theme color to the matching plain or full
		// variant; an unmatched color becomes BLACK or BLACK_FULL.
		if (theme==DialogTheme.AUTO) {
			ThemeColor mode = ThemeHelper.getThemeMode(context);

			if (mode== ThemeColor.DARK) {
				theme = DialogTheme.DARK;
			} else if (mode== ThemeColor.LIGHT) {
				theme = DialogTheme.LIGHT;
			} else if (mode== ThemeColor.PINK) {
				theme = DialogTheme.PINK;
			} else if (mode== ThemeColor.BROWN) {
				theme = DialogTheme.BROWN;
			} else if (mode== ThemeColor.BLUE) {
				theme = DialogTheme.BLUE;
			} else {
				theme = DialogTheme.BLACK;
			}
		} else if (theme==DialogTheme.AUTO_FULL) {
			ThemeColor mode = ThemeHelper.getThemeMode(context);

			if (mode== ThemeColor.DARK) {
				theme = DialogTheme.DARK_FULL;
			} else if (mode== ThemeColor.LIGHT) {
				theme = DialogTheme.LIGHT_FULL;
			} else if (mode== ThemeColor.PINK) {
				theme = DialogTheme.PINK_FULL;
			} else if (mode== ThemeColor.BROWN) {
				theme = DialogTheme.BROWN_FULL;
			} else if (mode== ThemeColor.BLUE) {
				theme = DialogTheme.BLUE_FULL;
			} else {
				theme = DialogTheme.BLACK_FULL;
			}
		}

		contentView = LayoutInflater.from(context).inflate(layoutId, null);

		if ((this.bannerId ==0) || (AppSettings.isBannerHidden())) {
			FileUtils.hideView(contentView.findViewById(R.id.layoutBannerMain));
			FileUtils.hideView(contentView.findViewById(this.bannerId));
		}
		
		try {
			AppSettings.initAdSdk(contentView.getContext());
		}catch (Exception e){
		}

		if (useFocusListener) {
			// Any focus change of the content view, whether gained or lost, dismisses the dialog.
			contentView.setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(v, hasFocus));
		}

		// Starts from the dark style. Each *_FULL theme also sets fullScreen, which resizeToWindow
		// reads. DIALOG and TRANSPARENT keep the name "dark".
		int dlgId = R.style.MyDialogStyle_Dark;
		themeName = "dark";

		if (theme==DialogTheme.DIALOG) {
			dlgId = R.style.MyDialogStyle_Dialog;
			themeName = "dark";
		}else if (theme==DialogTheme.BLACK) {
			dlgId = R.style.MyDialogStyle_Black;
			themeName = "black";
		} else if (theme==DialogTheme.DARK) {
			dlgId = R.style.MyDialogStyle_Dark;
			themeName = "dark";
		} else if (theme==DialogTheme.LIGHT) {
			dlgId = R.style.MyDialogStyle_Light;
			themeName = "light";
		} else if (theme==DialogTheme.PINK) {
			dlgId = R.style.MyDialogStyle_Pink;
			themeName = "pink";
		} else if (theme==DialogTheme.BROWN) {
			dlgId = R.style.MyDialogStyle_Brown;
			themeName = "brown";
		} else if (theme==DialogTheme.BLUE) {
			dlgId = R.style.MyDialogStyle_Blue;
			themeName = "blue";
		} else if (theme==DialogTheme.TRANSPARENT) {
			dlgId = R.style.MyDialogStyle_Transparent;
			themeName = "dark";
		}

		else if (theme==DialogTheme.BLACK_FULL) {
			dlgId = R.style.MyDialogStyle_Black_Full;
			themeName = "black";
			fullScreen = true;
		} else if (theme==DialogTheme.DARK_FULL) {
			dlgId = R.style.MyDialogStyle_Dark_Full;
			themeName = "dark";
			fullScreen = true;
		} else if (theme==DialogTheme.LIGHT_FULL) {
			dlgId = R.style.MyDialogStyle_Light_Full;
			themeName = "light";
			fullScreen = true;
		} else if (theme==DialogTheme.PINK_FULL) {
			dlgId = R.style.MyDialogStyle_Pink_Full;
			themeName = "pink";
			fullScreen = true;
		}  else if (theme==DialogTheme.BROWN_FULL) {
			dlgId = R.style.MyDialogStyle_Brown_Full;
			themeName = "brown";
			fullScreen = true;
		} else if (theme==DialogTheme.BLUE_FULL) {
			dlgId = R.style.MyDialogStyle_Blue_Full;
			themeName = "blue";
			fullScreen = true;
		}

		builder = new AlertDialog.Builder(context, dlgId);

		try {
			onInit(context);
		} catch (Exception e) {
		}

		ready = true;
	}

	/**
	 * Hook for subclasses, called from the constructor with its exceptions swallowed.
	 */
	public void onInit(Context context) {}

	/**
	 * Advances the ad queue only when a dialog and a banner container exist, which means after the
	 * banner was set up on show.
	 */
	public void pauseBanner() {
		try {
			if ((getDialog()!=null) && (bannerLayout!=null)) {
				if (adHelper!=null) {
					adHelper.advanceQueue(contentView.getContext());
				}
			}
		} catch (Exception e) {
		}
	}

	private void onFocusChanged(View v, boolean hasFocus) {
		try {
			if (getDialog()!=null){
				getDialog().dismiss();
			}
		}catch (Exception e){
		}
	}

	public AlertDialog getDialog() {
		return dialog;
	}

	public AlertDialog.Builder getBuilder() {
		return builder;
	}

	public interface DialogListener {
		void onShow(BaseDialog dialog);

		void onDismiss(BaseDialog dialog);
	}

	/**
	 * Runs after the window is shown, in this order: resize, notify, then banner. The banner is
	 * set up only when bannerId is positive and that view exists in the layout, and the container
	 * used is always layoutBannerMain.
	 */
	private void onDialogShown(DialogInterface dialogInterface) {
		try {
			resizeToWindow();

			if (listener!=null) {
				listener.onShow(self());
			}
			
			if (bannerId>0) {
				if ((bannerLayout = contentView.findViewById(bannerId))!=null){
					bannerLayout = contentView.findViewById(R.id.layoutBannerMain);
					
					initBanner(contentView.getContext());
					
					updateBannerLayout();
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Removes the most recent stack entry, restores saved state, advances the ad queue, hides the
	 * keyboard, saves the theme, then notifies the listener. The first exception skips all
	 * remaining steps.
	 */
	private void onDialogDismissed(DialogInterface dialogInterface) {
		try{
			popDialog();
			releaseSettings();

			pauseBanner();

			FileUtils.hideKeyboardFor(activity);

			AppSettings.saveTheme(activity, AppSettings.getThemeName(), true);

			if (listener!=null) {
				listener.onDismiss(self());
			}
		}catch (Exception e){
		}
	}

	/**
	 * Removes the most recent entry; returns false when the stack is empty.
	 */
	public static boolean popDialog() {
		try {
			if (dialogStack.size()>0){
				dialogStack.remove(0);
				return true;
			}
		}catch (Exception e){
		}
		return false;
	}

	public void releaseSettings() {
		if (!adActive) {
			return;
		}
		adActive = false;

		ThemeHelper.restoreColors();

		ListHelper.setFlag(savedScreenState);
	}

	public void applySettings() {
		if (adActive) {
			return;
		}
		adActive = true;

		ThemeHelper.saveColors();

		savedScreenState = ListHelper.getFlag();
		ListHelper.setFlag(screenStateFlag);
	}

	/**
	 * Does nothing before construction finishes or while dialog is null. Clearing the focus flags
	 * lets the window take focus and show the soft keyboard. Listeners are set before show() so
	 * the show callback is not missed.
	 */
	public void show() {
		try {
			if (!ready){
				return;
			}

			if (dialog==null) {
				return;
			}
			pushDialog(dialog);

			try {
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

				if (adjustResizeInput) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
			} catch (Exception e) {
			}

			dialog.setOnShowListener(this::onDialogShown);
			dialog.setOnDismissListener(this::onDialogDismissed);

			dialog.show();
		}catch (Exception e){
		}
	}

	/**
	 * Matches the banner width to the dialog's window, then rebuilds the container so it holds the
	 * ad view followed by the existing image view.
	 */
	public void updateBannerLayout() {
		try {
			if ((getDialog()!=null) && (adHelper!=null) && (bannerLayout!=null)) {
				Window w = getDialog().getWindow();
				if (w!=null) {
					bannerLayout.getLayoutParams().width = w.getDecorView().getWidth();
				}
				
				ImageView imgView = (ImageView) bannerLayout.findViewById(R.id.imgView);

				AdView adView = adHelper.getOrCreateAdView(bannerLayout);
				bannerLayout.removeAllViews();
				bannerLayout.addView(adView);
				bannerLayout.addView(imgView);

				adHelper.onContainerChanged(bannerLayout);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only for full-screen themes: sets the content's minimum size to the window's visible display
	 * frame. For example, a 1080x2200 frame gives minimums of 1080 and 2200 pixels.
	 */
	public void resizeToWindow() {
		try {
			if (fullScreen) {
				Window window = dialog.getWindow();
				if (window!=null) {
					Rect displayRectangle = new Rect();

					window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

					contentView.setMinimumWidth(displayRectangle.width());
					contentView.setMinimumHeight(displayRectangle.height());
				}
			}
		}catch (Exception e){
		}
	}
}
