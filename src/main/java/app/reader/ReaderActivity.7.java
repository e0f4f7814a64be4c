package app.reader;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.BaseListDialog;
import com.alvario.easyview.dialog.BookmarkDialog;
import com.alvario.easyview.dialog.FileHistoryDialog;
import com.alvario.easyview.dialog.FolderDialog;
import com.alvario.easyview.dialog.FolderTreeDialog;
import com.alvario.easyview.ezview.ContentType;
import com.alvario.easyview.ezview.FindCloseAction;
import com.alvario.easyview.ezview.SplitMode;
import com.alvario.easyview.image.R;

import activity.BaseActivity;
import app.util.ActivityLauncher;
import app.util.CatalogEntry;
import app.util.Debouncer;
import app.util.FileType;
import app.util.FileUtils;
import app.util.ServerInfo;
import app.util.ShuffledListCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.ActivityTracker;
import app.settings.AppSettings;
import app.settings.BannerAdManager;
import app.settings.DisplayType;
import app.settings.LaunchAction;
import app.settings.MediaSessionHelper;
import app.settings.ReadAction;
import app.settings.StorageHelper;
import app.settings.StoragePaths;
import app.settings.TabRefresher;

import app.onedrive.FileTransferManager;
import app.onedrive.OneDriveProvider;

import app.action.ActionHandler;
import com.alvario.easyview.other.ListHelper;

public class ReaderActivity extends BaseActivity {

	// =========================================================================
	// Varaibles
	// =========================================================================

	private CoordinatorLayout coordinatorLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Theme and preferences come before setContentView. A failure here is ignored and the
		// layout is still set.
		try {
			AppSettings.applyTheme(this);
			AppSettings.loadPreferences(this);
			AppSettings.initDefaults();
		} catch (Exception ex) {
		}

		setContentView(R.layout.activity_view_text);

		if (wakeLock == null) {
			wakeLock = FileUtils.createWakeLock(this);
		}

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.layoutViewText);
		AppSettings.applyFullScreen(this);
		AppSettings.setTitleBarVisible(this, false);

		initLayouts();
		ActivityTracker.attach(this);
		AppSettings.initStatusBar(this);
		AppSettings.initNavigationBar(this);
		toggleViewerState();
		setupWindow();
		viewHelper.initBanner(menuLayout);
		initMenuBar();
		initSidePanel();
		initTextViewer();
		initOptionPanel();
		initButtons();
		// The activity starts with the option panel reset, as though closed.
		onViewOptionCloseClick(null);
		startTimer();
		initBroadcastsAndListeners();

		AppSettings.resetViewState();
		AppSettings.resetTtsState();
		actionHandler.attach(this);
		initSpeech();
		// Speech is initialised but left stopped, so opening the viewer never starts reading by
		// itself.
		stopSpeech();

		// Without ready storage nothing is opened. Message 2504 is posted and the rest of onCreate
		// is skipped.
		if (!AppSettings.isStorageReady()) {
			sendHandlerMessageArgs(2504, 100);
			return;
		}

		// the saved state wins over the file passed in the intent
		String fileName = "";
		if (savedInstanceState != null) {
			fileName = savedInstanceState.getString("last_file", "");
		}

		if (fileName == null || fileName.isEmpty()) {
			fileName = StorageHelper.readName(this);
		}

		// A name that CatalogEntry cannot parse is treated as no file and falls through to the
		// no-file path.
		if (fileName != null && !fileName.isEmpty() && CatalogEntry.parse(fileName) != null) {
			AppSettings.prepareViewer(this);
			AppSettings.resetViewState();
			AppSettings.pendingFileName = fileName;
			AppSettings.setPendingMessage(2504);
			sendHandlerMessageArgs(2027, 0);
			setResult(0);
			return;
		}

		// The last result is only overwritten when it is still 0, so an earlier nonzero result is
		// kept.
		if (StorageHelper.getManager().getLastResult() == 0) {
			StorageHelper.getManager().setLastResult(-3);
		}

		AppSettings.notifyNoFile(this);
		sendHandlerMessage(2504);
		setResult(0);
	}

	@Override
	public void onDestroy() {
		try {
			{
				disableKeepAwake();

				dismissOptionDialog();
				currentPath = "";
				ListHelper.reset(true);

				actionHandler.release();

				stopSpeech();

				onBackHook();
				AppSettings.releaseResources();
				MediaSessionHelper.resetMode(viewType);

				ShuffledListCache.clear();
				StorageHelper.getManager().cancelPrefetch();

				if (activityLauncher != null) {
					activityLauncher.close();
				}

				if (getTextViewer() != null) {
					getTextViewer().release();
				}

			}
		} catch (Exception ex) {
		}

		// Kept in its own try so the banner manager is closed even when the cleanup above throws.
		// super.onDestroy always runs.
		try {
			viewHelper.close();
		} catch (Exception ex) {
		}

		super.onDestroy();
	}

	public void onFileListClick(View v) {
		try {
			if (getTextViewer() == null) {
				return;
			}

			String fileName = getTextViewer().getFileName();
			if (fileName == null || fileName.isEmpty()) {
				return;
			}

			List<String> zipList = getTextViewer().getZipListLast();
			List<String> tocList = getTextViewer().getTocListLast();
			// A TOC dialog is only shown when there is more than one entry. Rows pair the zip and
			// TOC lists by index, up to the shorter of the two, and skip empty names.
			if (zipList.size() <= 1) {
				return;
			}

			// Character 5 is used as the separator between the entry string and the display name
			// in each dialog row.
			String sep = String.format(Locale.getDefault(), "%c", 5);

			List<String> lista = new ArrayList<String>();
			for (int i = 0; i < zipList.size() && i < tocList.size(); i++) {
				String name = FileUtils.getFileName(tocList.get(i));
				if (!name.isEmpty()) {
					// The current file is parsed anew for every row, so each row starts from that
					// file's entry and not from the previous row's.
					CatalogEntry entry = CatalogEntry.parse(getTextViewer().getFileName());
					if (entry == null) {
						continue;
					}

					final List<String> location = entry.getValues();
					StorageHelper.getSettings().setInnerPath(activity, location, zipList.get(i));

					entry.setPage(-1);
					name = entry.toString() + sep + name;
					lista.add(name);
				}
			}

			new FolderDialog(
					this,
					R.string.toc,
					lista,
					getTextViewer().getFileName(),
					new FolderDialog.FolderListener() {

						@Override
						public boolean onSelect(FolderDialog dialog, String choice) {
							try {
								final CatalogEntry entry = CatalogEntry.parse(choice);
								if (entry == null) {
									return false;
								}

								openFile(choice);
								FileUtils.hideView(findViewById(R.id.layerDialog_ZipFolder));
							} catch (Exception e) {
								return false;
							}

							return true;
						}

						@Override
						public void onCancel(FolderDialog dialog) {
						}
					}).show();
		} catch (Exception ex) {

		}
	}

	public void onFolderListClick(View v) {

		try {
			String fileName = getTextViewer().getFileName();
			if (fileName == null || fileName.isEmpty()) {
				return;
			}

			CatalogEntry entry = CatalogEntry.parse(fileName);
			if (entry == null) {
				return;
			}

			List<String> paths = getTextViewer().getFolderListLast();
			// A null folder list, or one with a single folder, shows no dialog.
			if (paths != null) {
				if (paths.size() <= 1) {
					return;
				}
				new FolderTreeDialog(
						this,
						R.string.folder,
						paths,
						getTextViewer().getFileName(),
						new FolderTreeDialog.FolderSelectListener() {

							@Override
							public boolean onSelect(FolderTreeDialog dialog, String choice) {
								try {
									final CatalogEntry entry = CatalogEntry.parse(choice);
									if (entry == null) {
										return false;
									}

									openFile(choice);
								} catch (Exception e) {
									return false;
								}

								return true;
							}

							@Override
							public void onCancel(FolderTreeDialog dialog) {

							}
						}).show();
			}
		} catch (Exception ex) {

		}
	}

	public void onHistory_ListClick(View v) {
		try {
			final BaseListDialog.OptionDialogListener listener = new BaseListDialog.OptionDialogListener() {

				@Override
				public boolean onPathChosen(BaseListDialog dialog, String choice) {

					try {
						// An empty choice is refused and the dialog's own handling continues. Any
						// failure to open is also reported as false.
						if (choice.isEmpty()) {
							return false;
						}

						StorageHelper.getManager().openWithMode(activity, handler, choice, DisplayType.AUTO, true);
					} catch (Exception ex) {
						return false;
					}

					return true;
				}

				@Override
				public void onDismissed(BaseListDialog dialog) {

				}
			};

			new FileHistoryDialog(this, listener).show();
		} catch (Exception ex) {
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		try {

			AppSettings.refreshWakeLock(activity, wakeLock, coordinatorLayout, true);

			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// Holding a volume key repeats key-down events. After the first one, these are
				// swallowed until the debouncer reports it has elapsed, and onKeyUp resets it, so
				// each press acts only once.
				if (cache.running && !cache.isElapsed()) {
					return true;
				}

				cache.running = true;
				cache.start();

				// The media session gets first claim on the key. Only keys it does not consume
				// reach the mapped read actions.
				if (MediaSessionHelper.onKeyEvent(keyCode, event)) {
					return true;
				}

				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					// While actionHandler is active the mapped action is skipped, so the key falls
					// through to super and keeps its system meaning.
					if (!actionHandler.isActive()) {
						final ReadAction action = AppSettings.getVolumeUpAction();
						if (action != ReadAction.NONE) {
							handleAction(action);
							return true;
						}
					}

				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					if (!actionHandler.isActive()) {
						final ReadAction action = AppSettings.getVolumeDownAction();
						if (action != ReadAction.NONE) {
							handleAction(action);
							return true;
						}
					}
				}

			}
		} catch (Exception ex) {

		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		try {
			cache.reset();

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				FindCloseAction closeAction = AppSettings.getBackKeyAction();
				// Page numbers are zero-based here, hence the +1. On the last page, for example
				// index 9 of 10, the back key closes instead of jumping.
				if (closeAction == FindCloseAction.PAGE_LAST) {
					if (getTextViewer() != null) {
						if (getTextViewer().getInfo_Page() + 1 >= getTextViewer().getInfo_PageMax()) {
							closeAction = FindCloseAction.CLOSE;
						}
					} else {
						closeAction = FindCloseAction.CLOSE;
					}
				} else if (closeAction == FindCloseAction.PAGE_LAST_FIRST) {
					if (getTextViewer() != null) {
						int currPage = getTextViewer().getInfo_Page() + 1;
						int maxPage = getTextViewer().getInfo_PageMax();

						// Only on the first page of a multi-page text does back jump to the end.
						// With 10 pages, index 0 gives currPage 1 and jumps to index 9, while
						// index 3 gives currPage 4 and closes. A one-page text always closes.
						if (currPage > 1 || currPage >= maxPage) {
							closeAction = FindCloseAction.CLOSE;
						}
					} else {
						closeAction = FindCloseAction.CLOSE;
					}
				}

				// A close action still set to a PAGE_LAST variant means the jump was chosen. The
				// back key is consumed here and no back handling runs.
				if (closeAction == FindCloseAction.PAGE_LAST
						|| closeAction == FindCloseAction.PAGE_LAST_FIRST) {
					if (getTextViewer() != null) {
						getTextViewer().setPage(getTextViewer().getInfo_PageMax() - 1);
					}

					return(true);
				}

				// The viewer gets the next chance at back, then the overlay handling, and only
				// then the default back handling.
				if (getTextViewer() != null) {
					if (getTextViewer().handleBack()) {
						return true;
					}
				}

				if (handleBackKey(true)) {
					return(true);
				}

				handleBackKey();
				return(true);
			}

			if (handleMetaKey(keyCode, event)) {
				return(true);
			}
		} catch (Exception ex) {

		}

		return super.onKeyUp(keyCode, event);
	}

	public void onMyBannerClick(View v) {
		AppSettings.openBannerLink(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);
			AppSettings.applySystemUi(this);

			if (intent == null) {
				return;
			}

			final String action = intent.getAction();
			// An intent with no action is ignored entirely and does not reload a file.
			if (action == null || action.isEmpty()) {
				return;
			}

			// Playback and close commands are matched case-insensitively and return before
			// setIntent, so they never replace the current intent or reopen the file.
			if (action.equalsIgnoreCase("TTS_START")) {
				toggleTts();
				return;
			}

			if (action.equalsIgnoreCase("TTS_PAUSE")) {
				updateTtsState();
				return;
			}

			if (action.equalsIgnoreCase("TTS_STOP")) {
				stopReading();
				return;
			}

			if (action.equalsIgnoreCase("TTS_OPTION")) {
				btnTextView_Side_TTS_OptionClick(null);
				return;
			}

			if (action.equalsIgnoreCase("APP_CLOSE")) {
				sendHandlerMessage(2402);
				return;
			}

			if (action.equalsIgnoreCase("TTS_PAGE_PREV")) {
				sendHandlerMessage(2506);
				return;
			}

			if (action.equalsIgnoreCase("TTS_PAGE_NEXT")) {
				sendHandlerMessage(2507);
				return;
			}


			setIntent(intent);
			AppSettings.setPendingMessage(2504);

			String fileName = StorageHelper.readName(this);
			if (fileName != null && !fileName.isEmpty() && CatalogEntry.parse(fileName) != null) {
				// The open file is closed before the new name is handed on through
				// pendingFileName.
				getTextViewer().closeFile();
				AppSettings.pendingFileName = fileName;
				sendHandlerMessageArgs(2020, 0);
			}

		} catch (Exception ex) {

		}

	}

	@Override
	public void onPause() {

		try {
			dismissOptionDialog();
			cancelScrollTimer();

			AppSettings.setForeground(false);
			disableKeepAwake();

			// Reading is only paused when background TTS is off. Otherwise it keeps going while
			// the activity is hidden.
			if (!AppSettings.isBackgroundTtsEnabled()) {
				updateTtsState();
			}

			// The position is saved in its own try so that a failure still lets the sync and the
			// settings save below run.
			try {
				if (getTextViewer() != null) {
					getTextViewer().savePosition();
				}
			} catch (Exception ex) {

			}

			if (AppSettings.isSyncPending()) {
				AppSettings.syncNow(this);
			}

			BaseDialog.dismissAll();
			closeWithCheck();

			FileUtils.cancelToast();
			AppSettings.saveSettings(this);

			try {
				viewHelper.pauseAds(this);
			} catch (Exception ex) {

			}

			initDeviceReceivers();
			onStopHook();
		} catch (Exception ex) {

		}

		super.onPause();
	}

	public void onScreenRotateClick(View v) {

		try {
			if (getTextViewer() == null) {
				return;
			}

			FileUtils.showPopupMenuArray(
					v,
					AppSettings.getScreenRotateItems(activity),
					item -> handleViewTypeMenu(item));
		} catch (Exception ex) {

		}
	}

	public void onViewMenuCloseClick(View v) {

		handleBackKey(false);
	}

	public void onViewMenuClick(View v) {

		try {
			closeWithCheck();
			if (getTextViewer() == null) {
				return;
			}

			final LinearLayout layout = getViewMenuLayout();
			// The menu layout is hidden before being shown as an overlay.
			FileUtils.hideView(layout);
			if (layout != null) {
				setMenuVisible(true);
				showOverlayView(layout, false);
			}
		} catch (Exception ex) {

		}
	}

	public void onViewOptionCloseClick(View v) {

		resetOptions();
	}

	public void onViewOptionClick(View v) {
		if (getTextViewer() != null) {
			initSystemUi();
		}
	}

	public void onTextArrangeClick(View v) {
		FileUtils.showPopupMenu(v, FileUtils.getStringArray2(activity, R.array.arrTextArrange),
				item -> onTextArrangeSelected(item));
	}

	public void onVertModeClick(View v) {

		try {
			FileUtils.showPopupMenu(v, FileUtils.getStringArray2(activity, R.array.arrTextView_VertMode),
					item -> onVerticalModeSelected(item));
		} catch (Exception ex) {

		}
	}

	public void onSplitModeClick(View v) {
		FileUtils.showPopupMenu(v, FileUtils.getStringArray2(activity, R.array.arrTextSplit),
				item -> onSplitModeSelected(item));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// Only request 30003 is handled, and only the first grant result is checked.
			if (requestCode != 30003) {
				return;
			}

			if (grantResults.length <= 0) {
				return;
			}

			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				return;
			}

			if (FileTransferManager.defaultStorage == ServerInfo.Protocol.GDRIVE) {
				StorageHelper.init(this);
				StorageHelper.getManager().initFs(this);
				StorageHelper.getManager().currentFsInstance().attach(this);

				ServerInfo serverInfo = new ServerInfo();
				serverInfo.setProtocol(ServerInfo.Protocol.GDRIVE);
				StorageHelper.getManager().switchToEntry(this, serverInfo);

				// A failure of this second file system init is ignored, and switchToEntry still
				// runs.
				try {
					StorageHelper.getManager().initFs(this);
					StorageHelper.getManager().currentFsInstance().attach(this);
				} catch (Exception ex) {

				}

				StorageHelper.getManager().switchToEntry(this, serverInfo);
				return;
			}

			if (FileTransferManager.defaultStorage == ServerInfo.Protocol.ONEDRIVE) {
				// Both OneDrive protocols stop with a toast on unsupported API levels before any
				// switch or login.
				if (!OneDriveProvider.isApiLevelSupported()) {
					FileUtils.showToastResource(this, R.string.msg_not_os_support);
					return;
				}

				StorageHelper.init(this);

				ServerInfo serverInfo = new ServerInfo();
				serverInfo.setProtocol(ServerInfo.Protocol.ONEDRIVE);
				StorageHelper.getManager().switchToEntry(this, serverInfo);
				StorageHelper.getManager().currentFsInstance().attach(this);

				StorageHelper.getManager().currentFsInstance().needsLogin = true;
				StorageHelper.getManager().getOnedriveFs().login();

				return;
			}

			if (FileTransferManager.defaultStorage == ServerInfo.Protocol.ONEDRIVE_BIZ) {
				if (!OneDriveProvider.isApiLevelSupported()) {
					FileUtils.showToastResource(this, R.string.msg_not_os_support);
					return;
				}

				ServerInfo serverInfo = new ServerInfo();
				serverInfo.setProtocol(ServerInfo.Protocol.ONEDRIVE_BIZ);
				StorageHelper.getManager().switchToEntry(this, serverInfo);
				StorageHelper.getManager().currentFsInstance().attach(this);

				StorageHelper.getManager().currentFsInstance().needsLogin = true;
				StorageHelper.getManager().getOnedriveFs().login();
				return;
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void onResume() {

		super.onResume();
		// This flag is reset on every resume.
		StoragePaths.initialized = false;

		// Each step below sits in its own try so one failing step does not skip the rest of the
		// resume work.
		try {
			toggleViewerState();
		} catch (Exception ex) {

		}

		AppSettings.setForeground(true);
		initSwipeListener();

		try {
			StorageHelper.getManager().checkFsPermission(this);
		} catch (Exception ex) {

		}

		try {
			{
				AppSettings.applyFullScreen(this);
				onPauseHook();

				try {
					viewHelper.resumeAds(this);
				} catch (Exception ex) {

				}

				try {
					setupWindow();
					refreshSettingsViews();
				} catch (Exception ex) {

				}

				if (getTextViewer() != null) {
					try {
						getTextViewer().resumed = true;
						getTextViewer().refresh();

						if (actionHandler != null) {
							actionHandler.prepareFile(activity, getTextViewer().getFileName());
						}
					} catch (Exception ex) {

					}
				}

				initBroadcastsAndListeners();

				AppSettings.applyBrightness(this);
				AppSettings.restoreSettings(this);
				AppSettings.applyScreenSettings(this, wakeLock, coordinatorLayout, FileType.TEXT, true);

				startTimer();
			}
		} catch (Exception ex) {

		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		try {
			toggleViewerState();
		} catch (Exception ex) {

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		AppSettings.applySystemUi(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		try {

			// The file name is kept in the bundle for onCreate and also as the "file" extra on the
			// current intent.
			if (AppSettings.isViewerReady(getTextViewer(), -1)) {
				outState.putString("last_file", getTextViewer().getFileName());
				Intent intent = getIntent();
				if (intent == null) {
					intent = new Intent();
				}
				intent.putExtra("file", getTextViewer().getFileName());
				setIntent(intent);
			}
		} catch (Exception ex) {

		}

		super.onSaveInstanceState(outState);
	}

	public void onAutoScrollClick(View v) {

		hideMenuBar();
		if (!getTextViewer().isAutoScrolling()) {
			// A running actionHandler is sent message 99993 before auto scroll starts. An auto
			// scroll already running is left alone.
			if (actionHandler.isActive()) {
				sendHandlerMessage(99993);
			}

			getTextViewer().prepareAutoScroll();
			getTextViewer().startAutoScroll();
		}
	}

	public void onTTSClick(View v) {

		hideMenuBar();
		// Playback is not restarted while actionHandler is already active.
		if (actionHandler.isActive()) {
			return;
		}

		restartPlayback(AppSettings.isTtsAutoNext());
	}

	private int lastOrientation = -1;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		try {
			// The line position is captured before super runs and the layout changes. It is only
			// captured when no scroll target is pending, otherwise it stays -1.
			lastPageIndex = -1;
			if (getTextViewer() != null) {
				if (getTextViewer().scrollTarget < 0) {
					lastPageIndex = getTextViewer().getLinePosition(getTextViewer().currentLine);
				}
			}

			super.onConfigurationChanged(newConfig);
			if (isFinishing()) {
				return;
			}

			// lastOrientation starts at -1, which no orientation value equals, so the first
			// configuration change always takes the full orientation path.
			if (lastOrientation != newConfig.orientation) {
				lastOrientation = newConfig.orientation;

				AppSettings.applyScreenSettings(this, wakeLock, coordinatorLayout, FileType.TEXT, true);

				if (getTextViewer() != null) {
					try {
						getTextViewer().layoutWidth = -1;
						getTextViewer().relayout();

						// The split mode is cleared first so that setSplitMode receives a value
						// different from the stored one and applies the old mode again for the new
						// layout.
						if (getTextViewer().getOption().splitMode != SplitMode.NONE) {
							SplitMode oldEnum = getTextViewer().getOption().splitMode;
							getTextViewer().getOption().splitMode = SplitMode.NONE;
							getTextViewer().setSplitMode(oldEnum);
						}
					} finally {
						// In finally, so the follow-up message is posted even if relayout throws.
						// The outer catch then swallows the exception.
						sendHandlerMessageArgs(2400, 100);
					}
				}
			} else {
				if (getTextViewer() != null) {
					try {
						getTextViewer().layoutWidth = -1;
						getTextViewer().relayout();
					} finally {
						sendHandlerMessageArgs(2400, 100);
					}
				}
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		try {
			super.onWindowFocusChanged(focus);
			if (isFinishing()) {
				return;
			}

			AppSettings.applySystemUi(this);
			AppSettings.applyScreenSettings(this, wakeLock, coordinatorLayout, FileType.TEXT, true);
			AppSettings.applyTextSettings(this);

			try {
				if (getTextViewer() != null) {
					getTextViewer().getTextInfo();
				}
			} catch (Exception ex) {

			}

			// The navigation bar colour is only set on gaining focus. A colour string that
			// Color.parseColor rejects throws and is swallowed by the outer catch.
			if (focus) {
				AppSettings.setNavigationBarColor(this, Color.parseColor(AppSettings.getNavigationBarColor()));
			}

		} catch (Exception ex) {

		}
	}

	public void onNoActionClick(View v) {
		FileUtils.showKeyboard(this);
	}

	public void onBidiModeClick(View v) {
		FileUtils.showPopupMenu(
				v,
				FileUtils.getStringArray2(activity, R.array.arrViewDirect_Text),
				item -> handleMenuItem(item));
	}

	public void onRubyTypeClick(View v) {
		try {
			FileUtils.showPopupMenu(
					v,
					FileUtils.getStringArray2(activity, R.array.arrRubyType),
					item -> handleRubyMenu(item));
		} catch (Exception ex) {

		}
	}

	/**
	 * An ARGB string, opaque black by default.
	 */
	private String textColor = "#FF000000";
	private String currentPath = "";

	private LaunchAction exitAction = LaunchAction.VIEW_EXIT;

	public void onBookmark_ListClick(View v) {
		try {
			final BaseListDialog.OptionDialogListener listener = new BaseListDialog.OptionDialogListener() {

				@Override
				public boolean onPathChosen(BaseListDialog dialog, String choice) {

					try {
						// An empty choice is refused, and a failure to open is reported as false,
						// as in the history list.
						if (choice.isEmpty()) {
							return false;
						}

						StorageHelper.getManager().openWithMode(activity, handler, choice, DisplayType.AUTO, true);
					} catch (Exception ex) {
						return false;
					}

					return true;
				}

				@Override
				public void onDismissed(BaseListDialog dialog) {

				}
			};
			new BookmarkDialog(this, listener).show();
		} catch (Exception ex) {

		}
	}

	public void onBookmark_AddClick(View v) {

		final String text = getTextViewer().getLineText_Bookmark();

		CatalogEntry entry = CatalogEntry.parse(getTextViewer().getFileName());
		if (entry == null) {
			return;
		}

		// The bookmark stores the current line position as the page and the buffer length as the
		// start offset. A file name CatalogEntry cannot parse adds no bookmark.
		entry.setPage(getTextViewer().getLinePosition(-1));
		entry.setStartOffset(getTextViewer().getFileBufLen());

		AppSettings.addBookmark(
				this,
				entry.toString(),
				text,
				true);

		// The tab is refreshed so the new bookmark shows there.
		TabRefresher.refreshTab3();
		FileUtils.showToastResource(this, R.string.msg_bookmark_add_ok);
	}

	private PowerManager.WakeLock wakeLock = null;

	private Handler handler = null;
	private ActionHandler fileLoader = null;

	private final ContentType viewType = ContentType.TEXT;
	private final SpeechController actionHandler = new SpeechController(this);

	private final BaseActivity activity = this;
	private final BannerAdManager viewHelper = new BannerAdManager(this);
	private LinearLayout menuLayout;

	private final ActivityLauncher activityLauncher = new ActivityLauncher(this);

	private int lastPageIndex = -1;

	/**
	 * Shared by onKeyDown and onKeyUp to throttle repeated volume-key actions. It is constructed
	 * with 3000.
	 */
	private final Debouncer cache = new Debouncer(3000);

}
