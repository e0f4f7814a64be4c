package app.reader;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.ExitConfirmDialog;
import com.alvario.easyview.ezview.FindListController;
import com.alvario.easyview.ezview.LineEditMode;
import com.alvario.easyview.ezview.PageDirection;
import com.alvario.easyview.ezview.PageMoveDialog;
import com.alvario.easyview.ezview.SelectionUnit;
import com.alvario.easyview.ezview.SplitMode;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.image.R;
import com.alvario.easyview.other.PenRemoteManager;
import com.alvario.ezlib.text.ReadingDirection;

import app.settings.AppSettings;
import app.settings.BannerAdManager;
import app.settings.DisplayType;
import app.settings.LaunchAction;
import app.settings.PageAction;
import app.settings.StorageHelper;
import app.settings.StoragePaths;
import app.util.BookNavigator;
import app.util.CatalogEntry;
import app.util.FileUtils;
import app.util.SpeechSynthesizer;

import app.action.ActionHandler;

import activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReaderActivity extends BaseActivity {
	private final BaseActivity activity = this;
	private final List<View> viewList = new ArrayList<>();
	private final SpeechController actionHandler = new SpeechController(this);
	private final BannerAdManager viewHelper = new BannerAdManager(this);
	private final FindListController menuHandler = new FindListController(this);

	private Handler handler = null;
	private ActionHandler fileLoader = null;
	private String textColor = "#FF000000";
	private LaunchAction exitAction = LaunchAction.VIEW_EXIT;
	private LinearLayout bottomLayer = null;
	private PenRemoteManager penRemoteManager = null;

	/**
	 * Keyboard shortcuts for the text viewer; returns true when the key was consumed. Open dialogs
	 * or the option layer make every key fall through. Alt is checked before Shift and Ctrl, so
	 * Alt+Shift runs only the Alt branch. Any exception reports the key as unhandled.
	 */
	private boolean handleMetaKey(int code, KeyEvent event) {
		if (BaseDialog.hasDialogs()) return false;
		if (isOptionLayerShown()) return false;
		if (code == KeyEvent.KEYCODE_UNKNOWN) return false;

		try {
			int state = event.getMetaState();

			// Any other set meta bit, such as a lock state, leaves the key unhandled; plain
			// shortcuts below run only when the meta state is exactly 0.
			if (state != 0) {
				if ((state & (KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON)) != 0) {
					if (code == KeyEvent.KEYCODE_B) { // 책갈피
						onBookmark_ListClick(null);
						return true;
					} else if (code == KeyEvent.KEYCODE_T) { // 파일
						onFileListClick(null);
						return true;
					} else if (code == KeyEvent.KEYCODE_E || code == KeyEvent.KEYCODE_F) {
						onFolderListClick(null);
						return true;
					} else if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_LEFT) {
						getTextViewer().scrollRows(-1, false);
						return true;
					} else if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
						getTextViewer().scrollRows(1, false);
						return true;
					}
					return false;
				}

				if ((state & (KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON)) != 0) {
					if (code == KeyEvent.KEYCODE_1) {
						getTextViewer().setSplitMode(SplitMode.AUTO);
						AppSettings.setSplitMode(getTextViewer().getSplitMode());
						AppSettings.save(activity);
						FileUtils.setPaddingById(activity, R.id.txtSplitMode,
							R.array.arrTextSplit, AppSettings.getSplitMode().getCode());
						return true;
					} else if (code == KeyEvent.KEYCODE_2) {
						getTextViewer().setSplitMode(SplitMode.SPLIT);
						AppSettings.setSplitMode(getTextViewer().getSplitMode());
						AppSettings.save(activity);
						FileUtils.setPaddingById(activity, R.id.txtSplitMode,
							R.array.arrTextSplit, AppSettings.getSplitMode().getCode());
						return true;
					} else if (code == KeyEvent.KEYCODE_B) { // 책갈피
						onBookmark_ListClick(null);
						return true;
					} else if (code == KeyEvent.KEYCODE_T) { // 파일
						onFileListClick(null);
						return true;
					} else if (code == KeyEvent.KEYCODE_V) {
						// Shift+V steps the bidi code by one; applyBidiMode uses LEFT_RIGHT if
						// fromCode rejects the new value.
						int value = AppSettings.getBidiMode().getCode() + 1;
						applyBidiMode(value); // 문서 방향
						return true;
					} else if (code == KeyEvent.KEYCODE_E || code == KeyEvent.KEYCODE_F) {
						onFolderListClick(null);
						return true;
					} else if (code == KeyEvent.KEYCODE_DPAD_UP) {
						btnOptMarginTopIncClick(null);
						return true;
					} else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
						btnOptMarginTopDecClick(null);
						return true;
					} else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
						btnOptMarginDecClick(null);
						return true;
					} else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
						btnOptMarginIncClick(null);
						return true;
					} else if (code == KeyEvent.KEYCODE_GRAVE) {
						getTextViewer().setSplitMode(SplitMode.NONE);
						AppSettings.setSplitMode(getTextViewer().getSplitMode());
						AppSettings.save(activity);
						FileUtils.setPaddingById(activity, R.id.txtSplitMode,
							R.array.arrTextSplit, AppSettings.getSplitMode().getCode());
						return true;
					} else if (code == KeyEvent.KEYCODE_MINUS) {
						btnOptLineDecClick(null);
						return true;
					} else if (code == KeyEvent.KEYCODE_EQUALS) {
						btnOptLineIncClick(null);
						return true;
					} else if (code == KeyEvent.KEYCODE_LEFT_BRACKET) {
						btnOptMarginSplitDecClick(null);
						return true;
					} else if (code == KeyEvent.KEYCODE_RIGHT_BRACKET) {
						btnOptMarginSplitIncClick(null);
						return true;
					}
					return false;
				}

				if ((state & (KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON)) != 0) {
					if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_PAGE_UP) {
						getTextViewer().setPage(0);    // 처음
						return true;
					} else if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_PAGE_DOWN) {
						// Clamped to 0 so an empty document still gets a valid page.
						int goPage = getTextViewer().getInfo_PageMax() - 1;    // 마지막
						if (goPage < 0) goPage = 0;
						getTextViewer().setPage(goPage);
						return true;
					}
					return false;
				}
				return false;
			}

			// 일반
			if (code == KeyEvent.KEYCODE_1) {
				getTextViewer().setSplitMode(SplitMode.AUTO);
				AppSettings.setSplitMode(getTextViewer().getSplitMode());
				AppSettings.save(activity);
				FileUtils.setPaddingById(activity, R.id.txtSplitMode,
					R.array.arrTextSplit, AppSettings.getSplitMode().getCode());
				return true;
			} else if (code == KeyEvent.KEYCODE_2) {
				getTextViewer().setSplitMode(SplitMode.SPLIT);
				AppSettings.setSplitMode(getTextViewer().getSplitMode());
				AppSettings.save(activity);
				FileUtils.setPaddingById(activity, R.id.txtSplitMode,
					R.array.arrTextSplit, AppSettings.getSplitMode().getCode());
				return true;
			} else if (code == KeyEvent.KEYCODE_TAB) {
				try {
					// btnSplitMode
					int newValue = AppSettings.getSplitMode().getCode() + 1;
					SplitMode nc = SplitMode.fromCode(
						newValue < FileUtils.getStringArray2(this, R.array.arrTextSplit).size() ? newValue : 0);
					getTextViewer().setSplitMode(nc);
					AppSettings.setSplitMode(getTextViewer().getSplitMode());
					AppSettings.save(activity);
					FileUtils.setPaddingById(activity, R.id.txtSplitMode,
						R.array.arrTextSplit, AppSettings.getSplitMode().getCode());
				} catch (Exception e) {}
				return true;
			} else if (code == KeyEvent.KEYCODE_SPACE || code == KeyEvent.KEYCODE_ENTER) {
				getTextViewer().movePage(true); // 다음
				return true;
			} else if (code == KeyEvent.KEYCODE_SEARCH) { // 찾기
				btnFind_TextClick(null);
				return true;
			} else if (code == KeyEvent.KEYCODE_SETTINGS) {
				// When pass-through is configured, the key goes to the default onKeyUp handling
				// instead of the menu.
				if (AppSettings.isSettingsKeyPassThrough()) {
					return super.onKeyUp(code, event);
				}
				// The quick menu opens only when it is unlocked and neither TTS nor auto scroll is
				// running; otherwise the menu bar is hidden.
				if (!AppSettings.isQuickMenuLocked() && !actionHandler.isActive() && !getTextViewer().isScrolling()) {
					initSystemUi();
				} else {
					hideMenuBar();
				}
				return true;
			} else if (code == KeyEvent.KEYCODE_PAGE_UP) {
				getTextViewer().movePage(false); // 이전
				return true;
			} else if (code == KeyEvent.KEYCODE_PAGE_DOWN) {
				getTextViewer().movePage(true); // 다음
				return true;
			} else if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_LEFT) {
				getTextViewer().movePage(false); // 이전
				return true;
			} else if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
				getTextViewer().movePage(true); // 다음
				return true;
			} else if (code == KeyEvent.KEYCODE_GRAVE) {
				getTextViewer().setSplitMode(SplitMode.NONE);
				AppSettings.setSplitMode(getTextViewer().getSplitMode());
				AppSettings.save(activity);
				FileUtils.setPaddingById(activity, R.id.txtSplitMode,
					R.array.arrTextSplit, AppSettings.getSplitMode().getCode());
				return true;
			} else if (code == KeyEvent.KEYCODE_MINUS) {
				btnOptLineDecClick(null);
				return true;
			} else if (code == KeyEvent.KEYCODE_EQUALS) {
				btnOptLineIncClick(null);
				return true;
			} else if (code == KeyEvent.KEYCODE_LEFT_BRACKET) {
				btnOptFontSizeDecClick(null);
				return true;
			} else if (code == KeyEvent.KEYCODE_RIGHT_BRACKET) {
				btnOptFontSizeIncClick(null);
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The menu item id is used directly as the SplitMode code.
	 */
	private boolean onSplitModeSelected(MenuItem item) {
		try {
			int nc = item.getItemId();
			getTextViewer().setSplitMode(SplitMode.fromCode(nc));
			AppSettings.setSplitMode(SplitMode.fromCode(nc));
			AppSettings.save(activity);
			FileUtils.setPaddingById(activity, R.id.txtSplitMode,
				R.array.arrTextSplit, AppSettings.getSplitMode().getCode());
		} catch (Exception e) {}
		return true;
	}

	/**
	 * An empty color string leaves that color unchanged. Settings are read back from the viewer
	 * after endUpdate, so what is stored is the viewer's value rather than the argument. An empty
	 * or null argument fails here and the whole update is dropped.
	 */
	private void applyColorScheme(String fontColor, String backColor) {
		try {
			getTextViewer().resetWidthLimit();
			if (!fontColor.isEmpty()) {
				getTextViewer().setFontColor(fontColor);
			}
			if (!backColor.isEmpty()) {
				getTextViewer().setBackColor(backColor);
			}

			getTextViewer().endUpdate();
			if (!fontColor.isEmpty()) {
				AppSettings.setFontColor(getTextViewer().getFontColor());
			}
			if (!backColor.isEmpty()) {
				AppSettings.setBackColor(getTextViewer().getBackColor());
			}

			float ratio = 0.6f;
			// textColor holds the background color; the theme text color is the font color blended
			// with it at ratio 0.6.
			textColor = getTextViewer().getBackColor();
			String logoTextColor = getTextViewer().getFontColor();
			String logoTextColor2 = FileUtils.blendHexColors(logoTextColor, textColor, ratio);

			AppSettings.applyBackColor(this, Color.parseColor(textColor));
			AppSettings.applyThemeColors(this, logoTextColor2, textColor);
			AppSettings.save(activity);
		} catch (Exception e) {}
	}

	/**
	 * Acts only on the last event of a gesture and only while tap actions are enabled. For
	 * PAGE_MOVE, auto selects the direction: true moves to the next page.
	 */
	private void dispatchAction(PageAction action, boolean last, boolean auto) {
		try {
			if (!AppSettings.isTapActionEnabled()) return;
			if (action == PageAction.NONE) return;
			if (!last) return;
			if (getTextViewer() == null) return;

			if (action == PageAction.PAGE_MOVE) {
				getTextViewer().movePage(auto);
			} else if (action == PageAction.PAGE_PREV) {
				getTextViewer().movePage(false);
			} else if (action == PageAction.PAGE_NEXT) {
				getTextViewer().movePage(true);
			} else if (action == PageAction.TTS) {
				onTTSClick(null);
			} else if (action == PageAction.AUTO_SCROLL) {
				onAutoScrollClick(null);
			}
		} catch (Exception ignored) {
		}
	}

	private boolean onTextArrangeSelected(MenuItem item) {
		try {
			LineEditMode nc = LineEditMode.fromCode(item.getItemId());
			AppSettings.setTextArrangeType(nc);
			AppSettings.save(activity);
			FileUtils.setPaddingById(activity, R.id.txtTextArrange, R.array.arrTextArrange, AppSettings.getTextArrangeType().getCode());
			// The file is reloaded only when the arrangement actually changed, because a reload
			// re-reads the whole file.
			if (getTextViewer().getTextArrangeType() != AppSettings.getTextArrangeType()) {
				getTextViewer().setTextArrangeType(AppSettings.getTextArrangeType());
				getTextViewer().reloadFile(getTextViewer().getFileName());
			}
		} catch (Exception e) {}
		return true;
	}

	/**
	 * Does nothing unless TTS is active and a handler exists; sends 99995 while the engine is
	 * playing, 99994 otherwise.
	 */
	private void updateTtsState() {
		if (!actionHandler.isActive()) return;
		if (handler == null) return;

		if (actionHandler.isEnginePlaying()) {
			sendHandlerMessage(99995);
		} else {
			sendHandlerMessage(99994);
		}
	}

	private boolean onVerticalModeSelected(MenuItem item) {
		try {
			ReadingDirection nc = ReadingDirection.fromCode(item.getItemId());
			AppSettings.setVerticalMode(nc);
			AppSettings.save(activity);
			FileUtils.setPaddingById(activity, R.id.txtVertMode, R.array.arrTextView_VertMode, AppSettings.getVerticalMode().getCode());
			if (getTextViewer().getVerticalMode() != AppSettings.getVerticalMode()) {
				getTextViewer().setVerticalMode(AppSettings.getVerticalMode());
			}
		} catch (Exception e) {}
		return true;
	}

	/**
	 * Falls back to LEFT_RIGHT when the code has no PageDirection, then applies it to the viewer
	 * and persists it.
	 */
	private void applyBidiMode(int value) {
		try {
			PageDirection newDoc = PageDirection.LEFT_RIGHT;
			try {
				newDoc = PageDirection.fromCode(value);
			} catch (Exception ignored) {
			}
			getTextViewer().setBidiMode(newDoc);
			AppSettings.setBidiMode(newDoc);
			AppSettings.save(activity);
			FileUtils.setPaddingById(activity, R.id.txtBidiMode, R.array.arrViewDirect_Text, AppSettings.getBidiMode().getCode());
		} catch (Exception ignored) {
		}
	}

	/**
	 * resetOptions and the TTS length setting run even when there is no handler. If TTS is already
	 * active, message 99993 goes to the handler instead of restarting. Otherwise auto scroll is
	 * stopped first so it does not run alongside TTS.
	 */
	private void restartPlayback(boolean stopped) {
		resetOptions();
		SpeechSynthesizer.setMaxLength(AppSettings.getTtsDelayTime());
		if (handler == null) return;

		if (actionHandler.isActive()) {
			sendHandlerMessage(99993);
		} else {
			// TTS 시작
			getTextViewer().stopAutoScroll();
			hideMenuBar();
			actionHandler.restart(this, stopped);
		}
	}

	/**
	 * With TTS or auto scroll running, the menu bar is hidden instead of sending 2409.
	 */
	private void handleStartRead() {
		try {
			if (getTextViewer() == null) return;

			if (actionHandler.isActive() || getTextViewer().isScrolling()) {
				hideMenuBar();
			} else {
				sendHandlerMessage(2409);
			}
		} catch (Exception e) {}
	}

	private boolean onWordWrapSelected(MenuItem item) {
		try {
			int nc = item.getItemId();
			getTextViewer().setWordWrapType(SelectionUnit.fromCode(nc));
			AppSettings.setWordWrapType(SelectionUnit.fromCode(nc));
			AppSettings.save(activity);
			FileUtils.setPaddingById(activity, R.id.txtWordWrapType,
				R.array.arrWordWrapType, AppSettings.getWordWrapType().getCode());
		} catch (Exception e) {}
		return true;
	}

	/**
	 * Active TTS gets a state update; inactive TTS starts without the stopped flag.
	 */
	private void toggleTts() {
		try {
			if (actionHandler.isActive()) {
				updateTtsState();
			} else {
				restartPlayback(false);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * The current document is closed before the name is checked, so an empty or unparsable name
	 * leaves nothing open. A name whose file does not exist is opened as a URI when it is one,
	 * otherwise a not-found toast is shown.
	 */
	private void tryOpenFile(String fullFileName) {
		try {
			closeWithCheck();
			if (fullFileName == null || fullFileName.isEmpty()) return;

			CatalogEntry entry = CatalogEntry.parse(fullFileName);
			if (entry == null) return;

			File f = new File(entry.getName());
			if (!f.exists()) {
				if (StoragePaths.isUri(this, fullFileName)) {
					StorageHelper.getManager().openUri(this, handler, fullFileName, DisplayType.AUTO, false);
				} else {
					FileUtils.showToastResource(this, R.string.msg_file_not_found);
				}
				return;
			} else {
				openFile(fullFileName, DisplayType.AUTO);
			}
		} catch (Exception ignored) {
		}
	}

	private boolean onHandlerMessage(Message msg) {
		return handleViewCommand(msg.what);
	}

	/**
	 * Stops TTS through the handler, clears the block selection, then stops any auto scroll.
	 */
	private void stopReading() {
		if (actionHandler.isActive()) {
			sendHandlerMessage(99993);
		}

		getTextViewer().clearBlockInfo();

		if (getTextViewer().isScrolling()) { // 자동 스크롤이면
			getTextViewer().stopAutoScroll();
		}
	}

	private void onOption0Click(View v) {
		try {
			AppSettings.setFontVariant(0);
			AppSettings.save(activity);
			applyFontSettings();
		} catch (Exception e) {}
	}

	/**
	 * A delay of 0 or less shows the first arrTTS_DelayTime label; a positive value shows e.g.
	 * "300ms".
	 */
	private void updateDelayTimeText(TextView texView) {
		if (texView == null) return;

		try {
			String text0 = FileUtils.getStringArrayItem(this, R.array.arrTTS_DelayTime, 0);
			int value = AppSettings.getTtsDelayTime();
			String text2 = value > 0 ? value + "ms" : text0;
			texView.setText(text2);
		} catch (Exception e) {}
	}

	/**
	 * Disconnects the pen remote and drops it, so a later call does nothing.
	 */
	private void dismissOptionDialog() {
		try {
			if (penRemoteManager != null) {
				penRemoteManager.disconnect(this);
			}
			penRemoteManager = null;
		} catch (Exception e) {}
	}

	private void onOption1Click(View v) {
		try {
			AppSettings.setFontVariant(1);
			AppSettings.save(activity);
			applyFontSettings();
		} catch (Exception e) {}
	}

	private void onOption2Click(View v) {
		try {
			AppSettings.setFontVariant(2);
			AppSettings.save(activity);
			applyFontSettings();
		} catch (Exception e) {}
	}

	/**
	 * Returns true if anything was closed. Popups and the page-move dialog are tried first.
	 * Without force, at most one pending view closes, and only when nothing else did; with force,
	 * all of them close. Views close from index 0 onward.
	 */
	private boolean flushPendingViews(boolean force) {
		boolean result;
		try {
			FileUtils.hideKeyboardFor(this);
			viewHelper.refreshAds(this);
			result = AppSettings.closePopups(this) || PageMoveDialog.closePageMove(this, getViewMenuLayout());
		} catch (Exception e) {
			return false;
		}

		try {
			// without force, pending views are only closed when nothing else was closed
			if (!result || force) {
				while (viewList.size() > 0) {
					View v = viewList.get(0);
					if (getTextViewer() != null) {
						// Closing the option layer sets skip on the viewer, while closing the menu
						// layout clears it; once the list is empty, skip is always cleared below.
						if (v == findViewById(R.id.layerTextViewOption)) {
							getTextViewer().setSkip(true);
						} else if (v == getViewMenuLayout()) {
							getTextViewer().setSkip(false);
						}
					}
					FileUtils.hideView(v);
					viewList.remove(0);
					result = true;
					if (!force) break;
				}
			}
			if (viewList.size() == 0 && getTextViewer() != null) {
				getTextViewer().setSkip(false);
			}
			updateOptionFabs(viewList.size() == 0);
		} catch (Exception e) {}

		return result;
	}

	private FindListController getViewController() {
		return menuHandler;
	}

	private void onToggleOptionOneClick(CheckedTextView checkedTextView, View param) {
		try {
			checkedTextView.setChecked(!checkedTextView.isChecked());
			AppSettings.setFontStyleFlag(checkedTextView.isChecked());
			AppSettings.save(activity);
			applyFontSettings();
		} catch (Exception e) {}
	}

	/**
	 * Passes true, so callers must accept a null typeface.
	 */
	private Typeface loadTypeface(String typefacePath) {
		return createTypeface(typefacePath, true);
	}

	private void onToggleOptionTwoClick(CheckedTextView checkedTextView, View param) {
		try {
			checkedTextView.setChecked(!checkedTextView.isChecked());
			AppSettings.setFontEffectFlag(checkedTextView.isChecked());
			AppSettings.save(activity);
			applyFontSettings();
		} catch (Exception e) {}
	}

	/**
	 * Returns null when useSystemFont is true and the path is empty, missing or unloadable;
	 * otherwise it falls back to the default normal face. A null path also yields null.
	 */
	private Typeface createTypeface(String path, boolean useSystemFont) {
		try {
			Typeface typeface = null;
			if (!path.isEmpty()) {
				File file = new File(path);
				if (file.exists()) {
					try {
						typeface = Typeface.createFromFile(file);
					} catch (Exception ignored) {
					}
				}
			}

			if (!useSystemFont && typeface == null) {
				typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
			}
			return typeface;
		} catch (Exception e) {
			return null;
		}
	}

	private void onToggleHanjaClick(CheckedTextView checkedTextView, View param) {
		try {
			checkedTextView.setChecked(!checkedTextView.isChecked());
			getTextViewer().setChangeHanja(checkedTextView.isChecked());
			// The setting is read back from the viewer so the stored value matches what the viewer
			// accepted.
			AppSettings.setChangeHanja(getTextViewer().getChangeHanja());
			AppSettings.save(activity);
		} catch (Exception e) {
		}
	}

	private void showExitDialog(LaunchAction type) {
		showConfirmDialog(type, "");
	}

	/**
	 * Null or empty code gives the system-language label. Otherwise the result is the name in the
	 * current locale plus the native name, e.g. "ko" under an English locale gives "Korean (한국어)".
	 */
	private String getLanguageName(String code) {
		String result = "";
		if (code == null || code.isEmpty()) {
			result = FileUtils.getStringRes(this, R.string.system_language);
		} else {
			try {
				Locale locale = new Locale(code);
				String displayName = locale.getDisplayName();					// 현재 앱의 Locale(en 등)에 따른 이름
				String nativeName = locale.getDisplayName(locale); 	// 해당 언어 자체의 이름(한국어 등)
				result = displayName + " (" + nativeName + ")";
			} catch (Exception e) {
				result = FileUtils.getStringRes(this, R.string.system_language);
			}
		}
		return result;
	}

	private void onToggleJapanClick(CheckedTextView checkedTextView, View param) {
		try {
			checkedTextView.setChecked(!checkedTextView.isChecked());
			getTextViewer().setChangeJapan(checkedTextView.isChecked());
			AppSettings.setChangeJapan(getTextViewer().getChangeJapan());
			AppSettings.save(activity);
		} catch (Exception e) {}
	}

	/**
	 * The type goes into exitAction, and the listener reads that field when the user confirms, so
	 * a later call before confirmation changes what confirm does. An unlisted type leaves the
	 * title empty.
	 */
	private void showConfirmDialog(LaunchAction type, String fileName) {
		try {
			exitAction = type;
			String title = "";
			if (type == LaunchAction.APP_EXIT) {
				title = getString(R.string.dlg_app_exit);	// 응용프로그램 종료
			} else if (type == LaunchAction.VIEW_EXIT) {
				title = getString(R.string.dlg_view_exit);	// 뷰어 종료
			} else if (type == LaunchAction.OPEN_LAST) {
				title = getString(R.string.dlg_open_last);	// 이전 문서 열기
			} else if (type == LaunchAction.OPEN_NEXT) {
				title = getString(R.string.dlg_open_next);	// 다음 문서 열기
			} else if (type == LaunchAction.OPEN_TEXT_SELECT) {
				title = getString(R.string.dlg_open_text_select);
			}

			// Other open dialogs are dismissed first, so at most this one stays on screen.
			BaseDialog.dismissAll();
			new ExitConfirmDialog(this, "", title, fileName, new ExitConfirmDialog.MessageDialogListener() {
				@Override
				public void onCancel(ExitConfirmDialog dlg) {}

				@Override
				public void onConfirm(ExitConfirmDialog dlg, String tag) {
					// Both exit types show the settings dialog; every other type opens the file
					// named by the tag.
					if (exitAction == LaunchAction.APP_EXIT || exitAction == LaunchAction.VIEW_EXIT) {
						showSettingsDialog();
					} else {
						tryOpenFile(tag);
					}
				}
			}).show();
		} catch (Exception e) {}
	}

	private TEzViewText getTextView() {
		return getTextViewer();
	}

	/**
	 * Image limits are pushed to BookNavigator before the text files in the ezview directory are
	 * cleared.
	 */
	private void onToggleImageClick(CheckedTextView checkedTextView, View param) {
		try {
			checkedTextView.setChecked(!checkedTextView.isChecked());
			getTextViewer().setImgUse(checkedTextView.isChecked());
			AppSettings.setImgUse(getTextViewer().getImgUse());
			AppSettings.save(activity);
			BookNavigator.setImgScaleMode(AppSettings.getImgScaleMode());
			BookNavigator.setImgMaxWidth(AppSettings.getImgMaxWidth());
			BookNavigator.setImgMaxHeight(AppSettings.getImgMaxHeight());
			FileUtils.clearTextFiles(activity, FileUtils.getEzviewDir(activity));
		} catch (Exception e) {}
	}

	/**
	 * The title and quick-menu file name both come from the catalog key of the open file; the file
	 * info line is hidden.
	 */
	private void updateFileInfo() {
		try {
			AppSettings.setTitleText(this, CatalogEntry.buildKey(getTextViewer().getFileName()));

			LinearLayout layerQuickMenu = getViewMenuLayout();
			if (layerQuickMenu != null) {
				TextView txtFileName = layerQuickMenu.findViewById(R.id.txtFileName);
				TextView txtFileInfo = layerQuickMenu.findViewById(R.id.txtFileInfo);
				FileUtils.setTextIfChanged(txtFileName, CatalogEntry.buildKey(getTextViewer().getFileName()));
				FileUtils.hideView(txtFileInfo);
			}
			showSelectionMenu();
		} catch (Exception e) {}
	}

	private void updateQuickMenu2() {
		try {
			// Visibility is read before the lazy lookup, so on the first call it reflects the
			// field while it is still null.
			boolean shown = FileUtils.isViewVisible(bottomLayer);
			if (bottomLayer == null) {
				bottomLayer = findViewById(R.id.layerTextView_QuickMenu);
			}
			bindQuickControls();
			if (shown) {
				updateListButtons();
				showOverlayView(bottomLayer, false);
			}
		} catch (Exception e) {}
	}
}
