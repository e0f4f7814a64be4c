package app.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Space;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import app.action.ActionHandler;
import activity.BaseActivity;
import app.settings.AppSettings;
import app.settings.BannerAdManager;
import app.settings.MediaSessionHelper;
import app.settings.ReadAction;
import app.settings.ReceiverHub;
import app.settings.ThemeHelper;
import app.settings.ViewType;
import theme.ThemeColor;
import app.util.CatalogEntry;
import app.util.Debouncer;
import app.util.FileUtils;
import app.util.TextBuffer;
import com.alvario.easyview.ezview.ContentType;
import com.alvario.easyview.ezview.PageMoveDialog;
import com.alvario.easyview.ezview.RubyType;
import com.alvario.easyview.ezview.SleepTimer;
import com.alvario.easyview.image.R;
import com.alvario.easyview.other.ListHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Activity that shows a text file and hosts its option panels, search, sleep timer, media-key
 * handling and the speech and auto-scroll controls.
 */
public class ReaderActivity extends BaseActivity {
    private final BaseActivity activity = this;
    private final ContentType viewType = ContentType.TEXT;

    private final List<View> viewList = new ArrayList<>();
    private final SpeechController actionHandler = new SpeechController(this);
    private final BannerAdManager viewHelper = new BannerAdManager(this);

    public int findIndex = 0;
    private PowerManager.WakeLock wakeLock = null;
    private CoordinatorLayout coordinatorLayout = null;

    private LinearLayout menuLayout;

    private Handler handler = null;
    private ActionHandler fileLoader = null;

    private String filePath = "";
    private boolean paused = false;
    private Thread loaderThread = null;
    private Timer autoScrollTimer = null;
    private final Debouncer cache = new Debouncer(3000);

    /**
     * The path is stored before the check, so getUserFontPath below reads back this value. A
     * non-pro user with a non-empty path gets a toast and returns before anything is saved or
     * applied. A null or empty path skips the toast and is saved, but leaves the font source type
     * unchanged.
     */
    private void setUserFont(String fontPath) {
        AppSettings.setUserFontPath(fontPath);

        if (AppSettings.isProVersion() == false && (fontPath != null && fontPath.isEmpty() == false)) {
            FileUtils.showToastResource(this, R.string.msg_app_pro_support_only);
            return;
        } else {
            String path = AppSettings.getUserFontPath();
            if (path != null && path.isEmpty() == false) {
                // Source type 3 is the value initFontButtons checks before re-applying the user
                // font.
                AppSettings.setFontSourceType(3);
            }
        }
        AppSettings.saveSettings(activity);

        applyFontSettings();
    }

    /**
     * The order matters: a running auto scroll is stopped first, then active speech, and only then
     * are pending views flushed. With finish false, both checks are skipped and only the flush
     * runs.
     */
    private boolean handleBackKey(boolean finish) {
        FileUtils.hideKeyboardFor(this);

        if (finish && getTextViewer().isScrolling()) {
            getTextViewer().stopAutoScroll();
            return true;
        } else if (finish && actionHandler.isActive()) {
            // This is the same message checkSleepTimer sends when the sleep timer runs out.
            sendHandlerMessage(99993);
            return true;
        } else {
            return flushPendingViews(false);
        }
    }

    private void showPage(int page) {
        getTextViewer().setPage(page);
    }

    /**
     * The handler is created once and bound to the main looper, so its messages are handled on the
     * UI thread. It is handed to AppSettings again on every call.
     */
    private void initHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), message -> onHandlerMessage(message));
        }
        AppSettings.setHandler(handler);
    }

    private boolean flushPendingViewsOnFinish() {
        return flushPendingViews(true);
    }

    private void showPageOnUiThread(int page) {
        runOnUiThread(() -> showPage(page));
    }

    private void initViewLayout() {
        // The two try blocks are separate, so a layout failure does not stop the option layer from
        // being set up.
        try {
            AppSettings.applyNavigationBarSpace(this, (Space) findViewById(R.id.spaceNaviBar), true);
            refreshLayout();
            FileUtils.hideKeyboardFor(this);
        } catch (Exception ignored) {
        }

        try {
            setupOptionLayer();
            viewHelper.onContainerChanged(menuLayout);
            showOverlayView(findViewById(R.id.layerTextViewOption), false);
        } catch (Exception ignored) {
        }
    }

    private void releaseFileLoader() {
        try {
            // The field is read once into a local, so the null check and the call use the same
            // reference.
            ActionHandler loader = fileLoader;
            if (loader != null) {
                loader.release(this);
            }
        } catch (Exception ignored) {
        }
    }

    private void showPageMoveDialog(View view) {
        try {
            if (getTextViewer() == null) return;

            // getInfo_Page is zero-based and the dialog shows one-based numbers; for example, page
            // index 4 is shown as 5.
            int page = getTextViewer().getInfo_Page() + 1;
            int pageMax = getTextViewer().getInfo_PageMax();
            // The selection is applied through runOnUiThread, so the page change happens on the UI
            // thread whichever thread the dialog calls back on.
            PageMoveDialog.show(this, getViewMenuLayout(), page, pageMax, true, selected -> showPageOnUiThread(selected));
        } catch (Exception ignored) {
        }
    }

    private void unregisterReceivers() {
        try {
            ReceiverHub.unregister(this, ViewType.TEXT);
            // The media session is released only when the setting does not ask to keep it alive
            // after the reader closes.
            if (AppSettings.isKeepMediaSession() == false) {
                MediaSessionHelper.release(viewType);
            }
        } catch (Exception ignored) {
        }
    }

    private void closeAllPanels() {
        // Settings are saved only when the option layer was open, because that is the only place
        // they could have changed.
        if (FileUtils.isVisible(findViewById(R.id.layerTextViewOption))) {
            AppSettings.saveSettings(activity);
        }
        ListHelper.setListLocked(true);
        FileUtils.hideKeyboardFor(this);
        updateOptionFabs(true);
        viewHelper.onContainerChanged(null);
        // Passing false skips the scroll and speech checks, so this always ends in
        // flushPendingViews(false).
        handleBackKey(false);
    }

    private void onPrevClick(View view) {
        try {
            if (getTextViewer() != null) {
                getTextViewer().movePage(false);
            }
        } catch (Exception ignored) {
        }
    }

    private void initFontButtons() {
        RadioButton rbFontSanSerif = (RadioButton) findViewById(R.id.rgFont_SanSerif);
        if (rbFontSanSerif != null) rbFontSanSerif.setOnClickListener(this::onOption0Click);

        RadioButton rbFontNaMyungjo = (RadioButton) findViewById(R.id.rgFont_NaMyungjo);
        if (rbFontNaMyungjo != null) rbFontNaMyungjo.setOnClickListener(this::onOption1Click);

        RadioButton rbFontNaSquare = (RadioButton) findViewById(R.id.rgFont_NaSquare);
        if (rbFontNaSquare != null) rbFontNaSquare.setOnClickListener(this::onOption2Click);

        // Set font
        Typeface defaultFont = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        if (rbFontSanSerif != null && defaultFont != null) {
            rbFontSanSerif.setTypeface(defaultFont, Typeface.NORMAL);
        }

        // Each asset font loads in its own try, so a failure with one font does not keep the other
        // from being applied.
        try {
            Typeface myungjoFont = Typeface.createFromAsset(getAssets(), "fonts/iropkebatangm.otf");

            if (rbFontNaMyungjo != null && myungjoFont != null) {
                rbFontNaMyungjo.setTypeface(myungjoFont, Typeface.NORMAL);
            }
        } catch (Exception ignored) {
        }

        try {
            Typeface squareFont = Typeface.createFromAsset(getAssets(), "fonts/nixgonfonts.otf");

            if (rbFontNaSquare != null && squareFont != null) {
                rbFontNaSquare.setTypeface(squareFont, Typeface.NORMAL);
            }
        } catch (Exception ignored) {
        }

        // Set user font
        RadioButton rbFontUser = (RadioButton) findViewById(R.id.rgFont_User);
        // The user font is re-applied only when the saved source type is 3. setUserFont also saves
        // the settings and applies the font.
        if (rbFontUser != null && AppSettings.getFontSourceType() == 3) {
            setUserFont(AppSettings.getUserFontPath());
        }

        // Set font bold and shadow
        CheckedTextView chkFontBold = (CheckedTextView) findViewById(R.id.chkFontBold);
        if (chkFontBold != null) {
            chkFontBold.setChecked(AppSettings.isFontBold());
            chkFontBold.setOnClickListener(v -> onToggleOptionOneClick(chkFontBold, v));
        }

        CheckedTextView chkFontShadow = (CheckedTextView) findViewById(R.id.chkFontShadow);
        if (chkFontShadow != null) {
            chkFontShadow.setChecked(AppSettings.isFontShadow());
            chkFontShadow.setOnClickListener(v -> onToggleOptionTwoClick(chkFontShadow, v));
        }
    }

    private void registerReceivers() {
        try {
            // Unregistering first keeps repeated calls from stacking duplicate receivers and media
            // sessions.
            unregisterReceivers();
            ReceiverHub.register(this, new ReceiverHub.Listener(ViewType.TEXT) {
                @Override
                public void onReceive(Context context, String action, Intent intent) {
                    if (action == null) return;

                    try {
                        // Matching uses contains, not equals. TIME_TICK arrives once a minute, so
                        // the sleep timer is checked at that resolution.
                        if (action.contains("android.intent.action.TIME_TICK")) {
                            AppSettings.onTimeTick(ReaderActivity.this.activity, ReaderActivity.this.wakeLock,
                                    ReaderActivity.this.coordinatorLayout, false);
                            ReaderActivity.this.checkSleepTimer();
                        } else if (action.contains("android.intent.action.BATTERY_CHANGED")) {
                            AppSettings.updateBattery((Activity) context, intent);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            // These calls refresh the sleep timer and battery views now instead of waiting for the
            // first broadcast.
            checkSleepTimer();
            AppSettings.updateBattery(this, null);
            MediaSessionHelper.setOption(AppSettings.getMediaKeyOption());
            MediaSessionHelper.register(this, viewType, null);
            MediaSessionHelper.setCallback(new MediaSessionHelper.Callback() {
                @Override
                public boolean onPlay() {
                    ReadAction action = AppSettings.getMediaPlayAction();
                    ReaderActivity.this.runReadAction(action);
                    return true;
                }

                @Override
                public boolean onStop() {
                    ReadAction action = AppSettings.getMediaStopAction();
                    ReaderActivity.this.runReadAction(action);
                    return true;
                }

                @Override
                public boolean onPlayPause() {
                    ReadAction action = AppSettings.getMediaPlayPauseAction();
                    ReaderActivity.this.runReadAction(action);
                    return true;
                }

                @Override
                public boolean onSkipToPrevious() {
                    // While speech is active, or when the configured action is NONE, this returns
                    // false so the key event is not consumed.
                    if (ReaderActivity.this.actionHandler.isActive() == false) {
                        ReadAction action = AppSettings.getMediaPrevAction();
                        if (action != ReadAction.NONE) {
                            ReaderActivity.this.runReadAction(action);
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean onSkipToNext() {
                    if (ReaderActivity.this.actionHandler.isActive() == false) {
                        ReadAction action = AppSettings.getMediaNextAction();
                        if (action != ReadAction.NONE) {
                            ReaderActivity.this.runReadAction(action);
                            return true;
                        }
                    }
                    return false;
                }

                // Pause runs the configured play action, which may toggle the current state.
                @Override
                public boolean onPause() {
                    return onPlay();
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void cancelScrollTimer() {
        try {
            Timer timer = autoScrollTimer;
            if (timer != null) {
                // A cancelled Timer cannot be scheduled again, so the field is cleared and a new
                // Timer must be created next time.
                timer.cancel();
                autoScrollTimer = null;
            }
        } catch (Exception ignored) {
        }
    }

    private void onNextClick(View view) {
        try {
            if (getTextViewer() != null) {
                getTextViewer().movePage(true);
            }
        } catch (Exception ignored) {
        }
    }

    private void initSizeButtons() {
        ImageButton btnFontSizeDec = (ImageButton) findViewById(R.id.btnOptFontSizeDec);
        if (btnFontSizeDec != null) btnFontSizeDec.setOnClickListener(this::btnOptFontSizeDecClick);

        ImageButton btnFontSizeInc = (ImageButton) findViewById(R.id.btnOptFontSizeInc);
        if (btnFontSizeInc != null) btnFontSizeInc.setOnClickListener(this::btnOptFontSizeIncClick);

        ImageButton btnLineDec = (ImageButton) findViewById(R.id.btnOptLineDec);
        if (btnLineDec != null) btnLineDec.setOnClickListener(this::btnOptLineDecClick);

        ImageButton btnLineInc = (ImageButton) findViewById(R.id.btnOptLineInc);
        if (btnLineInc != null) btnLineInc.setOnClickListener(this::btnOptLineIncClick);

        ImageButton btnCharDec = (ImageButton) findViewById(R.id.btnOptCharDec);
        if (btnCharDec != null) btnCharDec.setOnClickListener(this::btnOptCharDecClick);

        ImageButton btnCharInc = (ImageButton) findViewById(R.id.btnOptCharInc);
        if (btnCharInc != null) btnCharInc.setOnClickListener(this::btnOptCharIncClick);

        ImageButton btnMarginDec = (ImageButton) findViewById(R.id.btnMarginDec);
        if (btnMarginDec != null) btnMarginDec.setOnClickListener(this::btnOptMarginDecClick);

        ImageButton btnMarginInc = (ImageButton) findViewById(R.id.btnMarginInc);
        if (btnMarginInc != null) btnMarginInc.setOnClickListener(this::btnOptMarginIncClick);

        ImageButton btnMarginTopDec = (ImageButton) findViewById(R.id.btnMarginTopDec);
        if (btnMarginTopDec != null) btnMarginTopDec.setOnClickListener(this::btnOptMarginTopDecClick);

        ImageButton btnMarginTopInc = (ImageButton) findViewById(R.id.btnMarginTopInc);
        if (btnMarginTopInc != null) btnMarginTopInc.setOnClickListener(this::btnOptMarginTopIncClick);

        ImageButton btnFontScaleDec = (ImageButton) findViewById(R.id.btnFontScaleDec);
        if (btnFontScaleDec != null) btnFontScaleDec.setOnClickListener(this::btnFontScaleDecClick);

        ImageButton btnFontScaleInc = (ImageButton) findViewById(R.id.btnFontScaleInc);
        if (btnFontScaleInc != null) btnFontScaleInc.setOnClickListener(this::btnFontScaleIncClick);
    }

    /**
     * TTS toggles speech on or off. NONE, and any value not listed, does nothing.
     */
    private void runReadAction(ReadAction action) {
        if (action == ReadAction.TTS) {
            if (actionHandler.isActive() == false) {
                restartPlayback(false);
            } else {
                stopPlayback();
            }
        } else if (action == ReadAction.AUTO_SCROLL) {
            btnTextView_Side_AutoScrollClick(null);
        } else if (action == ReadAction.PAGE_PREV) {
            moveToPage(false);
        } else if (action == ReadAction.PAGE_NEXT) {
            moveToPage(true);
        } else if (action == ReadAction.FILE_PREV) {
            refreshView(false);
        } else if (action == ReadAction.FILE_NEXT) {
            refreshView(true);
        }
    }

    private void deleteCurrentFile() {
        try {
            CatalogEntry entry = CatalogEntry.fromPath(getTextViewer().getFileName());
            if (entry == null) return;

            String path = entry.getPath();
            String message = FileUtils.getString(this, R.string.dlg_file_del);

            AlertDialog.Builder builder = FileUtils.createDialogBuilder(activity);
            builder.setTitle(FileUtils.getString(this, R.string.file_del))
                    .setMessage(message)
                    .setPositiveButton(FileUtils.getString(this, R.string.btn_ok), (dialog, which) -> confirmFileAction(path, dialog, which))
                    .setNegativeButton(FileUtils.getString(this, R.string.btn_cancel), null);

            // AlertDialog.Builder.setOnDismissListener exists only from API 17, so older devices
            // get no dismiss callback.
            if (Build.VERSION.SDK_INT >= 17) {
                builder.setOnDismissListener(dialog -> dismissDialog(dialog));
            }
            ThemeHelper.styleDialog(builder);
        } catch (Exception ignored) {
        }
    }

    private void finishFind() {
        try {
            sendHandlerMessage(2522);
            if (getFindController().getCount() > 0) {
                FileUtils.showToastResource(activity, R.string.msg_find_result_done);
            } else {
                FileUtils.showToastResource(activity, R.string.msg_find_result_no);
            }
        } catch (Exception ignored) {
        }

        // This runs outside the try, so the search is stopped even if the result toast fails.
        stopFind();
    }

    private void initTextOptions() {
        CheckedTextView chkHanja = (CheckedTextView) findViewById(R.id.chkChangeHanja);
        if (chkHanja != null) {
            chkHanja.setChecked(AppSettings.isHanjaChange());
            chkHanja.setOnClickListener(v -> onToggleHanjaClick(chkHanja, v));
        }

        CheckedTextView chkJapan = (CheckedTextView) findViewById(R.id.chkChangeJapan);
        if (chkJapan != null) {
            chkJapan.setChecked(AppSettings.isJapanChange());
            chkJapan.setOnClickListener(v -> onToggleJapanClick(chkJapan, v));
        }

        FileUtils.setArrayText(this, R.id.txtWordWrapType, R.array.arrWordWrapType, AppSettings.getWordWrapType().getValue());

        CheckedTextView chkImageUse = (CheckedTextView) findViewById(R.id.chkImgUse);
        if (chkImageUse != null) {
            chkImageUse.setChecked(AppSettings.isImageUse());
            chkImageUse.setOnClickListener(v -> onToggleImageClick(chkImageUse, v));
        }

        CheckedTextView chkLinkUse = (CheckedTextView) findViewById(R.id.chkLinkUse);
        if (chkLinkUse != null) {
            chkLinkUse.setChecked(AppSettings.isLinkUsed());
            chkLinkUse.setOnClickListener(v -> toggleOptionAndReload(chkLinkUse, v));
        }

        CheckedTextView chkUnicodeDecimal = (CheckedTextView) findViewById(R.id.chkUnicodeDecimal);
        if (chkUnicodeDecimal != null) {
            chkUnicodeDecimal.setChecked(AppSettings.isUnicodeDecimal());
            chkUnicodeDecimal.setOnClickListener(v -> toggleUnicodeDecimal(chkUnicodeDecimal, v));
        }

        FileUtils.setArrayText(this, R.id.txtVertMode, R.array.arrTextView_VertMode, AppSettings.getVertMode().getValue());
        FileUtils.setArrayText(this, R.id.txtRubyType, R.array.arrRubyType, AppSettings.getRubyType().getValue());
    }

    private void updateSleepTimer() {
        try {
            SleepTimer sleepTimer = AppSettings.getSleepTimer();
            long duration;
            if (sleepTimer == SleepTimer.MIN_30) {
                // The durations are in milliseconds: 30 min = 1,800,000, 60 min = 3,600,000, 90
                // min = 5,400,000 and 2 h = 7,200,000. Any other setting gives 0.
                duration = 1800000L;
            } else if (sleepTimer == SleepTimer.MIN_60) {
                duration = 3600000L;
            } else if (sleepTimer == SleepTimer.MIN_90) {
                duration = 5400000L;
            } else if (sleepTimer == SleepTimer.HOUR_2) {
                duration = 7200000L;
            } else {
                duration = 0L;
            }

            // Absolute time at which playback stops; 0 means no timer
            if (duration <= 0L) {
                actionHandler.sleepEndTime = 0L;
            } else {
                // This is wall-clock epoch time. For example, with MIN_30 at time T, playback
                // stops at T + 1,800,000.
                actionHandler.sleepEndTime = System.currentTimeMillis() + duration;
            }
        } catch (Exception ignored) {
        }
    }

    private void applyActivitySettings() {
        AppSettings.applyToActivity(this);
    }

    private boolean onMenuItemClick(MenuItem item) {
        try {
            runMenuCommand(item.getItemId());
        } catch (Exception ignored) {
        }
        // This always returns true, so the click is consumed even when the command throws.
        return true;
    }

    private void initLayoutOptions() {
        CheckedTextView chkIndent = (CheckedTextView) findViewById(R.id.chkIndent);
        if (chkIndent != null) {
            chkIndent.setChecked(AppSettings.isIndent());
            chkIndent.setOnClickListener(v -> toggleIndent(chkIndent, v));
        }

        TextView txtIndentSize = (TextView) findViewById(R.id.txtIndentSize);
        if (txtIndentSize != null) {
            txtIndentSize.setText(String.valueOf(AppSettings.getIndentSize()));
            txtIndentSize.setOnClickListener(v -> showIndentSizeMenu(txtIndentSize, v));
        }

        CheckedTextView chkTrimLeft = (CheckedTextView) findViewById(R.id.chkTrimLeft);
        if (chkTrimLeft != null) {
            chkTrimLeft.setChecked(AppSettings.isTrimLeft());
            chkTrimLeft.setOnClickListener(v -> toggleTrimLeft(chkTrimLeft, v));
        }

        CheckedTextView chkTrimRight = (CheckedTextView) findViewById(R.id.chkTrimRight);
        if (chkTrimRight != null) {
            chkTrimRight.setChecked(AppSettings.isTrimRight());
            chkTrimRight.setOnClickListener(v -> toggleTrimRight(chkTrimRight, v));
        }

        FileUtils.setArrayText(activity, R.id.txtTextArrange, R.array.arrTextArrange, AppSettings.getTextArrange().getValue());

        CheckedTextView chkRubyUse = (CheckedTextView) findViewById(R.id.chkRubyUse);
        if (chkRubyUse != null) {
            chkRubyUse.setChecked(AppSettings.isRubyUse());
            chkRubyUse.setOnClickListener(v -> toggleRubyUse(chkRubyUse, v));
        }

        FileUtils.setArrayText(this, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());

        CheckedTextView chkSplitLine = (CheckedTextView) findViewById(R.id.chkSplitLine);
        if (chkSplitLine != null) {
            chkSplitLine.setChecked(AppSettings.isSplitLine());
            chkSplitLine.setOnClickListener(v -> toggleSplitLine(chkSplitLine, v));
        }

        FileUtils.setArrayText(this, R.id.txtBidiMode, R.array.arrViewDirect_Text, AppSettings.getBidiMode().getValue());
    }

    private void checkSleepTimer() {
        try {
            long endTime = actionHandler.sleepEndTime;
            // A value of 0 means no timer. The end time is cleared before the message is sent, so
            // an expired timer fires only once.
            if (endTime > 0L && endTime <= System.currentTimeMillis()) {
                actionHandler.sleepEndTime = 0L;
                sendHandlerMessage(99993);
            }
            // The view is refreshed on every call, including right after the timer is cleared
            // above.
            AppSettings.updateSleepTimerView(this, actionHandler.sleepEndTime);
        } catch (Exception ignored) {
        }
    }

    private void stopFind() {
        try {
            // The paused flag is set before the controller is stopped and the worker thread is
            // interrupted.
            paused = true;
            getFindController().stop();
            FileUtils.setText(findViewById(R.id.txtFindCount), "" + getFindController().getCount());

            Thread thread = loaderThread;
            if (thread != null) {
                try {
                    thread.interrupt();
                } catch (Exception ignored) {
                }
                try {
                    loaderThread.notify();
                } catch (Exception ignored) {
                }
                // The field is cleared so the next startFind always starts a fresh thread.
                loaderThread = null;
            }
        } catch (Exception ignored) {
        }
    }

    private boolean onRubyTypeMenuClick(MenuItem item) {
        try {
            AppSettings.setRubyType(RubyType.fromMenuId(item.getItemId()));
            AppSettings.saveSettings(activity);
            FileUtils.setArrayText(activity, R.id.txtRubyType, R.array.arrRubyType, AppSettings.getRubyType().getValue());

            // The file is reloaded only when the type actually changed and ruby is in use, because
            // otherwise the displayed text would not differ.
            if (getTextViewer().getRubyType() != AppSettings.getRubyType()) {
                getTextViewer().setRubyType(AppSettings.getRubyType());
                if (AppSettings.isRubyUse()) {
                    getTextViewer().reloadFile(getTextViewer().getFileName());
                }
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    private void applyBlackTheme() {
        try {
            // The stored theme name is saved and restored around applying BLACK, so the user's
            // chosen theme name is kept.
            String themeName = AppSettings.getThemeName();
            ThemeHelper.applyTheme(this, ThemeColor.BLACK);
            ListHelper.setListLocked(false);
            AppSettings.setThemeName(themeName);
            refreshLayout();
        } catch (Exception ignored) {
        }
    }

    private void startSleepTimer() {
        // The end time is computed first, and then the check refreshes the timer view with it.
        updateSleepTimer();
        checkSleepTimer();
    }

    private void startFind(boolean forward) {
        try {
            char[] chars = TextBuffer.toChars(filePath);
            // When there is nothing to search for, this returns before any running search is
            // stopped.
            if (chars == null) return;

            FileUtils.hideKeyboardFor(activity);
            // stopFind sets paused to true, so paused is cleared only after the old search has
            // been stopped.
            stopFind();
            paused = false;

            // A negative findIndex means the start point is recomputed from the row currently
            // shown.
            if (findIndex < 0) {
                findIndex = getTextViewer().findIndexOfRow(getTextViewer().getRow());
            }

            // The buffer length is read here on the calling thread, and the worker receives that
            // value.
            int fileBufLen = getTextViewer().getFileBufLen();
            Runnable runnable = () -> searchBuffer(forward, chars, fileBufLen);
            (loaderThread = new Thread(runnable)).start();
        } catch (Exception ignored) {
        }
    }

    private boolean onViewTypeMenuClick(MenuItem item) {
        try {
            AppSettings.setTextViewType(item.getItemId());
            AppSettings.saveSettings(activity);
            AppSettings.applyViewType(activity, getTextViewer().getViewType());
        } catch (Exception ignored) {
        }
        return true;
    }

    private void reapplyColorScheme() {
        applyColorScheme(getTextViewer().getFontColor(), getTextViewer().getBackColor());
    }

    private void cancelSleepTimer() {
        // With the end time set to 0, checkSleepTimer sends no stop message and only refreshes the
        // timer view.
        actionHandler.sleepEndTime = 0L;
        checkSleepTimer();
    }
}
