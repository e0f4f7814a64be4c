package app.reader;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.alvario.easyview.dialog.FileSelectDialog;
import com.alvario.easyview.ezview.BackgroundFit;
import com.alvario.easyview.ezview.ContentType;
import com.alvario.easyview.ezview.FindListController;
import com.alvario.easyview.ezview.PageMoveDialog;
import com.alvario.easyview.ezview.ReaderView;
import com.alvario.easyview.ezview.ScreenCorner;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.ViewAction;
import com.alvario.easyview.image.R;
import com.alvario.easyview.other.PenRemoteListener;
import com.alvario.easyview.other.PenRemoteManager;

import activity.BaseActivity;

import app.util.ActivityLauncher;
import app.util.CatalogEntry;
import app.util.Debouncer;
import app.util.FileExtensions;
import app.util.FileType;
import app.util.FileUtils;
import app.util.BookNavigator;

import app.action.ActionHandler;
import encoding.TextEncoding;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import app.settings.AppSettings;
import app.settings.BannerAdManager;
import app.settings.LaunchAction;

public class ReaderActivity extends BaseActivity {
    private static boolean ready;

    private Handler      handler = null;
    private TEzViewText reader = null;
    private ActionHandler  fileLoader = null;

    private LinearLayout menuLayout;

    private LinearLayout bottomLayer = null;

    private final BaseActivity        activity           = this;
    private final ContentType         viewType            = ContentType.TEXT;
    private final List<View>          viewList           = new ArrayList<>();
    private final SpeechController    actionHandler      = new SpeechController(this);
    private final BannerAdManager viewHelper         = new BannerAdManager(this);
    private final ActivityLauncher activityLauncher = new ActivityLauncher(this);
    private final FindListController menuHandler       = new FindListController(this);

    public int findIndex = 0;

    private PowerManager.WakeLock wakeLock = null;
    private CoordinatorLayout  coordinatorLayout = null;
    private boolean            loading           = false;
    private String             textColor         = "#FF000000";
    private long               lastBackPressTime = 0L;
    private String             currentFileName   = "";
    private Typeface           typeface          = null;
    private LaunchAction exitAction         = LaunchAction.VIEW_EXIT;
    private int                encodingType      = TextEncoding.ttAuto.getValue();
    private int                selectedIndex     = -1;
    private String             currentEncoding   = "";
    private int                lastRow           = 0;
    private String             filePath          = "";
    private boolean            paused            = false;
    private int                lastPageIndex     = -1;
    private boolean            searchForward     = true;
    private Thread             loaderThread      = null;

    private PenRemoteManager colorPicker = null;
    private PenRemoteListener penRemoteListener = null;
    private Timer timer = null;


    /**
     * 3e3 is a double literal, so it is cast to get the int 3000.
     */
    private final Debouncer    cache = new Debouncer((int) 3e3);
    /**
     * Looks the viewer up lazily and caches it. A failed lookup or a failed cast leaves the field
     * null, so the next call tries again instead of keeping a bad result.
     */
    private TEzViewText getTextViewer() {
        if (this.reader == null) {
            try {
                this.reader = (TEzViewText) this.findViewById(R.id.EzViewText);
            } catch (Exception e) {
                this.reader = null;
            }
        }
        return this.reader;
    }

    /**
     * Returns at once when there is no viewer. Each view is optional, but any exception ends the
     * remaining updates silently.
     */
    private void refreshSettingsViews() {
        if (getTextViewer() == null) return;
        try {
            TextView tv = (TextView) this.findViewById(R.id.txtMarginSplitInfo);
            if (tv != null) tv.setText(String.valueOf(getTextViewer().getMarginSplit()));

            tv = (TextView) this.findViewById(R.id.txtFontSize);
            if (tv != null) {
                float val = getTextViewer().getFontSize();
                String text = String.valueOf(val);
                // Drops a trailing ".0" and puts "+" in front of positive sizes. For example 2.0
                // shows "+2", -3.0 shows "-3" and 0.0 shows "0", with no sign because zero is not
                // greater than 0.
                int dotIdx = text.indexOf(".0");
                if (dotIdx > 0) text = text.substring(0, dotIdx);
                tv.setText((val > 0) ? "+" + text : text);
            }

            tv = (TextView) this.findViewById(R.id.txtLineSpace);
            if (tv != null) tv.setText(getTextViewer().getLineSpace() + "%");

            tv = (TextView) this.findViewById(R.id.txtCharSpace);
            if (tv != null) tv.setText(String.valueOf(getTextViewer().getCharSpace()));

            tv = this.findViewById(R.id.txtMargin);
            if (tv != null) tv.setText(String.valueOf(getTextViewer().getMarginWidth()));

            tv = this.findViewById(R.id.txtMarginTop);
            if (tv != null) tv.setText(String.valueOf(getTextViewer().getMarginTop()));

            tv = this.findViewById(R.id.txtMarginBottom);
            if (tv != null) tv.setText(String.valueOf(getTextViewer().getMarginBottom()));

            tv = this.findViewById(R.id.txtFontScale);
            if (tv != null) tv.setText(getTextViewer().getFontScale() + "%");

            RadioButton rb;
            // Font types 0 to 3 each check their own radio button, and 3 is the user font,
            // matching the setUserFont call in applyViewerSettings. Any other value leaves the
            // radio group as it was.
            switch (AppSettings.getFontType()) {
                case 0:
                    rb = (RadioButton) this.findViewById(R.id.rgFont_SanSerif);
                    break;

                case 1:
                    rb = (RadioButton) this.findViewById(R.id.rgFont_NaMyungjo);
                    break;

                case 2:
                    rb = (RadioButton) this.findViewById(R.id.rgFont_NaSquare);
                    break;

                case 3:
                    rb = (RadioButton) this.findViewById(R.id.rgFont_User);
                    break;

                default:
                    rb = null;
                    break;
            }

            if (rb != null) rb.setChecked(true);

            CheckedTextView ch = this.findViewById(R.id.chkImgUse);
            if (ch != null) ch.setChecked(AppSettings.getImgUse());

            ch = this.findViewById(R.id.chkLinkUse);
            if (ch != null) ch.setChecked(AppSettings.getLinkUse());

            ch = this.findViewById(R.id.chkUnicodeDecimal);
            if (ch != null) ch.setChecked(AppSettings.getUnicodeDecimal());

            // Page info is refreshed last, after every settings label has been updated.
            this.updatePageInfo(true);
        } catch (Exception ignored) {
        }
    }

    private void toggleUnicodeDecimal(CheckedTextView ch, View anchor) {
        try {
            ch.setChecked(!ch.isChecked());
            AppSettings.setUnicodeDecimal(ch.isChecked());
            AppSettings.save(this.activity);

            // The path is read before close() so the same file can be opened again with the new
            // flag.
            String path = getTextViewer().getFileName();
            // Only a file name that parses as a CatalogEntry is closed and reloaded. Otherwise the
            // setting is saved but the open text keeps the old value.
            if (CatalogEntry.parse(path) != null) {
                getTextViewer().close();
                getTextViewer().setUnicodeDecimal_Value(AppSettings.getUnicodeDecimal());
                getTextViewer().loadPathSafely(path);
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleRubyUse(CheckedTextView ch, View anchor) {
        try {
            ch.setChecked(!ch.isChecked());
            AppSettings.setRubyUse(ch.isChecked());
            AppSettings.save(this.activity);
            // These three BookNavigator flags are taken from the ruby, image and link settings
            // each time ruby is toggled, whether or not the viewer changes.
            BookNavigator.setTwoPage(AppSettings.getRubyUse());
            BookNavigator.markDirty(AppSettings.getImgUse());
            BookNavigator.setClosed(AppSettings.getLinkUse());

            // Reloads only when the viewer's state really differs from the stored setting. Even
            // then it skips EPUB files, names that do not parse, and viewers with autoWrap set.
            if (getTextViewer().isRubyEnabled() != AppSettings.getRubyUse()) {
                getTextViewer().setRubyUse(AppSettings.getRubyUse());

                CatalogEntry ci = CatalogEntry.parse(getTextViewer().getFileName());
                FileType ct = (ci == null) ? null : FileExtensions.getFileTypeByPriority(ci.getFormattedValues());
                if (ci != null && ct != FileType.EPUB) {
                    if (!getTextViewer().autoWrap)
                        getTextViewer().loadPathSafely(getTextViewer().getFileName());
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleIndent(CheckedTextView ch, View anchor) {
        try {
            ch.setChecked(!ch.isChecked());
            getTextViewer().setIndent(ch.isChecked());
            // The value saved is read back from the viewer, so what is persisted is what the
            // viewer accepted. The same pattern holds in the trim and split-line toggles.
            AppSettings.setIndent(getTextViewer().getIndent());
            AppSettings.save(this.activity);
        } catch (Exception ignored) {
        }
    }

    private void toggleTrimLeft(CheckedTextView ch, View anchor) {
        try {
            ch.setChecked(!ch.isChecked());
            getTextViewer().setTrimLeft(ch.isChecked());
            AppSettings.setTrimLeft(getTextViewer().getTrimLeft());
            AppSettings.save(this.activity);
        } catch (Exception ignored) {
        }
    }

    private void toggleTrimRight(CheckedTextView ch, View anchor) {
        try {
            ch.setChecked(!ch.isChecked());
            getTextViewer().setTrimRight(ch.isChecked());
            AppSettings.setTrimRight(getTextViewer().getTrimRight());
            AppSettings.save(this.activity);
        } catch (Exception ignored) {
        }
    }

    private void toggleSplitLine(CheckedTextView ch, View anchor) {
        try {
            ch.setChecked(!ch.isChecked());
            getTextViewer().setSplitLine(ch.isChecked());
            AppSettings.setSplitLine(getTextViewer().getSplitLine());
            AppSettings.save(this.activity);
        } catch (Exception ignored) {
        }
    }

    private void showFontPicker() {
        try {
            new FileSelectDialog(this, FileSelectDialog.SelectType.ffFont, new FileSelectDialog.FileSelectListener() {
                @Override
                public boolean onAlphaChanged(FileSelectDialog dialog, int alpha) {
                    return false;
                }

                @Override
                public boolean onBlackWhiteToggled(FileSelectDialog dialog, boolean isBlackWhite) {
                    return false;
                }

                @Override
                public boolean onScaleModeChanged(FileSelectDialog dialog, BackgroundFit scaleMode) {
                    return false;
                }
                @Override
                public boolean onBackgroundChanged(FileSelectDialog dialog, int color, boolean isBlackWhite) {
                    return false;
                }

                @Override
                public void onCancelled(FileSelectDialog dialog){

                }

                @Override
                public boolean onNoUse(FileSelectDialog dialog){

                    return false;
                }
                // This is the only callback in the font picker that acts. Every callback returns
                // false.
                @Override
                public boolean onFileChosen(FileSelectDialog dialog, String path) {
                    try {
                        CatalogEntry ci = CatalogEntry.parse(path);
                        if (ci == null) return false;
                        // The name of the parsed entry is passed on, not the raw dialog path. A
                        // path that does not parse is ignored.
                        setUserFont(ci.getName());
                    } catch (Exception ignored) {
                    }
                    return false;
                }

                @Override
                public boolean onConfirmed(FileSelectDialog dialog, String path) {
                    return false;
                }
            }).show();
        } catch (Exception ignored) {
        }
    }

    private boolean onIndentSizeSelected(TextView view, MenuItem item) {
        try {
            // The menu item id is used as the index into arrIndentSize. If that entry is missing
            // or is not an integer, the current indent size is kept.
            int itemId = item.getItemId();
            int indent = AppSettings.getIndentSize();
            try {
                indent = Integer.parseInt(FileUtils.getStringArrayItem(this.activity, R.array.arrIndentSize, itemId));
            } catch (Exception ignored) {
            }
            AppSettings.setIndentSize(indent);
            AppSettings.save(this.activity);
            view.setText(String.valueOf(AppSettings.getIndentSize()));
            getTextViewer().setIndentSize(AppSettings.getIndentSize());
        } catch (Exception ignored) {
        }
        // Returns true even when applying the size failed.
        return true;
    }



    private void showIndentSizeMenu(TextView edit, View anchor) {
        FileUtils.showPopupMenu(anchor, FileUtils.getStringArray(this.activity, R.array.arrIndentSize), item -> this.onIndentSizeSelected(edit, item));
    }



    private void saveFontSize() {
        try {
            AppSettings.setFontSize(getTextViewer().getFontSize());
            AppSettings.save(this.activity);
            this.refreshSettingsViews();
        } catch (Exception ignored) {
        }
    }

    private void initBanner() {
        try {
            this.menuLayout = (LinearLayout) this.findViewById(R.id.layoutBannerMain_Option);

            // Banner setup runs once on a one-shot timer after 100 ms and is posted to the UI
            // thread. The suppression flag is set before the container is registered and
            // initialised.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        ReaderActivity.this.activity.runOnUiThread(() -> {
                            try {
                                ReaderActivity.this.viewHelper.setSuppressed(AppSettings.isAdSuppressed());
                                ReaderActivity.this.viewHelper.registerContainer(ReaderActivity.this.menuLayout);
                                ReaderActivity.this.viewHelper.initialize(ReaderActivity.this.activity);
                            } catch (Exception ignored) {
                            }

                        });
                    } catch (Exception ignored) {
                    }
                }
            };

            (new Timer()).schedule(task, 100L);
        } catch (Exception ignored) {
        }
    }

    private void showImagePicker() {
        try {
            new FileSelectDialog(this, FileSelectDialog.SelectType.ffImage, new FileSelectDialog.FileSelectListener() {
                @Override
                public boolean onAlphaChanged(FileSelectDialog dialog, int alpha) {
                    try {
                        AppSettings.setBackImageAlpha(alpha);
                        AppSettings.save(ReaderActivity.this.activity);
                        getTextViewer().setBackImageAlpha(alpha);
                    } catch (Exception ignored) {
                    }


                    return false;

                }

                @Override
                public boolean onBlackWhiteToggled(FileSelectDialog dialog, boolean isBlackWhite) {
                    try {
                        AppSettings.setBackImageBW(isBlackWhite);
                        AppSettings.save(ReaderActivity.this.activity);
                        getTextViewer().setBackImageBW(isBlackWhite);
                        // The image is reloaded after the black-and-white flag changes. An alpha
                        // change only sets the value on the viewer.
                        getTextViewer().loadBackImage();
                    } catch (Exception ignored) {
                    }

                    return false;
                }

                @Override
                public boolean onScaleModeChanged(FileSelectDialog dialog, BackgroundFit scaleMode) {
                    try {
                        AppSettings.setBackImageMode(scaleMode);
                        AppSettings.save(ReaderActivity.this.activity);
                        // The chosen mode is saved as picked, but the viewer is forced to STRETCH
                        // while a resource background (res > 0) is set. applyViewerSettings keeps
                        // the same rule.
                        BackgroundFit smode = scaleMode;
                        if (getTextViewer().getBackImageRes() > 0)
                            smode = BackgroundFit.STRETCH;

                        getTextViewer().setBackImageMode(smode);
                    } catch (Exception ignored) {
                    }

                    return false;
                }
                @Override
                public boolean onBackgroundChanged(FileSelectDialog dialog, int color, boolean isBlackWhite) {
                    try {
                        applyBackgroundTheme(color, isBlackWhite);
                    } catch (Exception ignored) {
                    }

                    return false;
                }

                @Override
                public void onCancelled(FileSelectDialog dialog) {
                }

                @Override
                public boolean onNoUse(FileSelectDialog dialog) {
                    try {
                        resetBackground();
                    } catch (Exception ignored) {
                    }


                    return false;
                }

                @Override
                public boolean onFileChosen(FileSelectDialog dialog, String path) {
                    try {
                        CatalogEntry ci = CatalogEntry.parse(path);
                        if (ci == null) return false;
                        String fileName = ci.getName();
                        applyBackImageFile(fileName);
                    } catch (Exception ignored) {
                    }

                    return false;
                }

                @Override
                public boolean onConfirmed(FileSelectDialog dialog, String path) {

                    return false;
                }
            }).show();
        } catch (Exception e) {
        }
    }



    private void updateQuickMenu() {
        try {
            CheckedTextView ch = (CheckedTextView) this.bottomLayer.findViewById(R.id.chkBrightUse_Text_Quick);
            if (ch != null) ch.setChecked(AppSettings.getBrightUse());

            SeekBar seekBar = (SeekBar) this.bottomLayer.findViewById(R.id.seekScreenBright_Text_Quick);
            if (seekBar != null) {
                // The brightness bar is fixed at 0 to 100. ProgressBar clamps any stored value
                // outside that range. If bottomLayer is null, the whole update is skipped.
                seekBar.setMax(100);
                seekBar.setProgress(AppSettings.getScreenBright(this));
            }

        } catch (Exception ignored) {
        }
    }

    private void saveLineSpace() {
        try {
            AppSettings.setLineSpace(getTextViewer().getLineSpace());
            AppSettings.save(this.activity);
            this.refreshSettingsViews();
        } catch (Exception ignored) {
        }
    }

    // The first call initialises the settings, later calls only reload them.
    private void toggleViewerState() {
        try {
            if (loading) {
                AppSettings.reloadSettings(this);
                AppSettings.applySettings(this);
            } else {
                loading = true;
                AppSettings.initialize(this);

                // The settings are loaded only when initialize() has not already loaded them.
                if (!AppSettings.isLoaded())
                    AppSettings.loadSettings(this);

                AppSettings.applySettings(this);
            }

        } catch (Exception ignored) {
        }
    }

    private void showSelectionMenu() {
        try {
            // With speech disabled, any running speech is stopped and no menu is shown. A null
            // fileLoader is a silent no-op.
            if (!AppSettings.isSpeechEnabled()) {
                this.stopSpeech();
                return;
            }

            if (fileLoader == null) return;
            // The current viewer is attached before the menu opens, so the menu acts on the text
            // shown now.
            fileLoader.attachView(getTextViewer());
            fileLoader.showMenu(this);
        } catch (Exception ignored) {
        }
    }

    private void showSelectionPanel() {
        try {
            if (!AppSettings.isSpeechEnabled()) {
                this.stopSpeech();
                return;
            }

            if (fileLoader == null) return;
            fileLoader.showPanel(this, getTextViewer());
        } catch (Exception ignored) {
        }
    }

    private void postRefresh() {
        try {
            // finishFind must run on the UI thread. If posting it throws, the search is stopped
            // instead.
            this.activity.runOnUiThread(this::finishFind);
        } catch (Exception e) {
            this.stopSearch();
        }
    }
    private void closeDialogs() {
        try {
            this.viewHelper.refreshAds(this);
            this.viewHelper.onContainerChanged(null);
            FileUtils.setVisible(this.findViewById(R.id.layerDialog_FileSelect), false);
            FileUtils.setVisible(this.findViewById(R.id.layerDialog), false);
        } catch (Exception ignored) {
        }
    }

    private void hideMenuBar() {
        try {
            this.updateListButtons();
            this.bindQuickControls();
            // The list buttons and quick controls are refreshed before the bottom layer is hidden.
            this.closeWithCheck();

            FileUtils.hideView(this.bottomLayer);
            this.showOverlayView(this.bottomLayer, false);

        } catch (Exception ignored) {
        }
    }



    /**
     * There is no try block here, so a failure in any step reaches the caller. prepareOptions
     * comes first and refreshSettingsViews last, so the labels show the values just applied.
     */
    private void initSettings() {
        AppSettings.prepareOptions(this);
        this.applyColorTheme();
        initTextOptions();
        initOptionButtons();
        this.initFontButtons();
        this.onDestroyHook();
        this.initCheckBoxes();
        this.updateOptionFabs(true);
        this.refreshSettingsViews();
    }

    private void setMenuVisible(boolean show) {
        try {
            LinearLayout menuLayout = this.getViewMenuLayout();
            if (menuLayout == null) return;
            PageMoveDialog.resetPageMove(this, menuLayout);

            // A bad menu bar colour string makes Color.parseColor throw. The inner try keeps that
            // from skipping the show/hide step below.
            try {
                LinearLayout layout = menuLayout.findViewById(R.id.layoutMenuBar_Main);
                if (layout != null)
                    layout.setBackgroundColor(Color.parseColor(AppSettings.getMenuBarColor()));
            } catch (Exception e) {
            }

            // The viewer's skip flag follows the menu visibility.
            if (getTextViewer() != null) getTextViewer().setSkip(show);
            if (show) {
                this.updateFileInfo();
                this.updateEncodingText();
                this.updateListButtons();
                FileUtils.showView(menuLayout);
            } else
                FileUtils.hideView(menuLayout);


            // The navigation bar spacers are applied whether the menu is being shown or hidden.
            AppSettings.applyNavBarTopSpace(this, (Space) menuLayout.findViewById(R.id.spaceNaviBar_Top), true);
            AppSettings.applyNavBarBottomSpace(this, (Space) menuLayout.findViewById(R.id.spaceNaviBar_Bottom));

        } catch (Exception ignored) {
        }
    }

    // Wires the viewer callbacks and applies the stored text options to it.
    private void applyViewerSettings() {
        try {
            this.getViewController().setViewText(this.getTextViewer());
            this.getViewController().attach(this);

            getTextViewer().setRootHandler(this.handler);
            getTextViewer().setRootActivity(this);
            getTextViewer().setTextView((TextView) this.findViewById(R.id.txtPreview));

            BookNavigator.setScanned(AppSettings.getScanned());

            getTextViewer().setOnTouchUpdate(this::saveReadingState);
            getTextViewer().setOnFontLoad(new TEzViewText.FontLoadListener() {
                @Override
                public void onFileChanged(String path) {
                    ReaderActivity.this.handleFontLoad(path);
                }

                @Override
                public void onClose() {
                    ReaderActivity.this.applyFontSettings();
                }
            });

            this.textColor = AppSettings.getTextColor();
            getTextViewer().setOnColorChange(backColor -> this.applyLayoutBackground(backColor));
            getTextViewer().setOnFileOpen(new ReaderView.FileOpenListener() {
                @Override
                public void onFileOpened(String path) {
                    AppSettings.setLastFile(ReaderActivity.this.activity, path);
                    AppSettings.lastFilePath = path;

                    if (ReaderActivity.this.actionHandler != null)
                        ReaderActivity.this.actionHandler.prepareFile(ReaderActivity.this.activity, path);

                    ReaderActivity.this.updateFileInfo();
                }

                @Override
                public void onFileClosed(String path) {
                    AppSettings.setLastFile(ReaderActivity.this.activity, path);
                    // A closed file is still recorded as the last file, and the find results are
                    // cleared.
                    ReaderActivity.this.sendHandlerMessage(99993);
                    ReaderActivity.this.getViewController().clearResults();
                }
            });
            getTextViewer().setOnTouchUser(new ReaderView.TouchListener() {
                @Override
                public boolean onTouchDown(MotionEvent e, ViewAction defaultAction) {
                    return handleMenuAction(defaultAction);
                }

                @Override
                public boolean onTouchUp(MotionEvent e, ViewAction defaultAction) {
                    // Touch-up is never consumed here.
                    return false;
                }

                @Override
                public boolean onZoneTouch(ScreenCorner zone) {
                    try {
                        // NONE is reported as not handled. Any other zone looks up the action
                        // configured for this viewer type and zone.
                        if (zone == ScreenCorner.NONE) return false;
                        ViewAction action = ViewAction.fromCode(AppSettings.getTouchAction(getTextViewer().getViewType(), zone));
                        return handleMenuAction(action);
                    } catch (Exception e) {
                        return false;
                    }
                }

                @Override
                public boolean onPageTouch(ViewAction zone) {

                    return handleMenuAction(zone);
                }
            });

            // layoutReady is cleared before the many setters below run. endUpdateRefresh in the
            // finally block runs even when a setter throws.
            getTextViewer().layoutReady = false;

            getTextViewer().updateWidthLimit();
            getTextViewer().setRootHandler(this.handler);
            getTextViewer().setTextView((TextView) this.findViewById(R.id.txtPreview));
            getTextViewer().setLineSpace(AppSettings.getLineSpace());
            getTextViewer().setCharSpace(AppSettings.getCharSpace());
            getTextViewer().setMarginWidth(AppSettings.getMarginWidth());
            getTextViewer().setMarginTop(AppSettings.getMarginTop());
            getTextViewer().setMarginBottom(AppSettings.getMarginBottom());
            getTextViewer().setMarginSplit(AppSettings.getMarginSplit());
            getTextViewer().setFontSize(AppSettings.getFontSize());
            getTextViewer().setFontScale(AppSettings.getFontScale());
            // The user font is loaded only for font type 3. The path comes from the settings, not
            // from a picker.
            if (AppSettings.getFontType() == 3)
                this.setUserFont(AppSettings.getUserFontPath());

            this.applyColorScheme(AppSettings.getBackColor(), AppSettings.getTextColor());

            getTextViewer().setFontShadow(AppSettings.getFontShadow());
            getTextViewer().setScrollSmooth(AppSettings.getScrollSmooth());
            getTextViewer().setPagePrevLine(AppSettings.getPagePrevLine());
            getTextViewer().setTrimLeft(AppSettings.getTrimLeft());
            getTextViewer().setTrimRight(AppSettings.getTrimRight());
            getTextViewer().setWordWrapType(AppSettings.getWordWrapType());
            getTextViewer().setIndent(AppSettings.getIndent());
            getTextViewer().setIndentSize(AppSettings.getIndentSize());
            getTextViewer().setBidiMode(AppSettings.getBidiMode());
            getTextViewer().setSplitMode(AppSettings.getSplitMode());
            getTextViewer().setSplitLine(AppSettings.getSplitLine());
            getTextViewer().setVerticalMode(AppSettings.getVerticalMode());
            getTextViewer().setChangeHanja(AppSettings.getChangeHanja());
            getTextViewer().setChangeJapan(AppSettings.getChangeJapan());
            getTextViewer().setTextArrangeType(AppSettings.getTextArrangeType());
            getTextViewer().setRubyType(AppSettings.getRubyType());
            getTextViewer().setRubyUse(AppSettings.getRubyUse());
            getTextViewer().setImgUse(AppSettings.getImgUse());
            getTextViewer().setUnicodeDecimal_Value(AppSettings.getUnicodeDecimal());
            getTextViewer().setAutoScrollType(AppSettings.getAutoScrollType());
            getTextViewer().setAutoScrollTime(AppSettings.getAutoScrollTime());

            getTextViewer().setBackImageAlpha(AppSettings.getBackImageAlpha());
            BackgroundFit bmode = AppSettings.getBackImageMode();

            // A resource background (res > 0) always uses STRETCH, whatever mode is stored.
            if (AppSettings.getBackImageRes() > 0)
                bmode = BackgroundFit.STRETCH;

            getTextViewer().setBackImageMode(bmode);
            getTextViewer().setBackImageBW(AppSettings.getBackImageBW());
            getTextViewer().setBackImageRes(AppSettings.getBackImageRes());
            getTextViewer().setBackImageFile(AppSettings.getBackImageFile());
            // loadBackImage runs only after alpha, mode, black-and-white, resource and file are
            // all set. Its failures are caught here so applyFontSettings still runs.
            try {
                getTextViewer().loadBackImage();
                applyColors();
            } catch (Exception e) {
            }
            this.applyFontSettings();

        } finally {
            getTextViewer().endUpdateRefresh();
        }
    }

    /**
     * Returns null if the lookup fails, and the callers check for that before use.
     */
    private LinearLayout getViewMenuLayout() {
        try {
            return this.findViewById(R.id.layerViewMenu);
        } catch (Exception e) {
            return null;
        }
    }



}
