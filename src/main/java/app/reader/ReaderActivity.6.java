package app.reader;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import com.alvario.easyview.actOption;
import com.alvario.easyview.dialog.AutoScrollDialog;
import com.alvario.easyview.dialog.ColorPickerDialog;
import com.alvario.easyview.dialog.TtsOptionDialog;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.MoveUnit;
import com.alvario.easyview.ezview.SleepTimer;
import com.alvario.easyview.image.R;

import activity.BaseActivity;

import app.settings.AppSettings;
import app.settings.BannerAdManager;
import app.settings.LaunchAction;
import app.settings.StorageHelper;
import app.settings.ThemeHelper;
import app.util.ActivityLauncher;
import app.util.ArgbColor;
import app.util.BookNavigator;
import app.util.CatalogEntry;
import app.util.FileExtensions;
import app.util.FileType;
import app.util.FileUtils;
import app.util.SpeechSynthesizer;

import encoding.TextEncoding;
import state.ReaderState;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

// This excerpt shows one section of ReaderActivity: the click handlers for the reader options,
// the text-encoding menu, the TTS and auto-scroll dialogs, and page navigation. The members below
// are declared in other sections of the class and are used here:
// private TEzViewText getTextViewer()
// private void showFontPicker()
// private void showImagePicker()
// private void refreshSettingsViews()
// private void hideMenuBar()
// private void sendHandlerMessage(int code)
// private void onSettingsResult(ActivityResult result)
// private void onEncodingSelected(DialogInterface dialog, int which)
// private void updateOptionFabs(boolean visible)
// private synchronized void showOverlayView(View view, boolean visible)
// private void resetBackground()
// private void applyFontSettings()
// private boolean handleBackKey(boolean forward)
// private boolean closeWithCheck()
// private void initSystemUi()
// private void stopSearch()
// private void refreshTimers()
// private void startSearch(boolean forward)
// private void resetSleepTimer()
// private void applyColorScheme(String textColor, String backColor)
// private void updateTtsState()
// private void restartPlayback(boolean restart)
// public void adjustFontScale(int delta)
// public void adjustFontSize(float delta)
// private void stopReading()
// public boolean findText(boolean forward)
// public void adjustLineSpace(int delta)
// private void updateDelayTimeText(TextView view)
// public void adjustMarginBottom(int delta)
// public String getEncodingName(boolean withLabel)
// public void adjustMarginSplit(int delta)
// private FindListController getViewController()
// public void adjustMarginTop(int delta)
// private Typeface loadTypeface(String path)
// public void adjustMarginWidth(int delta)
// private void updateFileInfo()
// public void onNoActionClick(View view)
// public void onViewOptionCloseClick(View view)
// public class SpeechController
public class ReaderActivity extends BaseActivity {

    private LinearLayout rootLayout;
    private final BaseActivity activity = this;
    private final List<View> viewList = new ArrayList<>();

    private final SpeechController actionHandler = new SpeechController(this);
    private final BannerAdManager viewHelper = new BannerAdManager(this);
    private final ActivityLauncher activityLauncher = new ActivityLauncher(this);

    /**
     * Set to -1 when the search is reset.
     */
    public int findIndex = 0;
    private Handler handler = null;
    private ReaderState readerState = null;
    private TEzViewText textViewer = null;
    /**
     * Compared against the viewer's back image colour in updatePageInfo and replaced when it
     * differs.
     */
    private String textColor = "#FF000000";

    /**
     * The last recorded line start, used to skip repeated saves of the same position.
     */
    private int lastRow = 0;

    private LaunchAction exitAction = LaunchAction.VIEW_EXIT;
    private int autoMode = TextEncoding.ttAuto.getCode();
    private LinearLayout panelLayout = null;
    /**
     * Holds the last "page/max" text built in updatePageInfo and is compared against it.
     */
    private String currentEncoding = "";
    private String filePath = "";
    private Thread workerThread = null;
    private Timer timer = null;

    private void toggleOptionAndReload(CheckedTextView option, View host) {
        try {
            boolean isChecked = option.isChecked();
            option.setChecked(!isChecked);
            AppSettings.setOptionChecked(option.isChecked());
            AppSettings.saveSettings(activity);
            // Reload is only needed when the setting differs from the navigator's current state
            boolean needReload = AppSettings.getCloseOnOpen() != BookNavigator.isClosed();
            BookNavigator.setTwoPage(AppSettings.getTwoPageMode());
            BookNavigator.markDirty(AppSettings.getDirtyFlag());
            BookNavigator.setClosed(AppSettings.getCloseOnOpen());
            FileType formatType;
            String filePath = getTextViewer().getFileName();
            CatalogEntry parsedPath = CatalogEntry.parse(filePath);
            // An unparsable file name skips the reload, but the new settings have already been
            // saved and pushed to the navigator.
            if (parsedPath != null) {
                formatType = FileExtensions.getFileTypeByPriority(parsedPath.getFormattedValues());
                // Only EPUB and HTML are reopened, and only when the closed state actually
                // changed.
                if (needReload
                        && (formatType == FileType.EPUB || formatType == FileType.HTML)) {
                    getTextViewer().close();
                    getTextViewer().loadPathSafely(filePath);
                }
            }
        } catch (Exception ex) {
        }
    }

    private void updatePageInfo(boolean isEncoding) {
        if (getTextViewer() == null) {
            return;
        }
        try {
            // getInfo_Page is 0-based, so pageNo is 1-based for display, e.g. internal page 2 of
            // 10 shows as "3/10".
            int pageNo = getTextViewer().getInfo_Page() + 1;
            int maxPage = getTextViewer().getInfo_PageMax();
            TextView txt;
            SeekBar seek;
            if (!getTextViewer().isLoadingState()) {
                int currRow = getTextViewer().getLineStart(getTextViewer().getRow());
                // On the last page the last line of the buffer is recorded instead of the first
                // visible line, so finishing a book stores the true end.
                if (pageNo == maxPage) {
                    currRow = getTextViewer().textBuffer.getLastLineIndex();
                }
                // lastRow suppresses repeated saves while the row stays the same between calls.
                if (lastRow != currRow) {
                    lastRow = currRow;
                    if (AppSettings.isLineChanged(getTextViewer(), currRow)) {
                        try {
                            // During auto-scroll the fallback open is used unless the call comes
                            // from an encoding change. Any failure of the checked open also falls
                            // back.
                            if (getTextViewer().isAutoScrolling()) {
                                if (isEncoding) {
                                    AppSettings.openFileChecked(this, getTextViewer().getFileName(), false, false);
                                } else {
                                    AppSettings.openFileFallback(this, getTextViewer().getFileName());
                                }
                            } else {
                                AppSettings.openFileChecked(this, getTextViewer().getFileName(), false, false);
                            }
                        } catch (Exception ex) {
                            AppSettings.openFileFallback(this, getTextViewer().getFileName());
                        }
                        updateFileInfo();
                    }
                }
            }
            String strPageInfo = pageNo + "/" + maxPage;

            // currentEncoding holds the last "page/max" string, so the rest of this block runs
            // only when the page or page count changes.
            if (!currentEncoding.equals(strPageInfo)) {
                currentEncoding = strPageInfo;
                if (!getTextViewer().isLoadingState()) {
                    try {
                        AppSettings.recordFileOpen(this, getTextViewer().getFileName());
                    } catch (Exception ex) {
                    }
                    LinearLayout PageInfoLayout = AppSettings.findInfoLayout(this);
                    if (PageInfoLayout != null) {
                        int cdHeight = PageInfoLayout.getHeight();
                        String strBackColor = getTextViewer().getBackImageColor();
                        if (!textColor.equals(strBackColor)) {
                            textColor = strBackColor;
                        }
                        if (cdHeight != AppSettings.getCachedHeight()) {
                            AppSettings.refreshLayoutHeight(this);
                            getTextViewer().onScrollStopped();
                        }
                    }
                }
                AppSettings.updatePageDisplay(this, pageNo, maxPage);
                seek = (SeekBar) findViewById(R.ResourceIds.seekPageMove);
                if (seek != null) {
                    // The seek bar works on 0-based pages, so a 10-page book gets max 9 and
                    // progress 0..9.
                    if (seek.getMax() != getTextViewer().getInfo_PageMax() - 1) {
                        seek.setMax(getTextViewer().getInfo_PageMax() - 1);
                    }
                    seek.setProgress(getTextViewer().getInfo_Page());
                }
                txt = (TextView) findViewById(R.ResourceIds.txtPageMax);
                if (txt != null) {
                    // This label uses "/ " with a space, so it never matches the guard string
                    // built above.
                    strPageInfo = pageNo + "/ " + maxPage;
                    if (!txt.getText().toString().equals(strPageInfo)) {
                        txt.setText(strPageInfo);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public void refreshView(boolean isEnd) {
        try {
            stopReading();
            // Speech is stopped before the adjacent file opens. isEnd is passed through unchanged.
            getTextViewer().openAdjacentFile(isEnd);
        } catch (Exception ex) {
        }
    }

    public void moveToPage(boolean isNext) {
        boolean needPlay = false;
        try {
            try {
                // Whether speech was playing is read before the message is sent. After a page
                // move, playback is resumed only if it was playing then.
                needPlay = (actionHandler.isActive() && (handler != null)) ? actionHandler.isEnginePlaying() : false;
                // The message is sent in its own try, so a failure there still lets the page move
                // happen.
                try {
                    sendHandlerMessage(99993);
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
            }
            getTextViewer().movePage(isNext);
        } finally {
            if (needPlay) {
                try {
                    restartPlayback(false);
                } catch (Exception ex) {
                }
            }
        }
    }

    private Typeface typeface = null;
    private String currentPath = "";

    public boolean loadBook(String path) {
        boolean result = true;
        try {
            if (path == null || path.isEmpty()) {
                applyFontSettings();
                return false;
            }
            int m = AppSettings.isVerticalMode() ? 1 : 0;
            // Cache key for the loaded typeface and layout, e.g. vertical mode on, shadow off and
            // path "/b.txt" give "3#1#0#/b.txt". A change to the vertical mode, the shadow flag or
            // the path forces a reload. The key is compared ignoring case.
            String encodeKey = 3 + "#" + m + "#" + (AppSettings.isFontShadowOn() ? 1 : 0) + "#" + path;
            if (currentPath.isEmpty() || !currentPath.equalsIgnoreCase(encodeKey)) {
                if (!FileUtils.isFileFresh(path, 0L)) {
                    BookNavigator.openPath(StorageHelper.getSettings(), path);
                }
                typeface = loadTypeface(path);
                if (typeface != null && getTextViewer() != null) {
                    BookNavigator.openPathDirect(path);
                    // The key is stored only after a typeface loaded and a viewer exists, so a
                    // failed attempt is retried on the next call.
                    currentPath = encodeKey;
                    getTextViewer().updateWidthLimit();
                    getTextViewer().setTextView((TextView) findViewById(R.ResourceIds.txtPreview));
                    getTextViewer().applyTypeface(typeface, m);
                    getTextViewer().setFontShadow(AppSettings.isFontShadowOn());
                    getTextViewer().endUpdateRefresh();
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        // Only a null or empty path returns false. An unchanged key or a null typeface still
        // returns true.
        return result;
    }

    public void btnFileDown_CancelClick(View v) {
        AppSettings.cancelDownload(this);
    }

    public void btnFind_TextClick(View v) {
        // The option panel is closed before the find layer is shown.
        onViewOptionCloseClick(null);
        try {
            LinearLayout container = (LinearLayout) findViewById(R.ResourceIds.layerTextViewFind);
            if (container == null) {
                return;
            }
            Space navbarTop = (Space) container.findViewById(R.ResourceIds.spaceNaviBar_Top);
            // Both navigation-bar spacers are sized before the layer becomes visible, so it
            // appears already laid out.
            AppSettings.applyTopNaviSpace(this, navbarTop, false);

            Space navbarBottom = (Space) container.findViewById(R.ResourceIds.spaceNaviBar_Bottom);
            AppSettings.applyBottomNaviSpace(this, navbarBottom);
            showOverlayView(container, true);
        } catch (Exception ex) {
        }
    }

    public void btnFontScaleDecClick(View v) {
        adjustFontScale(-5);
    }

    public void btnFontScaleIncClick(View v) {
        adjustFontScale(5);
    }

    public void btnOptCharDecClick(View v) {
        try {
            // The "working" message is scheduled through the handler with a 2000 ms delay before
            // the relayout starts.
            AppSettings.showDelayedMessage(this, handler, R.string.msg_alarm_working, 2000L);
            // The new spacing goes through the viewer and is then read back from it, so the saved
            // value is the one the viewer holds.
            getTextViewer().setCharSpace(getTextViewer().getCharSpace() - 1);
            AppSettings.saveCharSpace(getTextViewer().getCharSpace());
            AppSettings.saveSettings(activity);
            refreshSettingsViews();
            AppSettings.commitOptionChanges();
        } catch (Exception ex) {
        }
    }

    public void btnOptCharIncClick(View v) {
        try {
            AppSettings.showDelayedMessage(this, handler, R.string.msg_alarm_working, 2000L);
            getTextViewer().setCharSpace(getTextViewer().getCharSpace() + 1);
            AppSettings.saveCharSpace(getTextViewer().getCharSpace());
            AppSettings.saveSettings(activity);
            refreshSettingsViews();
            AppSettings.commitOptionChanges();
        } catch (Exception ex) {
        }
    }

    public void btnOptColor_BlackClick(View v) {
        // Each preset resets the background before applying its text and back colour pair.
        resetBackground();
        applyColorScheme("#FFFFFFFF", "#FF000000");
    }

    public void btnOptColor_BlueClick(View v) {
        resetBackground();
        applyColorScheme("#FFFFFFFF", "#FF223355");
    }

    public void btnOptColor_BrownClick(View v) {
        resetBackground();
        applyColorScheme("#FFEFEFEF", "#FF100202");
    }

    public void btnOptColor_DarkClick(View v) {
        resetBackground();
        applyColorScheme("#FF707070", "#FF000000");
    }

    public void btnOptColor_GrayClick(View v) {
        resetBackground();
        applyColorScheme("#FFFFFFFF", "#FF303030");
    }

    public void btnOptColor_GreenClick(View v) {
        resetBackground();
        applyColorScheme("#FFEFEFEF", "#FF021002");
    }

    public void btnOptColor_PastelBrownClick(View v) {
        resetBackground();
        applyColorScheme("#FF000000", "#FFF3E3DC");
    }

    public void btnOptColor_PastelOliveClick(View v) {
        resetBackground();
        applyColorScheme("#FF000000", "#FFDCDCBA");
    }

    public void btnOptColor_PastelPaperClick(View v) {
        resetBackground();
        applyColorScheme("#FF000000", "#FFF8EDD1");
    }

    public void btnOptColor_PastelSangaClick(View v) {
        resetBackground();
        applyColorScheme("#FF000000", "#FFFFFDE9");
    }

    public void btnOptColor_SilverClick(View v) {
        resetBackground();
        applyColorScheme("#FF000000", "#FFCFCFCF");
    }

    public void btnOptColor_UserBackClick(View v) {
        new ColorPickerDialog(this, Color.parseColor(AppSettings.getUserBackColor()), new ColorPickerDialog.ColorPickerListener() {
            @Override
            public void onColorSelected(ColorPickerDialog dialog, int color) {
                ArgbColor tempColor = new ArgbColor();
                tempColor.setColor(color);
                String fromRGB = tempColor.toHex();
                // A picked background colour resets the background first, as the preset colour
                // buttons do.
                resetBackground();
                applyColorScheme("", fromRGB);
            }

            @Override
            public void onColorCancel(ColorPickerDialog dialog) {
            }
        }).show();
    }

    public void btnOptColor_UserBackImageClick(View v) {
        showImagePicker();
    }

    public void btnOptColor_UserTextClick(View v) {
        new ColorPickerDialog(this, Color.parseColor(AppSettings.getUserTextColor()), new ColorPickerDialog.ColorPickerListener() {
            @Override
            public void onColorSelected(ColorPickerDialog dialog, int color) {
                ArgbColor tempColor = new ArgbColor();
                tempColor.setColor(color);
                String fromRGB = tempColor.toHex();
                // Unlike the background picker, this one does not call resetBackground, so only
                // the text colour is changed.
                applyColorScheme(fromRGB, "");
            }

            @Override
            public void onColorCancel(ColorPickerDialog dialog) {
            }
        }).show();
    }

    public void btnOptColor_WhiteClick(View v) {
        resetBackground();
        applyColorScheme("#FF000000", "#FFFFFFFF");
    }

    public void btnOptFontSizeDecClick(View v) {
        adjustFontSize(-0.5f);
    }

    public void btnOptFontSizeDecMoreClick(View v) {
        adjustFontSize(-2);
    }

    public void btnOptFontSizeIncClick(View v) {
        adjustFontSize(0.5f);
    }

    public void btnOptFontSizeIncMoreClick(View v) {
        adjustFontSize(2);
    }

    public void btnOptLineDecClick(View v) {
        adjustLineSpace(-10);
    }

    public void btnOptLineDecMoreClick(View v) {
        adjustLineSpace(-30);
    }

    public void btnOptLineIncClick(View v) {
        adjustLineSpace(10);
    }

    public void btnOptLineIncMoreClick(View v) {
        adjustLineSpace(30);
    }

    public void btnOptMarginBottomDecClick(View v) {
        adjustMarginBottom(-5);
    }

    public void btnOptMarginBottomDecMoreClick(View v) {
        adjustMarginBottom(-50);
    }

    public void btnOptMarginBottomIncClick(View v) {
        adjustMarginBottom(5);
    }

    public void btnOptMarginBottomIncMoreClick(View v) {
        adjustMarginBottom(50);
    }

    public void btnOptMarginDecClick(View v) {
        adjustMarginWidth(-5);
    }

    public void btnOptMarginDecMoreClick(View v) {
        adjustMarginWidth(-50);
    }

    public void btnOptMarginIncClick(View v) {
        adjustMarginWidth(5);
    }

    public void btnOptMarginIncMoreClick(View v) {
        adjustMarginWidth(50);
    }

    public void btnOptMarginSplitDecClick(View v) {
        adjustMarginSplit(-5);
    }

    public void btnOptMarginSplitIncClick(View v) {
        adjustMarginSplit(5);
    }

    public void btnOptMarginTopDecClick(View v) {
        adjustMarginTop(-5);
    }

    public void btnOptMarginTopDecMoreClick(View v) {
        adjustMarginTop(-50);
    }

    public void btnOptMarginTopIncClick(View v) {
        adjustMarginTop(5);
    }

    public void btnOptMarginTopIncMoreClick(View v) {
        adjustMarginTop(50);
    }

    public void btnOptionClick(View v) {
        updateOptionFabs(true);
        viewHelper.onContainerChanged(null);
        // The current view state is closed and the option-activity flag cleared before the
        // settings screen is launched.
        closeWithCheck();
        AppSettings.setOptionActivityOpen(false);
        Intent intent = new Intent(ReaderActivity.this, actOption.class);
        try {
            // Only the launcher path delivers the result to onSettingsResult. The plain
            // startActivity fallback returns no result here.
            if (activityLauncher.isReady()) {
                activityLauncher.startForResult(
                        intent,
                        this::onSettingsResult
                );
            } else {
                startActivity(intent);
            }
        } catch (Exception ex) {
        }
    }

    public void btnTextEncodeClick(View v) {
        onNoActionClick(v);
        List<String> strArray;
        try {
            strArray = FileUtils.getStringArray2(this, R.array.arrEncodeType);
            if (strArray.size() > 0) {
                String strAuto = strArray.get(0);
                // The first ("auto") entry gets a suffix taken from the same array at the index of
                // bidiModeValue's code. That code must be a valid index into arrEncodeType.
                strAuto += " (" + strArray.get(getTextViewer().bidiModeValue.getCode()) + ")";
                strArray.set(0, strAuto);
            }
            String[] items = new String[strArray.size()];
            for (int i = 0; i < strArray.size(); i++) {
                items[i] = strArray.get(i);
            }
            // The checked item is the index equal to the current encode type's code, so the array
            // order must follow the TextEncoding codes.
            autoMode = getTextViewer().getEncodeType().getCode();
            AlertDialog.Builder builder = FileUtils.createDialogBuilder(activity);
            builder.setSingleChoiceItems(items, autoMode, (dialog, which) -> onEncodingSelected(dialog, which))
                    .setNegativeButton(FileUtils.getStringRes(this, R.string.btn_cancel), null);
            ThemeHelper.styleDialog(builder);
        } catch (Exception ex) {
        }
    }

    public void btnTextFindNextClick(View v) {
        try {
            boolean hasResults = findText(true);
            if (!hasResults) {
                return;
            }
            startSearch(true);
        } catch (Exception ex) {
        }
    }

    public void btnTextFindPrevClick(View v) {
        try {
            boolean hasResults = findText(false);
            if (!hasResults) {
                return;
            }
            startSearch(false);
        } catch (Exception ex) {
        }
    }

    public void btnTextFindResetClick(View v) {
        try {
            // Any running search is stopped before the results and highlight are cleared.
            stopSearch();
            // -1 here, not the initial 0, marks a cleared search.
            findIndex = -1;
            filePath = "";
            FileUtils.setTextIfChanged(findViewById(R.ResourceIds.edFindText), "");
            getTextViewer().clearBlockInfo();
            getViewController().setAccelString("");
            getViewController().clearResults();
            getViewController().invalidateView();
        } catch (Exception ex) {
        }
    }

    public void btnTextFindStopClick(View v) {
        try {
            stopSearch();
            getViewController().invalidateView();
        } catch (Exception ex) {
        }
    }

    public void btnTextViewOptionClick(View v) {
        handleBackKey(false);
        sendHandlerMessage(0x9c9);
    }

    public void btnTextViewViewOptionClick(View v) {
        initSystemUi();
    }

    public void btnTextView_FontSelectClick(View v) {
        showFontPicker();
    }

    public void btnTextView_Side_AutoScrollClick(View v) {
        // Active speech is signalled first, so auto-scroll and TTS are not both driving the page.
        if (actionHandler.isActive()) {
            sendHandlerMessage(99993);
        }
        getTextViewer().clearBlockInfo();
        // This toggles auto-scroll. The menu bar is hidden only when scrolling starts.
        if (getTextViewer().isAutoScrolling()) {
            getTextViewer().stopAutoScroll();
        } else {
            hideMenuBar();
            getTextViewer().startAutoScroll();
        }
    }

    public void btnTextView_Side_AutoScroll_OptionClick(View v) {
        try {
            AutoScrollDialog dialog = new AutoScrollDialog(this,
                    R.string.option_auto_scroll, true, new AutoScrollDialog.AutoScrollListener() {
                @Override
                public boolean onValueAdjusted(AutoScrollDialog d, TextView view, int value) {
                    if (view != null) {
                        // value is a delta in milliseconds added to the saved time.
                        int next = AppSettings.getAutoScrollMillis() + value;
                        getTextViewer().setAutoScrollTime(next);
                        // The time is read back from the viewer, so what gets saved is whatever
                        // the viewer accepted rather than the raw sum.
                        AppSettings.saveAutoScrollTime(getTextViewer().getAutoScrollTime());
                        AppSettings.saveSettings(activity);
                        // Shown in whole seconds by integer division, e.g. 4500 ms shows as "4".
                        FileUtils.setTextIfChanged(view, AppSettings.getAutoScrollMillis() / 1000 + " " + FileUtils.getStringRes(activity, R.string.time_sec));
                    }
                    return false;
                }

                @Override
                public boolean onTypeSelected(AutoScrollDialog d, TextView view, int which) {
                    // A negative index leaves the type unchanged, but the current type is still
                    // saved and the label refreshed.
                    if (which >= 0) {
                        try {
                            MoveUnit type = MoveUnit.fromCode(which);
                            getTextViewer().setAutoScrollType(type);
                        } catch (Exception ex) {
                        }
                    }
                    AppSettings.saveAutoScrollType(getTextViewer().getAutoScrollType());
                    AppSettings.saveSettings(activity);
                    FileUtils.setTextFromArray(activity, view, R.array.arrAutoScrollType, AppSettings.getAutoScrollTypeSetting().getCode());
                    return false;
                }

                @Override
                public void onClosed(AutoScrollDialog d) {
                }
            }
            );
            dialog.show();
        } catch (Exception ex) {
        }
    }

    public void btnTextView_Side_TTSClick(View v) {
        restartPlayback(AppSettings.isTtsEnabled());
    }

    public void btnTextView_Side_TTS_OptionClick(View v) {
        try {
            TtsOptionDialog dialog = new TtsOptionDialog(this, AppSettings.isStopOnCall(), new TtsOptionDialog.TtsListener() {
                @Override
                public boolean onStopCallChanged(TtsOptionDialog dialog, boolean isChecked) {
                    try {
                        AppSettings.setStopOnCall(isChecked);
                        AppSettings.saveSettings(activity);
                    } catch (Exception ex) {
                    }
                    return false;
                }

                @Override
                public boolean onTimer(TtsOptionDialog dialog, Button btnTimer, boolean enabled) {
                    try {
                        if (!enabled) {
                            // Turning the timer off branches on ttsTimestamp: zero calls
                            // refreshTimers, non-zero calls resetSleepTimer.
                            if (actionHandler.ttsTimestamp == 0) {
                                refreshTimers();
                            } else {
                                resetSleepTimer();
                            }
                        }
                        // The button label follows ttsTimestamp after the branch above: zero shows
                        // "start", anything else shows "stop".
                        if (actionHandler.ttsTimestamp == 0) {
                            FileUtils.setTextRes(btnTimer, R.string.start);
                        } else {
                            FileUtils.setTextRes(btnTimer, R.string.stop);
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }

                @Override
                public boolean onSpeedChanged(TtsOptionDialog dialog, TextView txtSpeed, int delta) {
                    if (txtSpeed != null) {
                        try {
                            // Speed and pitch are stored as the previous value plus the delta. The
                            // engine then receives the saved value, not the delta.
                            AppSettings.setTtsSpeed(AppSettings.getTtsSpeed() + delta);
                            AppSettings.saveSettings(activity);
                            actionHandler.setRate(AppSettings.getTtsSpeed());
                            int speedValue = AppSettings.getTtsSpeed();
                            txtSpeed.setText(FileUtils.getStringRes(activity, R.string.option_tts_speed) + "(" + speedValue + ")");
                        } catch (Exception ex) {
                        }
                    }
                    return false;
                }

                @Override
                public boolean onAutoStopChanged(TtsOptionDialog dialog, TextView view, int which) {
                    try {
                        // A negative index only refreshes the label from the saved setting.
                        if (which >= 0) {
                            AppSettings.setTtsAutoStop(SleepTimer.fromCode(which));
                            AppSettings.saveSettings(activity);
                        }
                        FileUtils.setTextFromArray(activity, view, R.array.arrTTS_AutoStop, AppSettings.getTtsAutoStopSetting().getCode());
                    } catch (Exception ex) {
                    }
                    return false;
                }

                @Override
                public boolean onDelayChanged(TtsOptionDialog dialog, TextView view, int which) {
                    try {
                        if (which >= 0) {
                            // The length is read back from SpeechSynthesizer before saving, so the
                            // stored value matches what the synthesizer kept.
                            SpeechSynthesizer.setMaxLength(which);
                            AppSettings.setTtsMaxLength(SpeechSynthesizer.getMaxLength());
                            AppSettings.saveSettings(activity);
                        }
                        updateDelayTimeText(view);
                        // Only this handler returns true, and only when no exception occurred.
                        return true;
                    } catch (Exception ex) {
                        return false;
                    }
                }

                @Override
                public boolean onPitchChanged(TtsOptionDialog dialog, TextView txtPitch, int delta) {
                    if (txtPitch != null) {
                        try {
                            AppSettings.setTtsPitch(AppSettings.getTtsPitch() + delta);
                            AppSettings.saveSettings(activity);
                            actionHandler.setPitch(AppSettings.getTtsPitch());
                            int pitchValue = AppSettings.getTtsPitch();
                            txtPitch.setText(FileUtils.getStringRes(activity, R.string.option_tts_pitch) + "(" + pitchValue + ")");
                        } catch (Exception ex) {
                        }
                    }
                    return false;
                }

                @Override
                public void onCancel(TtsOptionDialog dialog) {
                }
            }
            );
            dialog.show();
        } catch (Exception ex) {
        }
    }

    public void btnTextView_Side_TTS_PauseClick(View v) {
        updateTtsState();
    }

    public void scrollHalfPage(boolean isCw) {
        try {
            int nMove = 0;
            int pageLine = getTextViewer().getPageLine();
            // Integer division: a 25-line page moves 12 rows, negated when isCw is false.
            nMove = pageLine / 2;
            if (!isCw) {
                nMove = -nMove;
            }
            // The speech position is reset before the row moves.
            actionHandler.ttsPosition = -1;
            actionHandler.speakPage(this, -1);
            getTextViewer().setRow(getTextViewer().getRow() + nMove);
        } catch (Exception ex) {
        }
    }

    public void updateEncodingText() {
        try {
            TextView btnTextEncode = (TextView) findViewById(R.ResourceIds.btnTextEncode);
            if (btnTextEncode == null) {
                return;
            }
            String encodingName = getEncodingName(true);
            // An empty encoding name falls back to the generic encoding label.
            btnTextEncode.setText(encodingName.isEmpty()
                    ? FileUtils.getStringRes(this, R.string.encoding) : encodingName);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The storage manager consumes its own request codes. Only results it does not handle
            // reach the superclass.
            if (StorageHelper.getManager().handleResult(this, requestCode, resultCode, data)) {
                return;
            }
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
        }
    }
}
