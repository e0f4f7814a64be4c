package app.reader;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.alvario.easyview.ezview.FindListController;
import com.alvario.easyview.image.R;
import com.alvario.easyview.other.ListHelper;
import com.alvario.easyview.other.PenActionListener;
import com.alvario.easyview.other.PenRemoteManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import activity.BaseActivity;
import app.util.CatalogEntry;
import app.util.ActivityLauncher;
import app.util.FileUtils;
import app.util.FileType;
import app.util.ThemeColors;

import app.action.ActionHandler;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import app.settings.AppSettings;
import app.settings.LaunchAction;
import app.settings.DisplayType;
import app.settings.StorageHelper;
import app.settings.StoragePaths;
import app.settings.OpenAction;
import app.settings.ThemeHelper;

/**
 * 텍스트 뷰어 화면 Activity.
 * 텍스트 파일 뷰어, 자동 스크롤, TTS 음성 읽기, 검색 기능을 담당합니다.
 */
public class ReaderActivity extends BaseActivity {
    /**
     * Handler message codes. They share one integer space with the literal codes dispatched in
     * handleViewCommand.
     */
    private static final int OPEN_NEXT = 2012;
    private static final int SCREEN_REFRESH = 2400;
    private static final int OPTION_BUTTON = 2404;
    private static final int TXT_FIND_REFRESH = 2522;

    private final BaseActivity activity = this;
    private final SpeechController actionHandler = new SpeechController(this);
    private final ActivityLauncher activityLauncher = new ActivityLauncher(this);


    private final FindListController menuHandler = new FindListController(this);
    public int findIndex = 0;
    private PowerManager.WakeLock wakeLock = null;
    private CoordinatorLayout coordinatorLayout = null;
    private Handler handler = null;
    private ActionHandler fileLoader = null;
    private String currentPath = "";
    private LaunchAction exitAction = LaunchAction.VIEW_EXIT;
    private LinearLayout bottomLayer = null;
    private int lastPageIndex = -1;
    private LinearLayout menuLayout;
    private PenRemoteManager colorPicker = null;
    private PenActionListener fontDialog = null;
    private Timer autoScrollTimer = null;

    private boolean handleAppCommand(int command) {
        try {
            if (command == 5030){
                final List<String> list = StorageHelper.getManager().getStringList("file_list");
                // The count is checked after the list is read, so a zero or negative count ends
                // here without touching history or bookmarks, even if the list holds entries.
                if (StorageHelper.getManager().getInt("file_count") <= 0) return true;
                for (String str : list) {
                    final CatalogEntry entry = CatalogEntry.parse(str);
                    // Entries that fail to parse are skipped rather than stopping the batch. The
                    // toast below is shown once, after the whole list.
                    if (entry == null) continue;
                    AppSettings.removeHistory(this, str, false);
                    AppSettings.removeBookmark(this, str, entry.isActive(), false);
                }
                FileUtils.showToastResource(this, R.string.msg_file_del);
                return true;
            }
            if (command == 5029 || command == 5049 || command == 5042
                    || (command >= 5102 && command <= 5104)) {
                AppSettings.hideLoading(this);
                AppSettings.dismissProgress(this);
                return true;
            }
            if (command == 5000) return true;
            if (command == 5001) {
                FileUtils.cancelToast();
                return true;
            }
            if (command == 5002) {
                FileUtils.showToastResource(this, R.string.msg_wait_connect);
                return true;
            }
            if (command == 5003) {
                FileUtils.showToastResource(this, R.string.msg_alarm_working);
                return true;
            }
            if (command == 5004) {
                AppSettings.dismissProgress(activity);
                AppSettings.hideLoading(this);
                return true;
            }
            if (command == 5040) {
                AppSettings.dismissProgress(this);
                AppSettings.currentFile = StorageHelper.getManager().getString("file_name");
                openFile(AppSettings.currentFile, DisplayType.AUTO);
                return true;
            }
            if (command == 5101){
                AppSettings.currentFile = StorageHelper.getManager().getString("file_name");
                // CONFIRM routes through OPEN_NEXT, which asks before opening. Any other mode
                // posts 2021, which opens directly. currentFile is set first because both handlers
                // read it.
                if (AppSettings.getOpenAction() == OpenAction.CONFIRM)
                    sendHandlerMessage(OPEN_NEXT);
                else
                    sendHandlerMessage(2021);
                return true;
            }
            if (command == 5041) {
                closeWithCheck();
                AppSettings.showFileBrowser(this);
                return true;
            } else if (command == 5043) {
                AppSettings.showFolderBrowser(this);
                return true;
            }
            // Any command not matched above ends here, so unknown codes still close the progress
            // and loading indicators and count as handled.
            AppSettings.dismissProgress(this);
            AppSettings.hideLoading(this);
            return true;
        } catch (Exception ignored) {
        }
        // Only reached when a branch threw. A null file_list with a positive file_count fails this
        // way.
        return false;
    }

    private void startTimer() {
        try {
            // The previous timer is cancelled first so only one runs at a time. The task fires
            // immediately and then every 10000 ms, which is every 10 seconds.
            cancelScrollTimer();
            autoScrollTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                }
            };
            autoScrollTimer.schedule(timerTask, 0, 10000);
        } catch (Exception ignored) {
        }
    }

    private void bindQuickControls() {
        // The quick layer is built on first use. ListHelper is disabled even when building fails,
        // and binding then stops.
        if (bottomLayer == null) updateQuickMenu2();
        ListHelper.setEnabled(false);
        if (bottomLayer == null) return;
        try {
            CheckedTextView chkLandscape = bottomLayer.findViewById(R.id.chkBrightUse_Text_Quick);
            if (chkLandscape != null) {
                chkLandscape.setChecked(AppSettings.isCustomBrightnessUsed());
                chkLandscape.setOnClickListener(v -> toggleCheckedOption(chkLandscape, v));
            }
            SeekBar screenBright = bottomLayer.findViewById(R.id.seekScreenBright_Text_Quick);
            if (screenBright != null) {
                // The bar spans 0 to 100 and starts at the stored brightness.
                screenBright.setMax(100);
                screenBright.setProgress(AppSettings.getBrightness(this));
                screenBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags change brightness. Programmatic setProgress calls report
                        // fromUser as false and are ignored here.
                        if (!fromUser) return;
                        AppSettings.setBrightness(seekBar.getContext(), progress);
                        AppSettings.applyBrightness(activity);
                        // The brightness is applied to the window first and then persisted.
                        AppSettings.saveBrightness(seekBar.getContext());
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
            AppSettings.adjustNavigationBarSpace(this, bottomLayer.findViewById(R.id.spaceNaviBar));
        } catch (Exception ignored) {
        }
    }

    private void openFile(String originalPath, DisplayType fileType) {
        String file_path;
        try {
            // Earlier queued messages are dropped so they cannot act on the file being replaced.
            AppSettings.cancelPendingMessages(handler);
        } catch (Exception ignored) {
        }
        // Menus are closed and pending messages dropped even when the path turns out to be empty.
        hideMenus(false);
        if (originalPath == null || originalPath.isEmpty()) return;
        file_path = StoragePaths.resolvePath(this, originalPath);
        try {
            DisplayType targetType = AppSettings.resolveDisplayType(this, file_path, fileType);
            if (targetType == DisplayType.IMAGE) {
                AppSettings.openImageViewer(this, activityLauncher, file_path);
            } else if (targetType == DisplayType.TEXT) {
                AppSettings.openTextViewer(this, activityLauncher, handler, file_path);
            } else {
                // The type is neither image nor text, so the user chooses how to open it.
                showConfirmDialog(LaunchAction.OPEN_TEXT_SELECT, file_path);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            // Failures without a message are dropped silently.
            if (message == null || message.isEmpty()) return;
            FileUtils.showToastMessage(this, message);
        }
    }

    private boolean handleViewCommand(int command) {
        int pageNumber;
        try {
            AppSettings.cancelPendingMessages(handler);
            if (command == 2027) {
                try {
                    // The position of the file being left is saved before currentFile is read, so
                    // switching files does not lose it.
                    AppSettings.saveReadPosition(activity, AppSettings.getReadPosition(), true);
                    CatalogEntry entry = CatalogEntry.parse(AppSettings.currentFile);
                    // Returning here bypasses handleAppCommand, so the caller sees the command as
                    // unhandled.
                    if (entry == null) return false;
                    // A missing local file whose path is a URI needs access first. The branch
                    // returns true and opens nothing in this pass.
                    if (!new File(entry.getName()).exists() && StoragePaths.isUri(activity,
                            AppSettings.currentFile)) {
                        StorageHelper.getManager().requestFileAccess(activity, handler, AppSettings.currentFile,
                                DisplayType.TEXT, false);
                        return true;
                    }
                    if (getTextViewer() != null) {
                        // This opens in the current text viewer at the entry's stored page.
                        // Command 2021, by contrast, goes through openFile and its type check.
                        getTextViewer().openText(entry.toString(), entry.getPage());
                    }
                } catch (Exception ignored) {
                }
                return true;
            } else if (command == 2020) {
                AppSettings.saveReadPosition(activity, AppSettings.getReadPosition(), true);
                AppSettings.resetViewState(activity);
                // The search position restarts for the newly loaded text.
                findIndex = 0;
                getTextViewer().loadText(AppSettings.currentFile);
                onTextLoaded();
                return true;
            }
            if (command == 2026) {
                AppSettings.saveReadPosition(activity, AppSettings.getReadPosition(), true);
                AppSettings.resetViewState(activity);
                findIndex = 0;
                getTextViewer().openText(AppSettings.currentFile, -1);
                onTextLoaded();
                return true;
            } else if (command == 2028) {
                closeViewer();
                return true;
            } else if (command == 2021) {
                try {
                    AppSettings.saveReadPosition(activity, AppSettings.getReadPosition(), true);
                    CatalogEntry entry = CatalogEntry.parse(AppSettings.currentFile);
                    if (entry == null) return false;
                    if (!new File(entry.getName()).exists() && StoragePaths.isUri(activity,
                            AppSettings.currentFile)) {
                        StorageHelper.getManager().requestFileAccess(activity, handler, AppSettings.currentFile,
                                DisplayType.TEXT, false);
                        return true;
                    }
                    openFile(AppSettings.currentFile, DisplayType.TEXT);
                } catch (Exception ignored) {
                }
                return true;
            } else if (command == 2101) {
                // the app-level handler below still runs after this message
                FileUtils.showToastResource(activity, R.string.msg_file_open_last);
            } else if (command == 2100) {
                FileUtils.showToastResource(activity, R.string.msg_file_open_first);
            } else if (command == 2500) {
                updatePageInfo(true);
                return true;
            } else if (command == 2501) {
                updatePageInfo(false);
                return true;
            } else if (command == 2010) {
                openNextFile();
                return true;
            } else if (command == 2011) {
                openPreviousFile();
                return true;
            } else if (command == OPEN_NEXT) {
                CatalogEntry entry = CatalogEntry.parse(
                        AppSettings.currentFile);
                if (entry == null) return false;
                showConfirmDialog(LaunchAction.OPEN_NEXT, entry.getName());
                return true;
            } else if (command == 2112) {
                AppSettings.showTextSettings(activity);
                return true;
            } else if (command == 2113) {
                AppSettings.showColorSettings(this);
                return true;
            } else if (command == 2114) {
                AppSettings.resetDisplaySettings();
                return true;
            } else if (command == 2115) {
                AppSettings.showBrightnessSettings(this);
                return true;
            } else if (command == SCREEN_REFRESH) {
                try {
                    if (getTextViewer() != null) {
                        // The offset is reset before the relayout so the old position is not
                        // applied to the new line layout. Lines are measured before getPageIndex
                        // because the page mapping depends on them.
                        getTextViewer().scrollOffset = -1;
                        getTextViewer().clearLayout();
                        getTextViewer().measureLines();
                        // lastPageIndex starts at -1, and in that case the view is relaid out
                        // without restoring a page.
                        if (lastPageIndex >= 0) {
                            // The saved index is mapped to a page of the new layout, and that
                            // page's offset becomes the scroll position.
                            pageNumber = getTextViewer().getPageIndex(lastPageIndex);
                            int offset = getTextViewer().getPageOffset(pageNumber);
                            getTextViewer().currentPage = pageNumber;
                            getTextViewer().scrollOffset = offset;
                        }
                        getTextViewer().refreshLayout();
                        getTextViewer().postInvalidate();
                        if (getViewController() != null) getViewController().notifyChanged();
                    }
                } catch (Exception ignored) {
                }
                return true;
            } else if (command == 2401) {
                refreshClock();
                return true;
            } else if (command == 2402) {
                handleBackKey();
                // The back key is handled here first, and then the same code is posted app-wide.
                AppSettings.postCommand(2402);
                return true;
            } else if (command == 2403) {
                confirmDeleteFile();
                return true;
            } else if (command == OPTION_BUTTON) {
                btnOptionClick(null);
                return true;
            } else if (command == 2408) {
                // One command toggles. It starts playback when speech is idle and otherwise only
                // refreshes the TTS state.
                if (!actionHandler.isActive())
                    restartPlayback(false);
                else updateTtsState();
                return true;
            } else if (command == 2409) {
                onViewMenuClick(getTextViewer());
                return true;
            } else if (command == 2410) {
                btnTextView_Side_AutoScrollClick(getTextViewer());
            } else if (command == 2503 || command == 2504) {
                refreshTextLayout();
                return true;
            } else if (command == 2505) {
                onScreenBack();
                return true;
            } else if (command == 2506) {
                scrollHalfPage(false);
                return true;
            } else if (command == 2507) {
                scrollHalfPage(true);
                return true;
            } else if (command == 2508) {
                decreaseFontSize();
                return true;
            } else if (command == 2509) {
                saveLineSpace();
                return true;
            } else if (command == 2510) {
                updateQuickMenu();
                return true;
            } else if (command == TXT_FIND_REFRESH) {
                getViewController().notifyChanged();
                FileUtils.setTextIfChanged(findViewById(R.id.txtFindCount),
                    "" + getViewController().getResultCount());
                return true;
            } else if (command == 2700) {
                AppSettings.showHelp(this);
                return true;
            } else if (command == 2701) {
                return true;
            } else if (command == 5005) {
                int lastError = StorageHelper.getManager().getLastError();
                // Zero means no error and shows nothing. The codes -7, -6 and -3 have their own
                // messages, and every other nonzero code gets the generic archive error.
                if (lastError != 0) {
                    if (lastError == -7) {
                        FileUtils.showToastResource(this, R.string.msg_zip_no_text);
                    } else if (lastError == -6) {
                        FileUtils.showToastResource(this, R.string.msg_file_size_large);
                    } else if (lastError == -3) {
                        FileUtils.showToastResource(this, R.string.msg_file_not_found);
                    } else {
                        FileUtils.showToastResource(this, R.string.msg_zip_open_error);
                    }
                }
                return true;
            } else if (command == 30000) {
                StorageHelper.getManager().resumePendingTask(this);
                return true;
            } else if (command == 99991) {
                actionHandler.start(this);
                return true;
            } else if (command == 99992) {
                actionHandler.resume(this);
                return true;
            } else if (command == 99993) {
                actionHandler.stop(this);
                return true;
            } else if (command == 99994) {
                actionHandler.onUtteranceDone(this);
                return true;
            } else if (command == 99995) {
                actionHandler.pause(this);
                return true;
            } else if (command == 99999) {
                // Stop is posted as 99993 instead of being called directly, so it runs in message
                // order.
                sendHandlerMessage(99993);
                return true;
            } else if (command == 900096) {
                updateScreenState(true);
                return true;
            } else if (command == 900097) {
                updateScreenState(false);
                return true;
            } else if (command == 2600) {
                startReading();
                return true;
            } else if (command == 2601) {
                // Pausing goes through 99995 only while the engine is playing, so a press while
                // not playing does nothing.
                if (actionHandler.isEnginePlaying())
                    sendHandlerMessage(99995);
                return true;
            } else if (command == 2602) {
                stopReading();
                return true;
            } else if (command == 2603) {
                btnTextView_Side_TTS_OptionClick(null);
                return true;
            }
        } catch (Exception ignored) {
        }
        // Reached for every command that no branch above returned on, such as 2100, 2101 and 2410,
        // and also after any exception in this method. A branch that returns false skips this
        // call.
        return handleAppCommand(command);
    }

    private void initSwipeListener() {
        try {
            // With the pen remote off, the option dialog is dismissed and no listener is
            // connected.
            if (!AppSettings.isPenRemoteEnabled()) {
                dismissOptionDialog();
                return;
            }
            // The manager and listener are created once and reused, while connect runs on every
            // call.
            if (colorPicker == null) colorPicker = new PenRemoteManager();
            if (fontDialog == null) fontDialog = new PenActionListener() {
                @Override
                public void onSwipeHorizontal(boolean isRight, float distance) {
                    // Only whether the distance is positive is passed on, not its size.
                    dispatchAction(AppSettings.getPenHorizontalAction(), isRight, distance > 0f);
                }

                @Override
                public void onSwipeVertical(boolean isUp, float distance) {
                    dispatchAction(AppSettings.getPenVerticalAction(), isUp, distance > 0f);
                }

                @Override
                public void onPenClick() {
                    dispatchAction(AppSettings.getPenClickAction(), true, true);
                }
            };
            colorPicker.connect(this, fontDialog);
        } catch (Exception ignored) {
        }
    }

    private void openNextFile() {
        if (!AppSettings.canOpenAdjacentFile()) return;
        final CatalogEntry entry = AppSettings.findAdjacentFile(this, true, "", false);
        if (entry == null) {
            sendHandlerMessage(2101);
            return;
        }
        // Set before posting so the OPEN_NEXT or 2021 handler picks up this entry. With no next
        // file, 2101 only shows a message.
        AppSettings.currentFile = entry.toString();
        if (AppSettings.getOpenAction() == OpenAction.CONFIRM)
            sendHandlerMessage(OPEN_NEXT);
        else
            sendHandlerMessage(2021);
    }

    /**
     * WakeLock을 해제하고 화면 꺼짐 방지 플래그를 제거합니다.
     */
    private void disableKeepAwake() {
        FileUtils.releaseWakeLock(wakeLock);
        FileUtils.setKeepScreenOn(activity, coordinatorLayout, false);
    }

    private void initAutoScroller() {
        try {
            fileLoader = new ActionHandler();
        } catch (Exception ignored) {
        }
    }

    private void openPreviousFile() {
        if (!AppSettings.canOpenAdjacentFile()) return;
        CatalogEntry entry = AppSettings.findAdjacentFile(this, false, "", false);
        if (entry == null) {
            // Same flow as openNextFile in the other direction. 2100 shows the first-file message.
            sendHandlerMessage(2100);
            return;
        }
        AppSettings.currentFile = entry.toString();
        if (AppSettings.getOpenAction() == OpenAction.CONFIRM)
            sendHandlerMessage(OPEN_NEXT);
        else
            sendHandlerMessage(2021);
    }

    private void setupWindow() {
        try {
            View decorView = getWindow().getDecorView();
            // Display cutout insets exist from API 28 (Android P). Older devices skip the
            // listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                decorView.setOnApplyWindowInsetsListener((v, insets) ->
                        onDisplayCutoutInsets(v, insets));
            }
            AppSettings.applyScreenSettings(this, wakeLock, coordinatorLayout, FileType.TEXT, true);
            AppSettings.applyOrientation(this);
            try {
                if (getTextViewer() != null) getTextViewer().getTextInfo();
            } catch (Exception ignored) {
            }
            // Kept in its own try so a missing button does not stop the theming below.
            try {
                FloatingActionButton topRight = findViewById(R.id.fabTextViewOption_TopR);
                FloatingActionButton bottomLeft = findViewById(R.id.fabTextViewOption_BottomL);
                FloatingActionButton bottomRight = findViewById(R.id.fabTextViewOption_BottomR);
                FloatingActionButton topLeft = findViewById(R.id.fabTextViewOption_TopL);
                View.OnClickListener listener = (v) -> onMenuKeyClick(v);
                topRight.setOnClickListener(listener);
                bottomLeft.setOnClickListener(listener);
                bottomRight.setOnClickListener(listener);
                topLeft.setOnClickListener(listener);
                updateOptionFabs(true);
            } catch (Exception ignored) {
            }
            AppSettings.applyViewerTheme(this);
            ThemeColors colors = ThemeHelper.activeColors;
            String color = FileUtils.getStringRes(this, colors.dialogBackgroundRes);
            // Colors come from string resources. An empty or null value leaves the background
            // unchanged. A string that Color.parseColor rejects throws and ends the rest of setup,
            // including the second color.
            if (color != null && !color.isEmpty())
                    ThemeHelper.setViewIdsBackgroundColor(this, false,
                        Color.parseColor(color), R.id.layerDialog_Main);
            color = FileUtils.getStringRes(this, colors.appNameBackgroundRes);
            if (color != null && !color.isEmpty())
                ThemeHelper.setViewIdsBackgroundColor(this, false,
                        Color.parseColor(color), R.id.txtDialogAppName);
        } catch (Exception ignored) {
        }
    }
}
