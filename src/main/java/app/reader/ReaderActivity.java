/*
 * Shows a text document in a TEzViewText view and turns taps, keys, pen-remote swipes, media
 * buttons, intents and broadcasts into integer command codes posted to a main-looper Handler,
 * whose callback handleViewCommand runs them and passes unfinished codes on to handleAppCommand.
 * Reading options live in the static AppSettings store: applyViewerSettings pushes them into the
 * viewer at start, and option controls such as toggleIndent change the viewer first and then store
 * the value read back from it. Open overlay panels are kept in viewList, where showOverlayView
 * pushes and flushPendingViews pops, both toggling the viewer's skip flag. Text search scans the
 * file buffer on a worker thread until the volatile paused flag is set, while the inner
 * SpeechController reads aloud part by part through a loop of handler messages. onCreate must
 * create the handler before applyViewerSettings hands it to the viewer.
 */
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
import com.alvario.easyview.ezview.TapGesture;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.ViewAction;
import com.alvario.easyview.image.R;
import com.alvario.easyview.actOption;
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
import android.os.Build;
import com.alvario.easyview.other.ListHelper;
import com.alvario.easyview.other.PenActionListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import app.util.ThemeColors;
import java.io.File;
import app.settings.DisplayType;
import app.settings.StorageHelper;
import app.settings.StoragePaths;
import app.settings.OpenAction;
import app.settings.ThemeHelper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.ImageView;
import androidx.activity.result.ActivityResult;
import app.settings.ItemViews;
import app.settings.Corner;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import app.settings.MediaSessionHelper;
import app.settings.ReadAction;
import app.settings.ReceiverHub;
import app.settings.ViewType;
import theme.ThemeColor;
import app.util.TextBuffer;
import com.alvario.easyview.ezview.TextFormat;
import com.alvario.easyview.ezview.SleepTimer;
import android.os.Message;
import android.view.KeyEvent;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.ExitConfirmDialog;
import com.alvario.easyview.ezview.LineEditMode;
import com.alvario.easyview.ezview.PageDirection;
import com.alvario.easyview.ezview.SelectionUnit;
import com.alvario.easyview.ezview.SplitMode;
import com.alvario.ezlib.text.ReadingDirection;
import app.settings.PageAction;
import app.util.SpeechSynthesizer;
import java.util.Locale;
import android.widget.Button;
import com.alvario.easyview.dialog.AutoScrollDialog;
import com.alvario.easyview.dialog.ColorPickerDialog;
import com.alvario.easyview.dialog.TtsOptionDialog;
import com.alvario.easyview.ezview.MoveUnit;
import app.util.ArgbColor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import com.alvario.easyview.dialog.BaseListDialog;
import com.alvario.easyview.dialog.BookmarkDialog;
import com.alvario.easyview.dialog.FileHistoryDialog;
import com.alvario.easyview.dialog.FolderDialog;
import com.alvario.easyview.dialog.FolderTreeDialog;
import com.alvario.easyview.ezview.FindCloseAction;
import app.util.ServerInfo;
import app.util.ShuffledListCache;
import app.settings.TabRefresher;
import app.onedrive.FileTransferManager;
import app.onedrive.OneDriveProvider;
import android.widget.EditText;
import com.alvario.easyview.ezview.ViewState;
import app.util.StringStore;
import app.queue.QueueType;
import app.queue.ScreenUtil;
import java.util.Set;

/**
 * Nearly every method wraps its body in a catch that ignores Exception, so a step that throws
 * silently skips the rest of that method with no report; steps that must always run, such as
 * endUpdate or endUpdateRefresh, sit in finally blocks, and new code of that kind should follow
 * the same pattern.
 */
public class ReaderActivity extends BaseActivity {
    /**
     * Static, so it is shared by every instance of this activity; updateTtsPauseButton writes the
     * pause button's active state here and isTtsPlaying reports it.
     */
    private static boolean ready;

    /**
     * Created once on the main looper by initHandler and null before that, so onCreate calls
     * initHandler ahead of everything that posts commands or passes the handler on to the viewer
     * and AppSettings.
     */
    private Handler      handler = null;
    /**
     * Cache filled lazily by getTextViewer; code reaches the view through that getter, which
     * retries the lookup while this is null.
     */
    private TEzViewText reader = null;
    /**
     * ActionHandler built in initAutoScroller; showSelectionMenu and showSelectionPanel return
     * early while it is null, and releaseFileLoader releases it during onDestroy.
     */
    private ActionHandler  fileLoader = null;

    /**
     * Banner container found in initBanner; initViewLayout attaches it to viewHelper while the
     * option panel opens, and the closing paths pass null instead.
     */
    private LinearLayout menuLayout;

    /**
     * Quick-menu layer, looked up lazily by updateQuickMenu2 the first time bindQuickControls
     * finds the field null.
     */
    private LinearLayout bottomLayer = null;

    /**
     * Alias of this for use inside anonymous listeners, where this would name the inner object
     * instead of the activity.
     */
    private final BaseActivity        activity           = this;
    /**
     * Fixed content type handed to MediaSessionHelper when the media session is started or its
     * mode reset.
     */
    private final ContentType         viewType            = ContentType.TEXT;
    /**
     * Stack of overlay views currently open, newest at index 0; a view appears at most once
     * because showOverlayView removes an earlier entry before inserting it again.
     */
    private final List<View>          viewList           = new ArrayList<>();
    /**
     * Inner speech controller; its constructor creates nothing, and bind in onCreate creates the
     * synthesizer engine, so speech calls before then find no engine and return early.
     */
    private final SpeechController    actionHandler      = new SpeechController(this);
    private final BannerAdManager viewHelper         = new BannerAdManager(this);
    private final ActivityLauncher activityLauncher = new ActivityLauncher(this);
    /**
     * Holds the search string and the result positions; getViewController returns it and both the
     * search worker and the find panel use it.
     */
    private final FindListController menuHandler       = new FindListController(this);

    /**
     * Buffer offset where the next search step starts. Volatile because the search thread advances
     * it while UI actions reset it; -1 makes startFind and searchText(String, boolean) restart
     * from the first character of the current row.
     */
    public volatile int findIndex = 0;

    /**
     * Screen wake lock created in onCreate and handed to every AppSettings screen-state call;
     * disableKeepAwake releases it in onPause and onDestroy.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Root view (layoutViewText), passed together with the wake lock whenever the keep-screen-on
     * state is set or refreshed.
     */
    private CoordinatorLayout  coordinatorLayout = null;
    /**
     * False until toggleViewerState first runs; after that, lifecycle calls only reload and
     * reapply settings instead of initialising them again.
     */
    private boolean            loading           = false;
    /**
     * Despite its name this stores a background colour string: applyColorScheme sets it to the
     * viewer's back colour and updatePageInfo to the back-image colour; it starts as opaque black.
     */
    private String             textColor         = "#FF000000";
    /**
     * Time of the first back press in back-key mode 2; reset to 0 after a confirmed second press
     * so a third press starts over.
     */
    private long               lastBackPressTime = 0L;
    private String             currentFileName   = "";
    /**
     * Typeface last created by applyFontSettings or loadBook.
     */
    private Typeface           typeface          = null;
    /**
     * Kind of confirmation dialog currently shown; the dialog's confirm handler reads it to choose
     * between finishing the activity and opening the chosen file.
     */
    private LaunchAction exitAction         = LaunchAction.VIEW_EXIT;
    private int                encodingType      = TextEncoding.ttAuto.getValue();
    private int                selectedIndex     = -1;
    /**
     * Despite its name this holds the last "page/max" text built by updatePageInfo (page 3 of 10
     * gives "3/10"), so the labels, slider and saved position are only touched when that text
     * changes.
     */
    private String             currentEncoding   = "";
    /**
     * First-line offset seen by the previous updatePageInfo call; a different value triggers a
     * read-position save and a file-info refresh.
     */
    private int                lastRow           = 0;
    /**
     * Despite its name this holds the current search text; empty means no search has been set up,
     * and searching for different text resets findIndex.
     */
    private String             filePath          = "";
    /**
     * Stop flag for the search worker, volatile so the loop in searchText sees the write stopFind
     * makes on the UI thread.
     */
    private volatile boolean   paused            = false;
    /**
     * Line start captured by onConfigurationChanged before reflowing, used by the SCREEN_REFRESH
     * command to return to the same text; -1 when nothing was captured, for example while
     * auto-scroll runs.
     */
    private int                lastPageIndex     = -1;
    /**
     * Direction of the previous search; searching the other way restarts from the current row.
     */
    private boolean            searchForward     = true;
    /**
     * Search worker started by startFind; stopFind interrupts it and clears the field.
     */
    private Thread             loaderThread      = null;

    /**
     * Pen-remote connection created by initSwipeListener and disconnected and cleared by
     * dismissOptionDialog, which onPause and onDestroy call.
     */
    private PenRemoteManager colorPicker = null;
    private PenActionListener penRemoteListener = null;
    private Timer timer = null;


    /**
     * Volume-key debounce constructed with 3000 (written 3e3): onKeyDown swallows repeated presses
     * while it is active and not expired, and onKeyUp resets it so the next separate press acts at
     * once.
     */
    private final Debouncer    cache = new Debouncer((int) 3e3);
    /**
     * Looks the view up only while the cache is null; a failed lookup leaves null, so the next
     * call tries again. Many callers use the result without a null check and rely on their own
     * surrounding catch.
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
     * Copies the viewer's current layout values and the stored option flags into the option
     * panel's labels and controls, then refreshes the page labels; views that are not found are
     * skipped one by one, but any exception ends the whole refresh silently.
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
                // The trailing ".0" is cut and positive sizes get a plus sign: 2.0 shows "+2", 0.0
                // shows "0", and -1.5 shows "-1.5".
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
            // Font types 0 to 3 select one of the four radio buttons; any other value checks none
            // and leaves the group as it was.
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
            // These check boxes show the stored settings, not values read from the viewer.
            if (ch != null) ch.setChecked(AppSettings.isTextImageUse());

            ch = this.findViewById(R.id.chkLinkUse);
            if (ch != null) ch.setChecked(AppSettings.getLinkUse());

            ch = this.findViewById(R.id.chkUnicodeDecimal);
            if (ch != null) ch.setChecked(AppSettings.getUnicodeDecimal());

            this.updatePageInfo(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Flips the check box, stores the setting, and when the open file name parses as a catalog
     * entry closes the file, gives the viewer the new flag and loads the same path again, so the
     * text is laid out with the new setting.
     */
    private void toggleUnicodeDecimal(CheckedTextView ch, View anchor) {
        try {
            ch.setChecked(!ch.isChecked());
            AppSettings.setUnicodeDecimal(ch.isChecked());
            AppSettings.save(this.activity);

            String path = getTextViewer().getFileName();
            if (CatalogEntry.parse(path) != null) {
                getTextViewer().close();
                getTextViewer().setUnicodeDecimal_Value(AppSettings.getUnicodeDecimal());
                getTextViewer().loadPathSafely(path);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Flips the ruby option, stores it, and pushes three stored flags into BookNavigator. The
     * viewer reloads only when its ruby flag actually differs, the file name parses, the file type
     * is not EPUB and the viewer's autoWrap is off; otherwise only the flag changes.
     */
    private void toggleRubyUse(CheckedTextView ch, View anchor) {
        try {
            ch.setChecked(!ch.isChecked());
            AppSettings.setRubyUse(ch.isChecked());
            AppSettings.save(this.activity);
            BookNavigator.setTwoPage(AppSettings.getRubyUse());
            BookNavigator.markDirty(AppSettings.isTextImageUse());
            BookNavigator.setClosed(AppSettings.getLinkUse());

            if (getTextViewer().isRubyEnabled() != AppSettings.getRubyUse()) {
                getTextViewer().setRubyUse(AppSettings.getRubyUse());

                CatalogEntry ci = CatalogEntry.parse(getTextViewer().getFileName());
                // The file type is picked from the entry's formatted values by extension priority;
                // a name that does not parse leaves it null and blocks the reload.
                FileType ct = (ci == null) ? null : FileExtensions.getFileTypeByPriority(ci.getFormattedValues());
                if (ci != null && ct != FileType.EPUB) {
                    if (!getTextViewer().autoWrap)
                        getTextViewer().loadPathSafely(getTextViewer().getFileName());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same order in the trim and split-line toggles below: the viewer takes the new value first
     * and the setting stores what the viewer reports back, so the stored value and the viewer
     * always match after a click.
     */
    private void toggleIndent(CheckedTextView ch, View anchor) {
        try {
            ch.setChecked(!ch.isChecked());
            getTextViewer().setIndent(ch.isChecked());
            AppSettings.setIndent(getTextViewer().getIndent());
            AppSettings.save(this.activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Left-trim toggle, built the same way as toggleIndent.
     */
    private void toggleTrimLeft(CheckedTextView ch, View anchor) {
        try {
            ch.setChecked(!ch.isChecked());
            getTextViewer().setTrimLeft(ch.isChecked());
            AppSettings.setTrimLeft(getTextViewer().getTrimLeft());
            AppSettings.save(this.activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Right-trim toggle, built the same way as toggleIndent.
     */
    private void toggleTrimRight(CheckedTextView ch, View anchor) {
        try {
            ch.setChecked(!ch.isChecked());
            getTextViewer().setTrimRight(ch.isChecked());
            AppSettings.setTrimRight(getTextViewer().getTrimRight());
            AppSettings.save(this.activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Split-line toggle, built the same way as toggleIndent.
     */
    private void toggleSplitLine(CheckedTextView ch, View anchor) {
        try {
            ch.setChecked(!ch.isChecked());
            getTextViewer().setSplitLine(ch.isChecked());
            AppSettings.setSplitLine(getTextViewer().getSplitLine());
            AppSettings.save(this.activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens a font file picker; only choosing a file acts, passing the parsed entry's name to
     * setUserFont, and every callback returns false.
     */
    private void showFontPicker() {
        try {
            new FileSelectDialog(this, FileSelectDialog.FileFilter.ffFont, new FileSelectDialog.FileSelectListener() {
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
                @Override
                public boolean onFileChosen(FileSelectDialog dialog, String path) {
                    try {
                        CatalogEntry ci = CatalogEntry.parse(path);
                        // A path that does not parse as a catalog entry changes nothing.
                        if (ci == null) return false;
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

    /**
     * The menu item id is the index of the chosen row in arrIndentSize, and that row's text is
     * parsed as the new size, so item id 2 reads the third entry. If reading or parsing fails the
     * stored size is written back unchanged. Returns true in every case so the popup treats the
     * click as handled.
     */
    private boolean onIndentSizeSelected(TextView view, MenuItem item) {
        try {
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
        return true;
    }



    private void showIndentSizeMenu(TextView edit, View anchor) {
        // The popup lists the arrIndentSize entries; the chosen one is applied through
        // onIndentSizeSelected and shown in edit.
        FileUtils.showPopupMenu(anchor, FileUtils.getStringArray2(this.activity, R.array.arrIndentSize), item -> this.onIndentSizeSelected(edit, item));
    }



    /**
     * Stores the viewer's font size and refreshes the labels; handleViewCommand runs it for
     * command 2508.
     */
    private void saveFontSize() {
        try {
            AppSettings.setFontSize(getTextViewer().getFontSize());
            AppSettings.save(this.activity);
            this.refreshSettingsViews();
        } catch (Exception ignored) {
        }
    }

    /**
     * Defers banner set-up by 100 ms on a new Timer, then switches to the UI thread because the
     * banner calls work on views; the suppression flag is set before the container is registered
     * and the banner initialised.
     */
    private void initBanner() {
        try {
            this.menuLayout = (LinearLayout) this.findViewById(R.id.layoutBannerMain_Option);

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

    /**
     * Opens the image picker for the text background; each callback stores the setting first and
     * then applies it to the viewer, and every callback returns false.
     */
    private void showImagePicker() {
        try {
            new FileSelectDialog(this, FileSelectDialog.FileFilter.ffImage, new FileSelectDialog.FileSelectListener() {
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
                        // A black-and-white change reloads the background image so the new mode is
                        // drawn.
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
                        // A built-in background resource (id above 0) is given STRETCH here, as
                        // applyViewerSettings does; the chosen mode is still stored for when a
                        // file image is used.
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
                        // A picked theme background sets preset text and back colours and a
                        // resource image; see applyThemeBackground.
                        applyThemeBackground(color, isBlackWhite);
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
                        // The picker's "no image" choice clears both the file and the resource
                        // background.
                        clearBackImage();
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
                        // Only the parsed entry's name is passed on; applyBackImageFile refuses a
                        // non-empty name without pro support.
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



    /**
     * Syncs the quick menu's brightness check box and slider (range 0 to 100) with the stored
     * values; handleViewCommand runs it for command 2510.
     */
    private void updateQuickMenu() {
        try {
            CheckedTextView ch = (CheckedTextView) this.bottomLayer.findViewById(R.id.chkBrightUse_Text_Quick);
            if (ch != null) ch.setChecked(AppSettings.getBrightUse());

            SeekBar seekBar = (SeekBar) this.bottomLayer.findViewById(R.id.seekScreenBright_Text_Quick);
            if (seekBar != null) {
                seekBar.setMax(100);
                seekBar.setProgress(AppSettings.getBrightness(this));
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the viewer's line spacing and refreshes the labels; run for command 2509.
     */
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
                AppSettings.applyScreenOptions(this);
            } else {
                // The flag is set before initialising, so even if initialisation throws, later
                // calls take the reload branch instead of repeating it.
                loading = true;
                AppSettings.initActivity(this);

                // Settings are loaded from storage only when nothing has loaded them yet.
                if (!AppSettings.isLoaded())
                    AppSettings.loadSettings(this);

                AppSettings.applyScreenOptions(this);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the selection menu through fileLoader, but when speech is disabled in settings it
     * stops reading and auto-scroll instead; since updateFileInfo and updateTtsPauseButton call
     * it, a disabled speech setting stops reading on every file-info refresh.
     */
    private void showSelectionMenu() {
        try {
            if (!AppSettings.isSpeechEnabled()) {
                this.stopReading();
                return;
            }

            if (fileLoader == null) return;
            fileLoader.attachView(getTextViewer());
            fileLoader.showMenu(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same gate as showSelectionMenu, but shows the panel; onSettingsResult calls it after the
     * settings screen returns.
     */
    private void showSelectionPanel() {
        try {
            if (!AppSettings.isSpeechEnabled()) {
                this.stopReading();
                return;
            }

            if (fileLoader == null) return;
            fileLoader.showPanel(this, getTextViewer());
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs finishFind on the UI thread; if posting throws, the search is stopped directly so the
     * worker does not keep running.
     */
    private void postRefresh() {
        try {
            this.activity.runOnUiThread(this::finishFind);
        } catch (Exception e) {
            this.stopFind();
        }
    }
    /**
     * Hides both dialog layers and detaches the banner container after refreshing the ads.
     */
    private void closeDialogs() {
        try {
            this.viewHelper.refreshAds(this);
            this.viewHelper.onContainerChanged(null);
            FileUtils.hideView(this.findViewById(R.id.layerDialog_FileSelect));
            FileUtils.hideView(this.findViewById(R.id.layerDialog));
        } catch (Exception ignored) {
        }
    }

    /**
     * Refreshes the list buttons and quick controls, closes every pending overlay, then hides the
     * quick menu and pushes it onto the overlay stack, which shows it again as the only open
     * overlay.
     */
    private void hideMenuBar() {
        try {
            this.updateListButtons();
            this.bindQuickControls();
            this.flushPendingViewsOnFinish();

            FileUtils.hideView(this.bottomLayer);
            this.showOverlayView(this.bottomLayer, false);

        } catch (Exception ignored) {
        }
    }



    /**
     * Set-up order after applyViewerSettings: colours first, then the option controls, the corner
     * button and finally the labels, which read values the earlier steps set.
     */
    private void initSettings() {
        AppSettings.initActivity(this);
        this.reapplyColorScheme();
        initTextOptions();
        initSizeButtons();
        this.initFontButtons();
        this.onDestroyHook();
        this.initLayoutOptions();
        this.updateOptionFabs(true);
        this.refreshSettingsViews();
    }

    /**
     * Shows or hides the view menu; the viewer's skip flag is set to show, matching what
     * showOverlayView does for this layout. Showing first refreshes the file name, encoding label
     * and list buttons. Navigation-bar spacers are applied either way.
     */
    private void setMenuVisible(boolean show) {
        try {
            LinearLayout menuLayout = this.getViewMenuLayout();
            if (menuLayout == null) return;
            // The page-move dialog inside the menu is reset on every call, so it never stays open
            // across a show or hide.
            PageMoveDialog.resetPageMove(this, menuLayout);

            try {
                LinearLayout layout = menuLayout.findViewById(R.id.layoutMenuBar_Main);
                if (layout != null)
                    layout.setBackgroundColor(Color.parseColor(AppSettings.getMenuBarColor()));
            } catch (Exception e) {
            }

            if (getTextViewer() != null) getTextViewer().setSkip(show);
            if (show) {
                this.updateFileInfo();
                this.updateEncodingText();
                this.updateListButtons();
                FileUtils.showView(menuLayout);
            } else
                FileUtils.hideView(menuLayout);


            AppSettings.applyNavigationSpacer(this, (Space) menuLayout.findViewById(R.id.spaceNaviBar_Top), true);
            AppSettings.applyNavigationSpacer(this, (Space) menuLayout.findViewById(R.id.spaceNaviBar_Bottom), false);

        } catch (Exception ignored) {
        }
    }

    // Wires the viewer callbacks and applies the stored text options to it.
    private void applyViewerSettings() {
        try {
            // The find controller is bound to this viewer and this activity before any callback is
            // wired.
            this.getViewController().setViewText(this.getTextViewer());
            this.getViewController().attach(this);

            // The handler must already exist here; onCreate calls initHandler earlier.
            getTextViewer().setRootHandler(this.handler);
            getTextViewer().setRootActivity(this);
            getTextViewer().setTextView((TextView) this.findViewById(R.id.txtPreview));

            BookNavigator.setScanned(AppSettings.getScanned());

            // Each touch update from the viewer refreshes the layout and wake state through
            // saveReadingState.
            getTextViewer().setOnTouchUpdate(this::saveReadingState);
            // The font listener's file change routes to loadBook and its close to
            // applyFontSettings, so loading a font file and falling back to the chosen font share
            // the key cache in currentPath.
            getTextViewer().setOnFontLoad(new TEzViewText.FontLoadListener() {
                @Override
                public void onFileChanged(String path) {
                    ReaderActivity.this.loadBook(path);
                }

                @Override
                public void onClose() {
                    ReaderActivity.this.applyFontSettings();
                }
            });

            this.textColor = AppSettings.getTextColor();
            getTextViewer().setOnColorChange(backColor -> this.applyLayoutBackground(backColor));
            // On open, the path becomes the last file in settings and in the static lastFilePath,
            // and the speech controller reloads its saved position; on close, speech is stopped
            // through command 99993 and find results are cleared.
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
                    return false;
                }

                // Corners map to cells of the single-tap action grid: left corners use column 0
                // and right ones column 2, top corners row 0 and bottom ones row 2, so BOTTOM_LEFT
                // reads cell (0, 2) and TOP_RIGHT cell (2, 0). NONE is left unhandled.
                @Override
                public boolean onZoneTouch(ScreenCorner zone) {
                    try {
                        if (zone == ScreenCorner.NONE) return false;
                        ViewAction action = ViewAction.fromCode(AppSettings.getTouchAction(FileType.TEXT, TapGesture.SINGLE_TAP,
                                zone == ScreenCorner.TOP_LEFT || zone == ScreenCorner.BOTTOM_LEFT ? 0 : 2,
                                zone == ScreenCorner.TOP_LEFT || zone == ScreenCorner.TOP_RIGHT ? 0 : 2));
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

            // Starts a batch of viewer settings; the try has no catch, so if a step throws,
            // endUpdateRefresh in finally still runs and the exception then reaches onCreate.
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
            // Font type 3 is the user font (the rgFont_User button), loaded from the stored path.
            if (AppSettings.getFontType() == 3)
                this.setUserFont(AppSettings.getUserFontPath());

            this.applyColorScheme(AppSettings.getTextColor(), AppSettings.getBackColor());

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
            getTextViewer().setImgUse(AppSettings.isTextImageUse());
            getTextViewer().setUnicodeDecimal_Value(AppSettings.getUnicodeDecimal());
            getTextViewer().setAutoScrollType(AppSettings.getAutoScrollType());
            getTextViewer().setAutoScrollTime(AppSettings.getAutoScrollTime());

            getTextViewer().setBackImageAlpha(AppSettings.getImageAlpha());
            BackgroundFit bmode = AppSettings.getImageScale();

            // As in the image picker, a built-in resource background forces STRETCH.
            if (AppSettings.getBackImageRes() > 0)
                bmode = BackgroundFit.STRETCH;

            getTextViewer().setBackImageMode(bmode);
            getTextViewer().setBackImageBW(AppSettings.isImageBlackWhite());
            getTextViewer().setBackImageRes(AppSettings.getBackImageRes());
            getTextViewer().setBackImageFile(AppSettings.getImagePath());
            // A background load failure is ignored, but in that case the colour scheme is not
            // reapplied.
            try {
                getTextViewer().loadBackImage();
                reapplyColorScheme();
            } catch (Exception e) {
            }
            // The font is applied last, after colours and layout values are in place.
            this.applyFontSettings();

        } finally {
            // Ends the batch opened above, whatever happened inside it.
            getTextViewer().endUpdateRefresh();
        }
    }

    /**
     * Returns the view menu layer, or null when the lookup throws.
     */
    private LinearLayout getViewMenuLayout() {
        try {
            return this.findViewById(R.id.layerViewMenu);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Handler command codes given names here; the other codes are written as literals in
     * handleViewCommand and its senders.
     */
    private static final int OPEN_NEXT = 2012;
    private static final int SCREEN_REFRESH = 2400;
    private static final int OPTION_BUTTON = 2404;
    private static final int TXT_FIND_REFRESH = 2522;
    /**
     * Cache key of the applied typeface: "kind#bold#shadow", plus "#name" for the user font, from
     * applyFontSettings, or "3#vertical#shadow#path" from loadBook. An equal key (ignoring case)
     * skips reloading; onDestroy clears it.
     */
    private String currentPath = "";
    /**
     * Despite its name this holds the pen-remote action listener, created once in
     * initSwipeListener and reused on later connects.
     */
    private PenActionListener fontDialog = null;
    /**
     * Timer started by startTimer and cancelled by cancelScrollTimer.
     */
    private Timer autoScrollTimer = null;

    /**
     * Fallback for codes handleViewCommand did not finish. Returns true on every path except an
     * exception; a code not listed here calls hideWaiting twice, as several listed ones do.
     */
    private boolean handleAppCommand(int command) {
        try {
            if (command == 5030){
                // For 5030 the stored file list is read first, but nothing is removed unless
                // file_count is positive; entries that do not parse are skipped, and for the rest
                // the history and bookmark entries are removed before a single toast.
                final List<String> list = StorageHelper.getManager().getStringList("file_list");
                if (StorageHelper.getManager().getInt("file_count") <= 0) return true;
                for (String entryText : list) {
                    final CatalogEntry entry = CatalogEntry.parse(entryText);
                    if (entry == null) continue;
                    AppSettings.removeHistory(this, entryText, false);
                    AppSettings.removeBookmark(this, entryText, entry.isActive(), false);
                }
                FileUtils.showToastResource(this, R.string.msg_file_del);
                return true;
            }
            // 5102 to 5104 form an inclusive range.
            if (command == 5029 || command == 5049 || command == 5042
                    || (command >= 5102 && command <= 5104)) {
                AppSettings.hideWaiting(this);
                AppSettings.hideWaiting(this);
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
                AppSettings.hideWaiting(activity);
                AppSettings.hideWaiting(this);
                return true;
            }
            if (command == 5040) {
                AppSettings.hideWaiting(this);
                // 5040 opens the file name held by the storage manager and lets openFile pick the
                // viewer for it.
                AppSettings.currentFile = StorageHelper.getManager().getString("file_name");
                openFile(AppSettings.currentFile, DisplayType.AUTO);
                return true;
            }
            if (command == 5101){
                AppSettings.currentFile = AppSettings.lastOpenedPath = StorageHelper.getManager().getString("file_name");
                // CONFIRM routes through OPEN_NEXT, which asks before opening. Any other mode
                // posts 2021, which opens directly. lastOpenedPath (read by OPEN_NEXT) and
                // currentFile (read by 2021) are set first.
                if (AppSettings.nextOpenAction() == OpenAction.CONFIRM)
                    sendHandlerMessage(OPEN_NEXT);
                else
                    sendHandlerMessage(2021);
                return true;
            }
            if (command == 5041) {
                // Overlays are closed before switching to the file browser.
                flushPendingViewsOnFinish();
                AppSettings.showFileBrowser(this);
                return true;
            } else if (command == 5043) {
                AppSettings.showFolderBrowser(this);
                return true;
            }
            AppSettings.hideWaiting(this);
            AppSettings.hideWaiting(this);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Replaces any earlier timer with one whose task is scheduled every 10,000 ms starting now;
     * cancelling first keeps at most one such timer across onCreate and repeated onResume calls.
     */
    private void startTimer() {
        try {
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

    /**
     * Binds the quick menu's brightness check box and slider. When bottomLayer is still null,
     * updateQuickMenu2 looks it up and calls back here; that nested call ends only because the
     * field is assigned first, so the layout must contain layerTextView_QuickMenu.
     */
    private void bindQuickControls() {
        if (bottomLayer == null) updateQuickMenu2();
        ListHelper.setFlag(false);
        if (bottomLayer == null) return;
        try {
            CheckedTextView chkLandscape = bottomLayer.findViewById(R.id.chkBrightUse_Text_Quick);
            if (chkLandscape != null) {
                chkLandscape.setChecked(AppSettings.isCustomBrightnessUsed());
                chkLandscape.setOnClickListener(v -> toggleCheckedOption(chkLandscape, v));
            }
            SeekBar screenBright = bottomLayer.findViewById(R.id.seekScreenBright_Text_Quick);
            if (screenBright != null) {
                screenBright.setMax(100);
                screenBright.setProgress(AppSettings.getBrightness(this));
                screenBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user are stored, so the setProgress above does not
                        // write the setting back.
                        if (!fromUser) return;
                        AppSettings.setBrightness(seekBar.getContext(), progress);
                        AppSettings.applyBrightness(activity);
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
            AppSettings.applyNavigationSpacer(this, (Space) bottomLayer.findViewById(R.id.spaceNaviBar), false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens a file in whichever viewer its type needs: the path is resolved, then an image or text
     * viewer is launched, and an undecided type asks the user through the confirmation dialog.
     * Pending overlays close first, and an empty path stops right after that. An exception with a
     * non-empty message becomes a toast.
     */
    private void openFile(String originalPath, DisplayType fileType) {
        String file_path;
        try {
            AppSettings.cancelPendingMessages(handler);
        } catch (Exception ignored) {
        }
        flushPendingViewsOnFinish();
        if (originalPath == null || originalPath.isEmpty()) return;
        file_path = StoragePaths.resolvePath(this, originalPath);
        try {
            DisplayType targetType = AppSettings.resolveDisplayType(this, file_path, fileType);
            if (targetType == DisplayType.IMAGE) {
                AppSettings.openImageViewer(this, activityLauncher, file_path);
            } else if (targetType == DisplayType.TEXT) {
                AppSettings.openTextViewer(this, activityLauncher, handler, file_path);
            } else {
                showConfirmDialog(LaunchAction.OPEN_TEXT_SELECT, file_path);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null || message.isEmpty()) return;
            FileUtils.showToastMessage(this, message);
        }
    }

    /**
     * Main dispatcher for handler messages. Branches that return finish here; codes with no
     * branch, plus 2100, 2101 and 2410, which do not return, go on to handleAppCommand, as does
     * any code whose branch throws into the outer catch.
     */
    private boolean handleViewCommand(int command) {
        int pageNumber;
        try {
            AppSettings.cancelPendingMessages(handler);
            // 2027 is posted by onCreate for the restored file: after saving the current position,
            // a missing local file whose name is a URI is opened through the storage manager;
            // otherwise the viewer opens the entry at its saved page. A name that does not parse
            // returns false.
            if (command == 2027) {
                try {
                    AppSettings.saveReadPosition(activity, AppSettings.getReadPosition(), true);
                    CatalogEntry entry = CatalogEntry.parse(AppSettings.currentFile);
                    if (entry == null) return false;
                    if (!new File(entry.getName()).exists() && StoragePaths.isUri(activity,
                            AppSettings.currentFile)) {
                        StorageHelper.getManager().openWithMode(activity, handler, AppSettings.currentFile,
                                DisplayType.TEXT, false);
                        return true;
                    }
                    if (getTextViewer() != null) {
                        getTextViewer().openFileAt(entry.toString(), entry.getPage());
                    }
                } catch (Exception ignored) {
                }
                return true;
            } else if (command == 2020) {
                // 2020, posted by onNewIntent, saves the position, resets the view state and the
                // search cursor, and loads AppSettings.currentFile into this viewer.
                AppSettings.saveReadPosition(activity, AppSettings.getReadPosition(), true);
                AppSettings.resetViewState(activity);
                findIndex = 0;
                getTextViewer().loadPath(AppSettings.currentFile);
                updateFileInfo();
                return true;
            }
            if (command == 2026) {
                // 2026 does the same but opens through openFileAt with page -1.
                AppSettings.saveReadPosition(activity, AppSettings.getReadPosition(), true);
                AppSettings.resetViewState(activity);
                findIndex = 0;
                getTextViewer().openFileAt(AppSettings.currentFile, -1);
                updateFileInfo();
                return true;
            } else if (command == 2028) {
                // 2028 loads the file named in ViewState; see openFile().
                openFile();
                return true;
            } else if (command == 2021) {
                // 2021 uses the same URI check as 2027 but then goes through openFile(String,
                // DisplayType), which may launch the text viewer again for the file.
                try {
                    AppSettings.saveReadPosition(activity, AppSettings.getReadPosition(), true);
                    CatalogEntry entry = CatalogEntry.parse(AppSettings.currentFile);
                    if (entry == null) return false;
                    if (!new File(entry.getName()).exists() && StoragePaths.isUri(activity,
                            AppSettings.currentFile)) {
                        StorageHelper.getManager().openWithMode(activity, handler, AppSettings.currentFile,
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
                // 2500 and 2501 refresh the page labels, passing true and false as
                // updatePageInfo's isEncoding.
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
                // Posted when the next-file action needs confirmation; confirming opens the chosen
                // name through tryOpenFile.
                CatalogEntry entry = CatalogEntry.parse(
                        AppSettings.lastOpenedPath);
                if (entry == null) return false;
                showConfirmDialog(LaunchAction.OPEN_NEXT, entry.getName());
                return true;
            } else if (command == 2112) {
                AppSettings.showTextSettings(activity);
                return true;
            } else if (command == 2113) {
                AppSettings.showFileTask(this);
                return true;
            } else if (command == 2114) {
                AppSettings.hideWaiting(this);
                return true;
            } else if (command == 2115) {
                AppSettings.showBrightnessSettings(this);
                return true;
            } else if (command == SCREEN_REFRESH) {
                // Rebuilds layout after a configuration change; when onConfigurationChanged
                // captured a line start, its line index and x offset are looked up and set so the
                // same text stays on screen.
                try {
                    if (getTextViewer() != null) {
                        getTextViewer().clearLayoutItems();
                        getTextViewer().reflow();
                        if (lastPageIndex >= 0) {
                            pageNumber = getTextViewer().getLineIndex(lastPageIndex);
                            int offset = getTextViewer().getXOffset(pageNumber);
                            getTextViewer().currentPage = pageNumber;
                            getTextViewer().setRow(offset);
                        }
                        getTextViewer().prepareLayout(true);
                        getTextViewer().postInvalidate();
                        if (getViewController() != null) getViewController().notifyChanged();
                    }
                } catch (Exception ignored) {
                }
                return true;
            } else if (command == 2401) {
                updateFileInfo();
                return true;
            } else if (command == 2402) {
                // The 2402 branch runs the back action and then posts 2402 through
                // AppSettings.postMessage.
                onBackAction();
                AppSettings.postMessage(2402);
                return true;
            } else if (command == 2403) {
                deleteCurrentFile();
                return true;
            } else if (command == OPTION_BUTTON) {
                btnOptionClick(null);
                return true;
            } else if (command == 2408) {
                // Play/pause for 2408: starts reading when the controller is inactive, otherwise
                // pauses or resumes it through updateTtsState.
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
                // 2503 and 2504 only reflow the text; onCreate posts 2504 once its start-up is
                // done.
                getTextViewer().reflow();
                return true;
            } else if (command == 2505) {
                onBackAction();
                return true;
            } else if (command == 2506) {
                scrollHalfPage(false);
                return true;
            } else if (command == 2507) {
                scrollHalfPage(true);
                return true;
            } else if (command == 2508) {
                saveFontSize();
                return true;
            } else if (command == 2509) {
                saveLineSpace();
                return true;
            } else if (command == 2510) {
                updateQuickMenu();
                return true;
            } else if (command == TXT_FIND_REFRESH) {
                // Refresh for the find panel; the count label is written only when its text
                // changes.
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
                // Maps the storage manager's status to a toast: -7, -6 and -3 have their own
                // messages, any other non-zero value the generic open error, and 0 shows nothing.
                int lastError = StorageHelper.getManager().getStatus();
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
                StorageHelper.getManager().onResumeActivity(this);
                return true;
            } else if (command == 99991) {
                // 99991 to 99995 drive the speech controller (start, next part, stop, resume,
                // pause); SpeechController and its engine listener post them, so speech control
                // always runs on the main looper.
                actionHandler.start(this);
                return true;
            } else if (command == 99992) {
                actionHandler.onUtteranceDone(this);
                return true;
            } else if (command == 99993) {
                actionHandler.stop(this);
                return true;
            } else if (command == 99994) {
                actionHandler.resume(this);
                return true;
            } else if (command == 99995) {
                actionHandler.pause(this);
                return true;
            } else if (command == 99999) {
                // 99999 becomes a stop; it is posted when a language is unavailable or
                // speakCurrent fails.
                sendHandlerMessage(99993);
                return true;
            } else if (command == 900096) {
                // 900096 and 900097 switch both auto-scroll icons to pause or play.
                updateAutoScrollIcons(true);
                return true;
            } else if (command == 900097) {
                updateAutoScrollIcons(false);
                return true;
            } else if (command == 2600) {
                // Paused reading is still active: play resumes it rather than stopping it.
                toggleTts();
                return true;
            } else if (command == 2601) {
                // 2601 pauses only while the engine is actually speaking.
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
        // Reached by codes not finished above or whose branch threw.
        return handleAppCommand(command);
    }

    private void initSwipeListener() {
        try {
            // Connects the pen remote when it is enabled, or disconnects it when not; the manager
            // and listener are created once and reused on each onResume. Swipes pass a positive
            // distance as dispatchAction's auto flag.
            if (!AppSettings.isPenRemoteEnabled()) {
                dismissOptionDialog();
                return;
            }
            if (colorPicker == null) colorPicker = new PenRemoteManager();
            if (fontDialog == null) fontDialog = new PenActionListener() {
                @Override
                public void onSwipeHorizontal(boolean isRight, float distance) {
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
        if (!AppSettings.hasFileList()) return;
        // Asks AppSettings for the next file in the current list; when none is left, 2101 shows
        // the last-file toast.
        final CatalogEntry entry = AppSettings.findAdjacentFile(this, true, "", false);
        if (entry == null) {
            sendHandlerMessage(2101);
            return;
        }
        AppSettings.currentFile = AppSettings.lastOpenedPath = entry.toString();
        if (AppSettings.nextOpenAction() == OpenAction.CONFIRM)
            sendHandlerMessage(OPEN_NEXT);
        else
            sendHandlerMessage(2021);
    }

    /**
     * WakeLock을 해제하고 화면 꺼짐 방지 플래그를 제거합니다.
     */
    private void disableKeepAwake() {
        // Called from onPause and onDestroy.
        FileUtils.releaseWakeLock(wakeLock);
        FileUtils.setKeepScreenOn(activity, coordinatorLayout, false);
    }

    private void initAutoScroller() {
        try {
            // Until this runs, fileLoader is null and the selection menu and panel return early.
            fileLoader = new ActionHandler();
        } catch (Exception ignored) {
        }
    }

    private void openPreviousFile() {
        if (!AppSettings.hasFileList()) return;
        // Mirror of openNextFile for the previous file; none left posts 2100.
        CatalogEntry entry = AppSettings.findAdjacentFile(this, false, "", false);
        if (entry == null) {
            sendHandlerMessage(2100);
            return;
        }
        AppSettings.currentFile = AppSettings.lastOpenedPath = entry.toString();
        if (AppSettings.nextOpenAction() == OpenAction.CONFIRM)
            sendHandlerMessage(OPEN_NEXT);
        else
            sendHandlerMessage(2021);
    }

    private void setupWindow() {
        try {
            View decorView = getWindow().getDecorView();
            // Display cutouts exist only from API 28 (P), so the insets listener is set only
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                decorView.setOnApplyWindowInsetsListener((v, insets) ->
                        onApplyInsets(v, insets));
            }
            AppSettings.applyScreenState(this, wakeLock, coordinatorLayout, FileType.TEXT, true);
            AppSettings.applyOrientation(this);
            try {
                if (getTextViewer() != null) getTextViewer().getTextInfo();
            } catch (Exception ignored) {
            }
            try {
                // All four corner buttons share one click handler; updateOptionFabs then shows
                // only the one for the configured corner.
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
            AppSettings.applyScreenOptions(this);
            ThemeColors colors = ThemeHelper.activeColors;
            // Dialog and app-name backgrounds are recoloured from the active theme's colour
            // strings; an empty or missing string leaves the layout colour.
            String color = FileUtils.getStringRes(this, colors.dialogBackgroundRes);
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

    /**
     * Encoding index picked in the encoding dialog, also used as that dialog's preselected row.
     */
    private int autoMode = TextEncoding.ttAuto.getValue();
    public static boolean isTtsPlaying() {
        // Reports the static ready flag written by updateTtsPauseButton.
        return ready;
    }

    private boolean isOptionLayerShown() {
        // handleMetaKey uses this so hardware keys do nothing while the option panel is open.
        return FileUtils.isViewVisible(findViewById(R.id.layerTextViewOption));
    }

    /**
     * Runs a tap, zone or menu action. With a viewer present every action except NONE returns
     * true, including ones that do nothing here; page moves and list dialogs run at once, while
     * option, speech, delete, exit and auto-scroll actions are posted as commands and run later on
     * the handler.
     */
    private boolean handleMenuAction(ViewAction switchAction) {
        try {
            if (getTextViewer() != null) {
                if (switchAction == ViewAction.NONE) {
                    return false;
                } else if (switchAction == ViewAction.PAGE_PREV) {
                    getTextViewer().movePage(false);
                } else if (switchAction == ViewAction.PAGE_NEXT) {
                    getTextViewer().movePage(true);
                } else if (switchAction == ViewAction.VIEW_OPTION) {
                    sendHandlerMessage(2409);
                } else if (switchAction == ViewAction.OPTION) {
                    sendHandlerMessage(OPTION_BUTTON);
                } else if (switchAction == ViewAction.TTS_PLAY_PAUSE) {
                    sendHandlerMessage(2408);
                } else if (switchAction == ViewAction.FILE_DELETE) {
                    sendHandlerMessage(2403);
                } else if (switchAction == ViewAction.APP_EXIT) {
                    sendHandlerMessage(2402);
                }  else if (switchAction == ViewAction.FILE_PREV) {
                    getTextViewer().openAdjacentFileOrPage(false);
                } else if (switchAction == ViewAction.FILE_NEXT) {
                    getTextViewer().openAdjacentFileOrPage(true);
                } else if (switchAction == ViewAction.AUTO_SCROLL) {
                    sendHandlerMessage(2410);
                } else if (switchAction == ViewAction.SHUFFLE_ON_OFF) {
                    // no action for shuffle in the text viewer
                } else if (switchAction == ViewAction.TOC_LIST) {
                    onFileListClick(getTextView());
                } else if (switchAction == ViewAction.FOLDER_LIST) {
                    onFolderListClick(getTextView());
                } else if (switchAction == ViewAction.BOOKMARK) {
                    onBookmark_ListClick(getTextView());
                } else if (switchAction == ViewAction.HISTORY) {
                    onHistory_ListClick(getTextView());
                } else if (switchAction == ViewAction.VIEW_CLOSE) {
                    finish();
                }
                return true;
            }
            return false;
        } catch (Exception e) {
        }
        return false;
    }

    private void bindViewControls() {
        try {
            // Sets the view menu's initial state: speech, find, bookmark and page buttons bound,
            // file and folder list buttons disabled until updateListButtons enables them, all
            // option sections expanded, and the menu hidden.
            LinearLayout v = getViewMenuLayout();
            if (v != null) {
                FileUtils.showView(v.findViewById(R.id.btnTTS));
                FileUtils.hideView(v.findViewById(R.id.btnTTS_Stop));
                FileUtils.hideView(v.findViewById(R.id.btnShortcut));
                FileUtils.hideView(v.findViewById(R.id.btnFileSave));
                FileUtils.showView(v.findViewById(R.id.btnFind_Text));
                FileUtils.setViewEnabled(v.findViewById(R.id.btnFileList), false);
                FileUtils.setViewEnabled(v.findViewById(R.id.btnFolderList), false);

                ImageButton tb = v.findViewById(R.id.btnTTS);
                if (tb != null) tb.setOnClickListener(this::onTTSClick);

                tb = v.findViewById(R.id.btnAutoScroll);
                if (tb != null) tb.setOnClickListener(this::onAutoScrollClick);

                tb = v.findViewById(R.id.btnFind_Text);
                if (tb != null) tb.setOnClickListener(this::btnFind_TextClick);

                tb = v.findViewById(R.id.btnFileList);
                if (tb != null) tb.setOnClickListener(this::onFileListClick);

                tb = v.findViewById(R.id.btnFolderList);
                if (tb != null) tb.setOnClickListener(this::onFolderListClick);

                tb = v.findViewById(R.id.btnBookmark);
                if (tb != null) tb.setOnClickListener(this::onBookmark_ListClick);

                tb = v.findViewById(R.id.btnBookmark_Add);
                if (tb != null) tb.setOnClickListener(this::onBookmark_AddClick);

                tb = v.findViewById(R.id.btnScreenRotate);
                if (tb != null) tb.setOnClickListener(this::onScreenRotateClick);

                ItemViews.bindItem(findViewById(R.id.layerTextViewOption_Split));
                ItemViews.bindItem(findViewById(R.id.layerTextViewOption_Margin));
                ItemViews.bindItem(findViewById(R.id.layerTextViewOption_Font));
                ItemViews.bindItem(findViewById(R.id.layerTextViewOption_Color));
                ItemViews.bindItem(findViewById(R.id.layerTextViewOption_Etc));
                ItemViews.setItemExpanded(findViewById(R.id.layerTextViewOption_Split), true);
                ItemViews.setItemExpanded(findViewById(R.id.layerTextViewOption_Margin), true);
                ItemViews.setItemExpanded(findViewById(R.id.layerTextViewOption_Font), true);
                ItemViews.setItemExpanded(findViewById(R.id.layerTextViewOption_Color), true);
                ItemViews.setItemExpanded(findViewById(R.id.layerTextViewOption_Etc), true);
                setMenuVisible(false);
                TextView tv = findViewById(R.id.btnOptionApp);
                if (tv != null) tv.setOnClickListener(this::btnOptionClick);

                tb = v.findViewById(R.id.btnOptionMore);
                if (tb != null) tb.setOnClickListener(this::onOptionMoreClick);

                // The slider position is the zero-based page index; only drags by the user move
                // the page.
                SeekBar sb = v.findViewById(R.id.seekPageMove);
                if (sb != null) sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            if (fromUser && getTextViewer() != null) {
                                getTextViewer().setPage(progress);
                            }
                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                tv = v.findViewById(R.id.txtPageMax);
                if (tv != null) tv.setOnClickListener(this::showPageMoveDialog);

                tb = v.findViewById(R.id.btnPagePrev);
                if (tb != null) tb.setOnClickListener(this::onPrevClick);

                tb = v.findViewById(R.id.btnPageNext);
                if (tb != null) tb.setOnClickListener(this::onNextClick);
            }
        } catch (Exception e) {
        }
    }

    private void sendHandlerMessage(int idx) {
        FileUtils.sendMessage(handler, idx);
    }

    private void sendHandlerMessageArgs(int idx, int arg) {
        FileUtils.sendMessageDelayed(handler, idx, arg);
    }

    private void onSettingsResult(ActivityResult result) {
        try {
            // Runs when the settings screen returns: result code 1011 is passed on as this
            // activity's result, screen state and speech settings are reapplied, and the viewer
            // takes the changed paging and scroll options before redrawing.
            if (result.getResultCode() == 1011) setResult(1011);
            AppSettings.applyBrightness(activity);
            AppSettings.applyScreenState(activity, wakeLock, coordinatorLayout, FileType.TEXT, true);
            AppSettings.refreshLayoutHeight(activity);
            AppSettings.setBackColor(activity, Color.parseColor(AppSettings.getBackColorName()));
            AppSettings.setTtsTimestamp(activity, actionHandler.ttsTimestamp);
            updateOptionFabs(true);
            actionHandler.applyVoice();
            if (getTextViewer() != null) {
                showSelectionPanel();
                initSwipeListener();
                getTextViewer().getTextInfo();
                getTextViewer().setPagePrevLine(AppSettings.getPagePrevLine());
                getTextViewer().setScrollSmooth(AppSettings.isScrollSmooth());
                getTextViewer().redrawCurrent(true);
            }
        } catch (Exception e) {
        }
    }

    private void onEncodingSelected(DialogInterface dialog, int which) {
        // which is the row of arrEncodeType picked in the dialog; the viewer then takes that
        // encoding and reloads the file.
        dialog.dismiss();
        autoMode = which;
        CatalogEntry entry = CatalogEntry.parse(getTextViewer().getFileName());
        // a file saved with automatic detection keeps the chosen encoding in its name
        if (entry != null && entry.getKind() == TextEncoding.ttAuto) {
            getTextViewer().setEncodeType(TextEncoding.ttUTF8);
            entry.setKind(autoMode);
            getTextViewer().setFileName(entry.toString());
        }
        getTextViewer().setEncodeType(TextEncoding.fromValue(autoMode));
        // The menu bar closes first, as for an open, so that its skip flag lets the text be laid out.
        flushPendingViewsOnFinish();
        getTextViewer().loadPathSafely(getTextViewer().getFileName());
    }

    private void applyBackImageFile(String path) {
        // Sets a file as the text background. Without pro support a non-empty path only shows a
        // toast, while an empty path still clears the file. The viewer changes sit between
        // resetWidthLimit and endUpdate in finally.
        if (!AppSettings.isPro() && path != null && !path.isEmpty()) {
            FileUtils.showToastResource(this, R.string.msg_app_pro_support_only);
            return;
        }
        try {
            getTextViewer().resetWidthLimit();
            getTextViewer().setBackImageAlpha(AppSettings.getImageAlpha());
            getTextViewer().setBackImageBW(AppSettings.isImageBlackWhite());
            getTextViewer().setBackImageRes(AppSettings.getBackImageRes());
            getTextViewer().setBackImageFile(path);
            AppSettings.setBackImageFile(getTextViewer().getBackImageFile());
            AppSettings.setBackImageRes(getTextViewer().getBackImageRes());
            AppSettings.applyBrightness(activity);
            getTextViewer().loadBackImage();
            requestRedraw();
        } catch (Exception e) {
        } finally {
            getTextViewer().endUpdate();
        }
    }

    private void onFileActionConfirmed(String path, DialogInterface dialog, int which) {
        // Deletes the confirmed path through the storage manager, handing it this handler.
        StorageHelper.getManager().deletePaths(activity, handler, path);
    }

    private void applyThemeBackground(int resId, boolean dark) {
        // Applies a built-in theme background: true sets black text on white, false white text on
        // black, always stretched, then the resource image. The first call with empty colours
        // changes no colour but still recomputes the theme colours.
        applyColorScheme("", "");
        getTextViewer().setBackImageMode(BackgroundFit.STRETCH);
        if (dark) {
            applyColorScheme("#FF000000", "#FFFFFFFF");
        } else {
            applyColorScheme("#FFFFFFFF", "#FF000000");
        }
        applyBackImageRes(resId);
    }

    private void applyBackImageRes(int resId) {
        // Like applyBackImageFile but for a resource id; the file path is cleared so the resource
        // is used, and no pro check applies.
        try {
            getTextViewer().resetWidthLimit();
            getTextViewer().setBackImageAlpha(AppSettings.getImageAlpha());
            getTextViewer().setBackImageBW(AppSettings.isImageBlackWhite());
            getTextViewer().setBackImageRes(resId);
            getTextViewer().setBackImageFile("");
            AppSettings.setBackImageFile(getTextViewer().getBackImageFile());
            AppSettings.setBackImageRes(getTextViewer().getBackImageRes());
            AppSettings.applyBrightness(activity);
            getTextViewer().loadBackImage();
            requestRedraw();
        } catch (Exception e) {
        } finally {
            getTextViewer().endUpdate();
        }
    }

    /**
     * Pushes v to the top of the overlay stack and shows it; with redraw true the current top
     * overlay is closed first. The option layer clears the viewer's skip flag and the view menu
     * sets it, the reverse of flushPendingViews, and all corner buttons hide while an overlay is
     * open.
     */
    private synchronized void showOverlayView(View v, boolean redraw) {
        try {
            FileUtils.hideKeyboardFor(this);
            if (v == null) return;
            if (redraw) handleBackKey(false);
            // Removes an earlier entry of the same view so it is not stacked twice.
            for (int i = viewList.size() - 1; i >= 0; i--) {
                if (viewList.get(i) == v) {
                    viewList.remove(i);
                    break;
                }
            }
            if (getTextViewer() != null) {
                if (v == findViewById(R.id.layerTextViewOption)) {
                    getTextViewer().setSkip(false);
                }
                else if (v == getViewMenuLayout()) {
                    getTextViewer().setSkip(true);
                }
            }

            // Either branch leaves v at index 0.
            if (viewList.size() == 0) {
                viewList.add(v);
            }
            else {
                viewList.add(0, v);
            }
            updateOptionFabs(false);
            FileUtils.showView(v);
        } catch (Exception e) {
        }
    }

    private WindowInsets onApplyInsets(View view, WindowInsets insets) {
        // Recomputes the layout height and redraws only when the window has a display cutout; the
        // insets are returned unchanged.
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout != null) {
                        AppSettings.refreshLayoutHeight(this);
            try {
                if (getTextViewer() != null) {
                    getTextViewer().getTextInfo();
                    getTextViewer().redrawCurrent(true);
                }
            } catch (Exception e) {
            }
        }
        return insets;
    }

    private void clearBackImage() {
        // Removes both kinds of background image from settings and viewer, then replaces the
        // layout's background drawable with the viewer's plain back colour.
        AppSettings.setBackImageFile("");
        AppSettings.setBackImageRes(0);
        AppSettings.applyBrightness(activity);
        getTextViewer().setBackImageFile("");
        getTextViewer().setBackImageRes(0);
        getTextViewer().loadBackImage();
        try {
            View v = findViewById(R.id.layoutViewText);
            if (v != null) {
                v.setBackground(null);
                v.setBackgroundColor(Color.parseColor(getTextViewer().getBackColor()));
            }
        } catch (Exception e) {
        }
    }

    /**
     * The view-menu and quick-menu auto-scroll icons must both be found, or neither changes; true
     * shows the pause icon.
     */
    private void updateAutoScrollIcons(boolean active) {
        LinearLayout linearLayout = getViewMenuLayout();
        if (linearLayout == null) return;
        LinearLayout quickMenu = findViewById(R.id.layerTextView_QuickMenu);
        if (quickMenu == null) return;
        ImageView imageView = linearLayout.findViewById(R.id.btnAutoScroll);
        if (imageView == null) return;
        ImageView imageButton = quickMenu.findViewById(R.id.btnTextView_Side_AutoScroll);
        if (imageButton == null) return;
        int imageIndex = R.drawable.ic_media_play;
        if (active) {
            imageIndex = R.drawable.ic_media_pause;
        }
        imageView.setImageResource(imageIndex);
        imageButton.setImageResource(imageIndex);
    }

    private void searchText(boolean forward, char[] pattern, int origin) {
        // Runs on the search worker. Each step searches from findIndex, records the match and
        // moves findIndex past it; the loop ends when paused is set, when findIndex leaves the
        // buffer, or when no match is found, the last two by running finishFind on the UI thread.
        int start = findIndex;
        while (!paused) {
            if (findIndex >= getTextViewer().getFileBufLen() || !forward && findIndex <= 0) {
                activity.runOnUiThread(this::finishFind);
                return;
            }
            int found;
            if (forward) {
                found = getTextViewer().indexOfForward(findIndex, pattern, true);
            } else {
                // Backward search starts pattern.length + 1 characters before findIndex.
                found = getTextViewer().lastIndexOfBackward(findIndex - pattern.length - 1, pattern, true);
            }
            if (found < 0) {
                activity.runOnUiThread(this::finishFind);
                return;
            }
            int distance;
            if (forward) {
                distance = pattern.length + found - start;
                // Forward, the next step starts pattern length plus 200 past the match start: a
                // 4-character match at 1000 moves findIndex to 1204, so another match starting
                // between 1001 and 1203 is not recorded. Backward, findIndex moves 200 before the
                // match.
                findIndex = pattern.length + found + 200;
            } else {
                distance = origin - found - start;
                findIndex = found - 200;
            }
            getViewController().addResult(found, false);
            // refresh the screen after every 1 MB searched
            if (distance >= 1048576) {
                // After at least 1,048,576 characters of progress since the last mark, the mark
                // moves up and a redraw is posted so results found so far are shown.
                start = findIndex;
                activity.runOnUiThread(() -> requestRedraw());
            }
        }
    }

    private void updateTtsIcons(boolean active) {
        // Sets both speech icons from the controller's active flag (the speak-off icon while
        // active), then shows the pause button with a pause icon only when the argument and the
        // active flag are both true; the button is hidden while inactive.
        boolean speaking = actionHandler.isActive();
        active = (active && speaking);
        LinearLayout linearLayout = getViewMenuLayout();
        if (linearLayout == null) return;
        LinearLayout quickMenu = findViewById(R.id.layerTextView_QuickMenu);
        if (quickMenu == null) return;
        ImageView imageView = linearLayout.findViewById(R.id.btnTTS);
        if (imageView == null) return;
        ImageView imageButton = quickMenu.findViewById(R.id.btnTextView_Side_TTS);
        if (imageButton == null) return;
        int imageIndex = R.drawable.ic_btn_speak_on;
        if (speaking) {
            imageIndex = R.drawable.ic_btn_speak_off;
        }
        imageView.setImageResource(imageIndex);
        imageButton.setImageResource(imageIndex);
        updateTtsPauseButton(active, !speaking);
        AppSettings.setTtsActive(this, speaking && active);
    }

    private void saveReadingState() {
        // Touch callback from the viewer.
        AppSettings.refreshLayoutState(activity, wakeLock, coordinatorLayout);
    }

    private void updateTtsPauseButton(boolean active, boolean hide) {
        LinearLayout quickMenu = findViewById(R.id.layerTextView_QuickMenu);
        if (quickMenu == null) return;
        ImageView imageButton = quickMenu.findViewById(R.id.btnTextView_Side_TTS_Pause);
        if (imageButton == null) return;
        imageButton.setImageResource((active ? R.drawable.ic_media_pause : R.drawable.ic_media_play));
        if (hide) FileUtils.hideView(imageButton);
        else FileUtils.showView(imageButton);
        // Also stores the shown state in the static ready flag and re-runs showSelectionMenu,
        // which stops reading when speech is disabled.
        ready = active;
        showSelectionMenu();
    }

    private void requestRedraw() {
        // Posts TXT_FIND_REFRESH; the search worker reaches it through runOnUiThread.
        sendHandlerMessage(TXT_FIND_REFRESH);
    }

    private void applyLayoutBackground(String color) {
        // Sets a solid colour, then, when the viewer renders a background bitmap for the layout's
        // current size and it converts to a drawable, that drawable replaces the colour.
        try {
            View v = findViewById(R.id.layoutViewText);
            if (v != null) {
                v.setBackgroundColor(Color.parseColor(color));

                Bitmap bm = getTextViewer().renderBackground(v.getWidth(), v.getHeight());
                Drawable background = FileUtils.toDrawable(activity, bm);
                if (background != null) v.setBackground(background);
            }
        } catch (Exception ex) {
        }
    }

    private void updateOptionFabs(boolean visible) {
        try {
            // Hides all four corner buttons, then shows only the one for the configured corner
            // when visible is true; any corner other than the three listed shows the top-right
            // button.
            FloatingActionButton TR = findViewById(R.id.fabTextViewOption_TopR);
            FloatingActionButton BL = findViewById(R.id.fabTextViewOption_BottomL);
            FloatingActionButton BR = findViewById(R.id.fabTextViewOption_BottomR);
            FloatingActionButton TL = findViewById(R.id.fabTextViewOption_TopL);
            ThemeHelper.setAlphaByLevel(TR);
            ThemeHelper.setAlphaByLevel(TL);
            ThemeHelper.setAlphaByLevel(BL);
            ThemeHelper.setAlphaByLevel(BR);

            FileUtils.hideView(TR);
            FileUtils.hideView(BL);
            FileUtils.hideView(BR);
            FileUtils.hideView(TL);

            if (visible) {
                Corner corner = AppSettings.getCorner();
                if (corner == Corner.TOP_LEFT) {
                    FileUtils.showView(TL);
                } else if (corner == Corner.BOTTOM_LEFT) {
                    FileUtils.showView(BL);
                } else if (corner == Corner.BOTTOM_RIGHT) {
                    FileUtils.showView(BR);
                } else {
                    FileUtils.showView(TR);
                }
            }
        } catch (Exception e) {
        }
    }

    private void toggleCheckedOption(CheckedTextView v, View view) {
        // Brightness check box: the new state is stored, brightness applied and settings saved.
        v.setChecked(!v.isChecked());
        AppSettings.setOptionChecked(view.getContext(), v.isChecked());
        AppSettings.applyBrightness(activity);
        AppSettings.save(view.getContext());
    }

    private void updateListButtons() {
        try {
            if (getTextViewer() == null) return;
            LinearLayout linearLayout = getViewMenuLayout();
            if (linearLayout == null) return;
            // The table-of-contents button is shown only when the zip list exists and the TOC list
            // has more than one entry; the folder button only when the folder list has more than
            // one.
            if (getTextViewer().getZipList() != null && getTextViewer().getTocList().size() > 1) {
                FileUtils.showView(linearLayout.findViewById(R.id.btnFileList));
                FileUtils.setViewEnabled(linearLayout.findViewById(R.id.btnFileList), true);
            } else {
                FileUtils.hideView(linearLayout.findViewById(R.id.btnFileList));
                FileUtils.setViewEnabled(linearLayout.findViewById(R.id.btnFileList), false);
            }

            if (getTextViewer().getFolderListLast() != null && getTextViewer().getFolderListLast().size() > 1) {
                FileUtils.showView(linearLayout.findViewById(R.id.btnFolderList));
                FileUtils.setViewEnabled(linearLayout.findViewById(R.id.btnFolderList), true);
            } else {
                FileUtils.hideView(linearLayout.findViewById(R.id.btnFolderList));
                FileUtils.setViewEnabled(linearLayout.findViewById(R.id.btnFolderList), false);
            }
        } catch (Exception e) {
        }
    }

    private void applyFontSettings() {
        try {
            // Applies the chosen font, unless the reopen-last-book option is on and loadBook
            // succeeds with BookNavigator's current path.
            if (AppSettings.isReopenLastBook() && !BookNavigator.getCurrentPath().isEmpty() && loadBook(BookNavigator.getCurrentPath())) {
                    return;
            }

            int fontIdx = AppSettings.getFontKind();
            final int fontStyle = (AppSettings.isBold() ? 1 : 0);
            // Key of the wanted font state, e.g. kind 1, bold, no shadow gives "1#1#0"; when
            // currentPath already equals it (ignoring case) nothing is reloaded.
            String path = fontIdx + "#" + fontStyle + "#" + (AppSettings.isFontShadow() ? 1 : 0);

            // The user font adds its name to the key
            if (fontIdx == 3) {
                path += "#" + AppSettings.getUserFontName();
            }

            if (currentPath != null && !currentPath.isEmpty() && currentPath.equalsIgnoreCase(path))
                return;

            // Load the selected typeface
            switch (fontIdx) {
                // Kinds 1 and 2 are bundled asset fonts, 3 is the user font file, and anything
                // else the default typeface.
                case 1:
                    typeface = Typeface.createFromAsset(getAssets(), "fonts/iropkebatangm.otf");
                    break;
                case 2:
                    typeface = Typeface.createFromAsset(getAssets(), "fonts/nixgonfonts.otf");
                    break;
                case 3:
                    // loadTypeface gives null when the file is missing or fails to load, and the
                    // viewer is then left unchanged.
                    typeface = loadTypeface(AppSettings.getUserFontName());
                    break;
                default:
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    break;
            }

            if (getTextViewer() != null && typeface != null) {
                getTextViewer().setTextView(findViewById(R.id.txtPreview));
                if (getTextViewer().applyTypeface(typeface, fontStyle)) {
                    // The key is saved only when the viewer accepts the typeface, so a failed
                    // apply is tried again on the next call.
                    currentPath = path;
                }
                getTextViewer().setFontShadow(AppSettings.isFontShadow());
                getTextViewer().invalidateView();
            }
        } catch (Exception e) {
        }
    }

    private void onBackAction() {
        // Back-key policy: modes 0 and 1 finish at once, mode 2 needs two presses within 300 ms,
        // and other modes do nothing.
        int mode = AppSettings.getBackKeyMode();
        long now = System.currentTimeMillis();
        if (mode == 0) {
            finish();
        } else if (mode == 1) {
            finish();
        } else if (mode == 2) {
            // a second press within 300 ms is needed
            if (now - lastBackPressTime < 300L) {
                // Presses at 1000 and 1250 ms finish; at 1000 and 1400 ms the second press becomes
                // the new first press.
                lastBackPressTime = 0L;
                finish();
            } else {
                lastBackPressTime = now;
            }
        }
    }

    private void onMenuKeyClick(View view) {
        // Corner-button click; ignored while the keep-menu setting is on.
        if (!AppSettings.isKeepMenu()) handleStartRead();
    }

    private void onOptionMoreClick(View v) {
        // Opens the quick menu through hideMenuBar after closing other overlays.
        hideMenuBar();
    }


    private void setUserFont(String fontPath) {
        // The path is stored before the pro check; without pro support a non-empty path shows a
        // toast and returns before settings are saved or the font applied.
        AppSettings.setUserFontPath(fontPath);

        if (AppSettings.isProVersion() == false && (fontPath != null && fontPath.isEmpty() == false)) {
            FileUtils.showToastResource(this, R.string.msg_app_pro_support_only);
            return;
        } else {
            String path = AppSettings.getUserFontPath();
            if (path != null && path.isEmpty() == false) {
                // Font source type 3 (user font) is set only for a non-empty path.
                AppSettings.setFontSourceType(3);
            }
        }
        AppSettings.saveSettings(activity);

        applyFontSettings();
    }

    private boolean handleBackKey(boolean finish) {
        // With finish true, a press first stops auto-scroll or speech, one per press; otherwise,
        // or when neither runs, it closes overlays through flushPendingViews(false). Returns
        // whether anything was stopped or closed.
        FileUtils.hideKeyboardFor(this);

        if (finish && getTextViewer().isScrolling()) {
            getTextViewer().stopAutoScroll();
            return true;
        } else if (finish && actionHandler.isActive()) {
            sendHandlerMessage(99993);
            return true;
        } else {
            return flushPendingViews(false);
        }
    }

    private void showPage(int page) {
        getTextViewer().setPage(page);
    }

    private void initHandler() {
        if (handler == null) {
            // Created once; its callback routes every message through onHandlerMessage into
            // handleViewCommand.
            handler = new Handler(Looper.getMainLooper(), message -> onHandlerMessage(message));
        }
        // Handed to AppSettings so code outside this class can post commands here.
        AppSettings.setHandler(handler);
    }

    private boolean flushPendingViewsOnFinish() {
        // Closes every overlay, not just the top one.
        return flushPendingViews(true);
    }

    private void showPageOnUiThread(int page) {
        runOnUiThread(() -> showPage(page));
    }

    private void initViewLayout() {
        try {
            // Opens the option panel: spacers and layout height are updated, labels refreshed and
            // the banner container attached before the panel is pushed.
            AppSettings.applyNavigationSpacer(this, (Space) findViewById(R.id.spaceNaviBar), true);
            AppSettings.refreshLayoutHeight(this);
            FileUtils.hideKeyboardFor(this);
        } catch (Exception ignored) {
        }

        try {
            refreshSettingsViews();
            viewHelper.onContainerChanged(menuLayout);
            showOverlayView(findViewById(R.id.layerTextViewOption), false);
        } catch (Exception ignored) {
        }
    }

    private void releaseFileLoader() {
        try {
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

            // The dialog gets a one-based page number and the page count; the selection goes to
            // showPage on the UI thread.
            int page = getTextViewer().getInfo_Page() + 1;
            int pageMax = getTextViewer().getInfo_PageMax();
            PageMoveDialog.showPageMove(this, getViewMenuLayout(), page, pageMax, true, selected -> showPageOnUiThread(selected));
        } catch (Exception ignored) {
        }
    }

    private void unregisterReceivers() {
        try {
            ReceiverHub.unregister(this, ViewType.TEXT);
            // The media-session mode is reset unless the keep-media-session setting is on.
            if (AppSettings.isKeepMediaSession() == false) {
                MediaSessionHelper.resetMode(viewType);
            }
        } catch (Exception ignored) {
        }
    }

    private void closeAllPanels() {
        // Closes the top overlay, saving settings first when the option panel is visible; also
        // shows the corner button and detaches the banner container.
        if (FileUtils.isViewVisible(findViewById(R.id.layerTextViewOption))) {
            AppSettings.saveSettings(activity);
        }
        ListHelper.setFlag(true);
        FileUtils.hideKeyboardFor(this);
        updateOptionFabs(true);
        viewHelper.onContainerChanged(null);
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
        // Binds the three built-in font buttons and draws each label in its own font; the asset
        // loads are tried separately so one failing does not affect the other.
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
        // setUserFont runs only when the user font is the stored source, and may show the pro-only
        // toast.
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
            // Unregisters first, so repeated calls from onCreate and onResume leave a single
            // registration. The per-minute time tick re-checks the sleep timer and battery
            // broadcasts go to updateBattery; media buttons are then mapped to configured read
            // actions.
            unregisterReceivers();
            ReceiverHub.register(this, new ReceiverHub.ActionHandler(ViewType.TEXT) {
                @Override
                public void onAction(Context context, String action, Intent intent) {
                    if (action == null) return;

                    try {
                        if (action.contains("android.intent.action.TIME_TICK")) {
                            AppSettings.onTimeTick(ReaderActivity.this.activity, ReaderActivity.this.wakeLock,
                                    ReaderActivity.this.coordinatorLayout, false);
                            ReaderActivity.this.checkSleepTimer();
                        } else if (action.contains("android.intent.action.BATTERY_CHANGED")) {
                            AppSettings.updateBattery(ReaderActivity.this.activity, intent);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            checkSleepTimer();
            AppSettings.updateBattery(this, null);
            MediaSessionHelper.setEnabled(AppSettings.isTextBtUse());
            MediaSessionHelper.startSession(this, viewType, null);
            MediaSessionHelper.setControls(new MediaSessionHelper.MediaControls() {
                @Override
                public boolean onPlay() {
                    // Play, stop and play/pause each run their configured read action and always
                    // report handled.
                    ReadAction action = AppSettings.getMediaPlayAction();
                    ReaderActivity.this.runReadAction(action);
                    return true;
                }

                public boolean onStop() {
                    ReadAction action = AppSettings.getMediaStopAction();
                    ReaderActivity.this.runReadAction(action);
                    return true;
                }

                public boolean onPlayPause() {
                    ReadAction action = AppSettings.getMediaPlayPauseAction();
                    ReaderActivity.this.runReadAction(action);
                    return true;
                }

                @Override
                public boolean onPrevious() {
                    // Previous and next are left unhandled (false) while speech is active or when
                    // their action is NONE.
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
                public boolean onNext() {
                    if (ReaderActivity.this.actionHandler.isActive() == false) {
                        ReadAction action = AppSettings.getMediaNextAction();
                        if (action != ReadAction.NONE) {
                            ReaderActivity.this.runReadAction(action);
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean onPause() {
                    // Pause is treated the same as play.
                    return onPlay();
                }

                @Override
                public boolean onVolumeUp() {
                    ReaderActivity.this.runReadAction(AppSettings.getVolumeUpAction());
                    return true;
                }

                @Override
                public boolean onVolumeDown() {
                    ReaderActivity.this.runReadAction(AppSettings.getVolumeDownAction());
                    return true;
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void cancelScrollTimer() {
        try {
            // Cancels and clears autoScrollTimer when one exists.
            Timer timer = autoScrollTimer;
            if (timer != null) {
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

    private void runReadAction(ReadAction action) {
        // Maps a media or volume-key action: TTS toggles reading, page actions go through
        // moveToPage so speech follows the page, and file actions open the adjacent file after
        // stopping reading.
        if (action == ReadAction.TTS) {
            if (actionHandler.isActive() == false) {
                restartPlayback(false);
            } else {
                stopReading();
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
            CatalogEntry entry = CatalogEntry.parse(getTextViewer().getFileName());
            if (entry == null) return;

            // The dialog deletes the entry's path, not the full catalog string.
            String path = entry.getPath();
            String message = FileUtils.getStringRes(this, R.string.dlg_file_del);

            AlertDialog.Builder builder = FileUtils.createDialogBuilder(activity);
            builder.setTitle(FileUtils.getStringRes(this, R.string.file_del))
                    .setMessage(message)
                    .setPositiveButton(FileUtils.getStringRes(this, R.string.btn_ok), (dialog, which) -> onFileActionConfirmed(path, dialog, which))
                    .setNegativeButton(FileUtils.getStringRes(this, R.string.btn_cancel), null);

            // The dismiss listener is attached only from API 17.
            if (Build.VERSION.SDK_INT >= 17) {
                builder.setOnDismissListener(dialog -> dismissDialog(dialog));
            }
            ThemeHelper.styleDialog(builder);
        } catch (Exception ignored) {
        }
    }

    private void finishFind() {
        try {
            // Ends a search: posts the count refresh, toasts whether any result was found, and
            // stops the worker.
            sendHandlerMessage(TXT_FIND_REFRESH);
            if (getViewController().getResultCount() > 0) {
                FileUtils.showToastResource(activity, R.string.msg_find_result_done);
            } else {
                FileUtils.showToastResource(activity, R.string.msg_find_result_no);
            }
        } catch (Exception ignored) {
        }

        stopFind();
    }

    private void initTextOptions() {
        // Binds the text-conversion check boxes and sets the labels of list-valued options from
        // their arrays and stored codes.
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

        FileUtils.setPaddingById(this, R.id.txtWordWrapType, R.array.arrWordWrapType, AppSettings.getWordWrapType().getCode());

        CheckedTextView chkImageUse = (CheckedTextView) findViewById(R.id.chkImgUse);
        if (chkImageUse != null) {
            chkImageUse.setChecked(AppSettings.isTextImageUse());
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

        FileUtils.setPaddingById(this, R.id.txtVertMode, R.array.arrTextView_VertMode, AppSettings.getVertMode().getValue());
        FileUtils.setPaddingById(this, R.id.txtRubyType, R.array.arrRubyType, AppSettings.getRubyType().getCode());
    }

    private void updateSleepTimer() {
        try {
            // Turns the stored auto-stop choice into an end time: 30, 60 and 90 minutes and 2
            // hours are 1,800,000 to 7,200,000 ms, and any other choice means off.
            SleepTimer sleepTimer = AppSettings.getTtsAutoStop();
            long duration;
            if (sleepTimer == SleepTimer.MIN_30) {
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
                // With MIN_30 chosen at time T, ttsTimestamp becomes T + 1,800,000.
                actionHandler.ttsTimestamp = 0L;
            } else {
                actionHandler.ttsTimestamp = System.currentTimeMillis() + duration;
            }
        } catch (Exception ignored) {
        }
    }

    private void applyActivitySettings() {
        AppSettings.applyScreenOptions(this);
    }

    private boolean onMenuItemClick(MenuItem item) {
        try {
            // Menu item ids are ViewAction codes; returns true even when the action throws.
            handleMenuAction(ViewAction.fromCode(item.getItemId()));
        } catch (Exception ignored) {
        }
        return true;
    }

    private void initLayoutOptions() {
        // Binds the layout-option controls and sets their labels from stored values.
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

        FileUtils.setPaddingById(activity, R.id.txtTextArrange, R.array.arrTextArrange, AppSettings.getTextArrange().getCode());

        CheckedTextView chkRubyUse = (CheckedTextView) findViewById(R.id.chkRubyUse);
        if (chkRubyUse != null) {
            chkRubyUse.setChecked(AppSettings.isRubyUse());
            chkRubyUse.setOnClickListener(v -> toggleRubyUse(chkRubyUse, v));
        }

        FileUtils.setPaddingById(this, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getCode());

        CheckedTextView chkSplitLine = (CheckedTextView) findViewById(R.id.chkSplitLine);
        if (chkSplitLine != null) {
            chkSplitLine.setChecked(AppSettings.isSplitLine());
            chkSplitLine.setOnClickListener(v -> toggleSplitLine(chkSplitLine, v));
        }

        FileUtils.setPaddingById(this, R.id.txtBidiMode, R.array.arrViewDirect_Text, AppSettings.getBidiMode().getCode());
    }

    private void checkSleepTimer() {
        try {
            // Stops speech through 99993 once the end time has passed and clears it; the stored
            // timestamp is written on every call. The minute time tick calls this, so a timer ends
            // up to about a minute after its end time.
            long endTime = actionHandler.ttsTimestamp;
            if (endTime > 0L && endTime <= System.currentTimeMillis()) {
                actionHandler.ttsTimestamp = 0L;
                sendHandlerMessage(99993);
            }
            AppSettings.setTtsTimestamp(this, actionHandler.ttsTimestamp);
        } catch (Exception ignored) {
        }
    }

    private void stopFind() {
        try {
            // The worker checks paused at each loop step, so it stops after its current step; the
            // count label is refreshed right away.
            paused = true;
            getViewController().notifyChanged();
            FileUtils.setTextIfChanged(findViewById(R.id.txtFindCount), "" + getViewController().getResultCount());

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
                loaderThread = null;
            }
        } catch (Exception ignored) {
        }
    }

    private boolean onRubyTypeMenuClick(MenuItem item) {
        try {
            // Item id is a TextFormat code; the file reloads only when ruby display is on and the
            // type actually changed.
            AppSettings.setRubyType(TextFormat.fromCode(item.getItemId()));
            AppSettings.saveSettings(activity);
            FileUtils.setPaddingById(activity, R.id.txtRubyType, R.array.arrRubyType, AppSettings.getRubyType().getCode());

            if (getTextViewer().getRubyType() != AppSettings.getRubyType()) {
                getTextViewer().setRubyType(AppSettings.getRubyType());
                if (AppSettings.isRubyUse()) {
                    getTextViewer().loadPathSafely(getTextViewer().getFileName());
                }
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    private void applyBlackTheme() {
        try {
            // Switches to the black theme while keeping the stored theme name.
            String themeName = AppSettings.getThemeName();
            ThemeHelper.setTheme(this, ThemeColor.BLACK);
            ListHelper.setFlag(false);
            AppSettings.setThemeName(themeName);
            AppSettings.refreshLayoutHeight(this);
        } catch (Exception ignored) {
        }
    }

    private void startSleepTimer() {
        updateSleepTimer();
        checkSleepTimer();
    }

    private void startFind(boolean forward) {
        try {
            // Starts the search worker for the text in filePath. stopFind sets paused, so it must
            // run before paused is cleared; findIndex below 0 starts at the current row. The
            // buffer length at this moment is passed as origin.
            char[] chars = TextBuffer.toChars(filePath);
            if (chars == null) return;

            FileUtils.hideKeyboardFor(activity);
            stopFind();
            paused = false;

            if (findIndex < 0) {
                findIndex = getTextViewer().getLineStart(getTextViewer().getRow());
            }

            int fileBufLen = getTextViewer().getFileBufLen();
            Runnable runnable = () -> searchText(forward, chars, fileBufLen);
            (loaderThread = new Thread(runnable)).start();
        } catch (Exception ignored) {
        }
    }

    private boolean onViewTypeMenuClick(MenuItem item) {
        try {
            // Item id is the stored view type, applied with the viewer's view type.
            AppSettings.setTextViewType(item.getItemId());
            AppSettings.saveSettings(activity);
            AppSettings.applyViewType(activity, getTextViewer().getViewType());
        } catch (Exception ignored) {
        }
        return true;
    }

    private void reapplyColorScheme() {
        // Re-sends the viewer's own colours so the theme colours are derived again.
        applyColorScheme(getTextViewer().getFontColor(), getTextViewer().getBackColor());
    }

    private void cancelSleepTimer() {
        // Clearing the end time and calling checkSleepTimer stores 0, turning the timer off.
        actionHandler.ttsTimestamp = 0L;
        checkSleepTimer();
    }

	private PenRemoteManager penRemoteManager = null;

	private boolean handleMetaKey(int code, KeyEvent event) {
		// Handles hardware keys on key-up when no dialog or option panel is open. With modifiers,
		// Alt is checked first, then Shift, then Ctrl, and any other key under a modifier returns
		// false; plain keys page, change split mode, spacing and font size, or open find.
		if (BaseDialog.hasDialogs()) return false;
		if (isOptionLayerShown()) return false;
		if (code == KeyEvent.KEYCODE_UNKNOWN) return false;

		try {
			int state = event.getMetaState();

			if (state != 0) {
				// Alt: B bookmarks, T table of contents, E or F folder list, arrows scroll by one
				// row.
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
					// Shift: 1, 2 and ` set the split mode, V steps the text direction, arrows
					// change margins, - and = the line spacing, [ and ] the split margin.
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
						// The next direction code is the current one plus 1; applyBidiMode falls
						// back to LEFT_RIGHT when fromCode rejects it.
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
					// Ctrl with up or page-up goes to the first page, with down or page-down to
					// the last, never below page 0.
					if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_PAGE_UP) {
						getTextViewer().setPage(0);    // 처음
						return true;
					} else if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_PAGE_DOWN) {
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
				// Without modifiers, 1, 2 and ` set split mode AUTO, SPLIT and NONE.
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
					// TAB steps to the next split mode and wraps: with 3 entries in arrTextSplit,
					// code 2 becomes 3, which is not below 3, so code 0.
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
				// With the pass-through setting, the settings key goes to the default key-up
				// handling.
				if (AppSettings.isSettingsKeyPassThrough()) {
					return super.onKeyUp(code, event);
				}
				// Opens the option panel only when the quick menu is not locked and neither speech
				// nor auto-scroll runs; otherwise shows the quick menu.
				if (!AppSettings.isQuickMenuLocked() && !actionHandler.isActive() && !getTextViewer().isScrolling()) {
					initViewLayout();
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

	private boolean onSplitModeSelected(MenuItem item) {
		try {
			int nc = item.getItemId();
			// Item id is the SplitMode code.
			getTextViewer().setSplitMode(SplitMode.fromCode(nc));
			AppSettings.setSplitMode(SplitMode.fromCode(nc));
			AppSettings.save(activity);
			FileUtils.setPaddingById(activity, R.id.txtSplitMode,
				R.array.arrTextSplit, AppSettings.getSplitMode().getCode());
		} catch (Exception e) {}
		return true;
	}

	private void applyColorScheme(String fontColor, String backColor) {
		// Sets text and back colours, where an empty string keeps the current colour, stores the
		// non-empty ones, and derives theme colours: textColor becomes the back colour and the
		// logo colour blends font and back at ratio 0.6.
		try {
			getTextViewer().resetWidthLimit();
			if (!fontColor.isEmpty()) {
				getTextViewer().setFontColor(fontColor);
			}
			if (!backColor.isEmpty()) {
				getTextViewer().setBackColor(backColor);
			}

			// Ends the batch opened by resetWidthLimit.
			getTextViewer().endUpdate();
			if (!fontColor.isEmpty()) {
				AppSettings.setFontColor(getTextViewer().getFontColor());
			}
			if (!backColor.isEmpty()) {
				AppSettings.setBackColor(getTextViewer().getBackColor());
			}

			float ratio = 0.6f;
			textColor = getTextViewer().getBackColor();
			String logoTextColor = getTextViewer().getFontColor();
			String logoTextColor2 = FileUtils.blendHexColors(logoTextColor, textColor, ratio);

			AppSettings.applyBackColor(this, Color.parseColor(textColor));
			AppSettings.applyThemeColors(this, logoTextColor2, textColor);
			AppSettings.save(activity);
		} catch (Exception e) {}
	}

	private void dispatchAction(PageAction action, boolean last, boolean auto) {
		try {
			// Runs a pen-remote action only when tap actions are enabled and last is true, which
			// for swipes means right or up, so left and down swipes do nothing. PAGE_MOVE moves
			// forward when auto is true.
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
			// Item id is the LineEditMode code; the file reloads only when the arrangement
			// changed.
			LineEditMode nc = LineEditMode.fromCode(item.getItemId());
			AppSettings.setTextArrangeType(nc);
			AppSettings.save(activity);
			FileUtils.setPaddingById(activity, R.id.txtTextArrange, R.array.arrTextArrange, AppSettings.getTextArrangeType().getCode());
			if (getTextViewer().getTextArrangeType() != AppSettings.getTextArrangeType()) {
				getTextViewer().setTextArrangeType(AppSettings.getTextArrangeType());
				getTextViewer().loadPathSafely(getTextViewer().getFileName());
			}
		} catch (Exception e) {}
		return true;
	}

	private void updateTtsState() {
		// Pauses while the engine speaks and resumes otherwise; does nothing while speech is
		// inactive.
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
			// Item id is a ReadingDirection code; the viewer takes it without reloading.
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

	private void restartPlayback(boolean stopped) {
		// Starts or stops reading. Panels close and the synthesizer's maximum length is set from
		// the delay setting first; an active controller is stopped, otherwise auto-scroll stops,
		// the quick menu opens, and the controller restarts with stopped as its language-dialog
		// flag.
		closeAllPanels();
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

	private void handleStartRead() {
		try {
			// Corner-button action: opens the quick menu while speech or auto-scroll runs,
			// otherwise the view menu through 2409.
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
			// Item id is the SelectionUnit code.
			int nc = item.getItemId();
			getTextViewer().setWordWrapType(SelectionUnit.fromCode(nc));
			AppSettings.setWordWrapType(SelectionUnit.fromCode(nc));
			AppSettings.save(activity);
			FileUtils.setPaddingById(activity, R.id.txtWordWrapType,
				R.array.arrWordWrapType, AppSettings.getWordWrapType().getCode());
		} catch (Exception e) {}
		return true;
	}

	private void toggleTts() {
		try {
			// Toggles pause and resume when active, and starts reading otherwise.
			if (actionHandler.isActive()) {
				updateTtsState();
			} else {
				restartPlayback(false);
			}
		} catch (Exception ignored) {
		}
	}

	private void tryOpenFile(String fullFileName) {
		try {
			// Opens a catalog entry after closing all overlays: an existing local file goes to
			// openFile with AUTO type, a missing one whose name is a URI goes to the storage
			// manager, and anything else shows file-not-found.
			flushPendingViewsOnFinish();
			if (fullFileName == null || fullFileName.isEmpty()) return;

			CatalogEntry entry = CatalogEntry.parse(fullFileName);
			if (entry == null) return;

			File file = new File(entry.getName());
			if (!file.exists()) {
				if (StoragePaths.isUri(this, fullFileName)) {
					StorageHelper.getManager().openWithMode(this, handler, fullFileName, DisplayType.AUTO, false);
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
		// Its result is the Handler.Callback result, so true stops the Handler's own handleMessage
		// from running.
		return handleViewCommand(msg.what);
	}

	private void stopReading() {
		// The stop is posted, so speech actually stops later on the handler; the selection block
		// and auto-scroll are cleared right away.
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
			// Font variants 0 to 2 match the three built-in font buttons.
			AppSettings.setFontVariant(0);
			AppSettings.save(activity);
			applyFontSettings();
		} catch (Exception e) {}
	}

	private void updateDelayTimeText(TextView texView) {
		// Shows the delay as "<n>ms" when positive, e.g. 500 gives "500ms", and otherwise the
		// first entry of arrTTS_DelayTime.
		if (texView == null) return;

		try {
			String defaultText = FileUtils.getStringArrayItem(this, R.array.arrTTS_DelayTime, 0);
			int value = AppSettings.getTtsDelayTime();
			String label = value > 0 ? value + "ms" : defaultText;
			texView.setText(label);
		} catch (Exception e) {}
	}

	private void dismissOptionDialog() {
		try {
			// Disconnects the pen remote and drops the manager, so initSwipeListener creates a new
			// one on resume.
			if (colorPicker != null) {
				colorPicker.disconnect(this);
			}
			colorPicker = null;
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

	private boolean flushPendingViews(boolean force) {
		boolean result;
		// Closes pending UI, starting with any popup or the page-move dialog. Without force, an
		// overlay is closed only when nothing was closed before, and only the top one; with force,
		// every overlay. Closing the option layer sets the viewer's skip flag and closing the view
		// menu clears it; an empty stack clears it and shows the corner button. Returns whether
		// anything closed.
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
			// Bold toggle; the font is reapplied, and its cache key includes the bold flag, so it
			// reloads.
			checkedTextView.setChecked(!checkedTextView.isChecked());
			AppSettings.setFontStyleFlag(checkedTextView.isChecked());
			AppSettings.save(activity);
			applyFontSettings();
		} catch (Exception e) {}
	}

	private Typeface loadTypeface(String typefacePath) {
		// With the flag true createTypeface has no default fallback, so a missing file yields
		// null.
		return createTypeface(typefacePath, true);
	}

	private void onToggleOptionTwoClick(CheckedTextView checkedTextView, View param) {
		try {
			// Shadow toggle, built the same way as the bold toggle.
			checkedTextView.setChecked(!checkedTextView.isChecked());
			AppSettings.setFontEffectFlag(checkedTextView.isChecked());
			AppSettings.save(activity);
			applyFontSettings();
		} catch (Exception e) {}
	}

	private Typeface createTypeface(String path, boolean useSystemFont) {
		// Builds a typeface from a font file; an empty path, missing file or failed load gives
		// null, or the default typeface when useSystemFont is false, and a null path gives null
		// through the catch.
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
			// Hanja conversion toggle, stored from the viewer's value.
			checkedTextView.setChecked(!checkedTextView.isChecked());
			getTextViewer().setChangeHanja(checkedTextView.isChecked());
			AppSettings.setChangeHanja(getTextViewer().getChangeHanja());
			AppSettings.save(activity);
		} catch (Exception e) {
		}
	}

	private void showExitDialog(LaunchAction type) {
		showConfirmDialog(type, "");
	}

	private String getLanguageName(String code) {
		// Builds a "display name (native name)" label, e.g. "de" in an English locale gives
		// "German (Deutsch)"; empty or null codes, or a failure, use the system-language string.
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
			// Japanese conversion toggle, stored from the viewer's value.
			checkedTextView.setChecked(!checkedTextView.isChecked());
			getTextViewer().setChangeJapan(checkedTextView.isChecked());
			AppSettings.setChangeJapan(getTextViewer().getChangeJapan());
			AppSettings.save(activity);
		} catch (Exception e) {}
	}

	private void showConfirmDialog(LaunchAction type, String fileName) {
		try {
			// The type is kept in exitAction for the listener; dismissAll first leaves only this
			// dialog open. Exit types finish the activity on confirm, and the open types pass the
			// dialog's tag to tryOpenFile.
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

			BaseDialog.dismissAll();
			new ExitConfirmDialog(this, "", title, fileName, new ExitConfirmDialog.MessageDialogListener() {
				@Override
				public void onCancel(ExitConfirmDialog dlg) {}

				@Override
				public void onConfirm(ExitConfirmDialog dlg, String tag) {
					if (exitAction == LaunchAction.APP_EXIT || exitAction == LaunchAction.VIEW_EXIT) {
						finish();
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

	private void onToggleImageClick(CheckedTextView checkedTextView, View param) {
		try {
			// Image toggle; it also deletes the text files in the directory from getEzviewDir.
			checkedTextView.setChecked(!checkedTextView.isChecked());
			getTextViewer().setImgUse(checkedTextView.isChecked());
			AppSettings.setImgUse(getTextViewer().isImageEnabled());
			AppSettings.save(activity);
			FileUtils.clearTextFiles(activity, FileUtils.getEzviewDir(activity));
		} catch (Exception e) {}
	}

	private void updateFileInfo() {
		try {
			// Sets the title and the view menu's file-name label from the key built for the file
			// name, hides the file-info label, and runs showSelectionMenu.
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
			// Visibility is read before the lookup; when the layer was visible, the lists are
			// refreshed and it is pushed to the top again.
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



    private LinearLayout rootLayout;
    private Object readerState = null;
    private TEzViewText textViewer = null;
    private LinearLayout panelLayout = null;
    private Thread workerThread = null;

    private void toggleOptionAndReload(CheckedTextView option, View host) {
        try {
            // Flips an option and reloads EPUB or HTML files when the stored closed flag differs
            // from BookNavigator's state before this call; three stored flags are then pushed to
            // BookNavigator.
            boolean isChecked = option.isChecked();
            option.setChecked(!isChecked);
            AppSettings.setOptionChecked(option.isChecked());
            AppSettings.saveSettings(activity);
            // Reload is only needed when the setting differs from the navigator's current state
            boolean needReload = AppSettings.isClosed() != BookNavigator.isClosed();
            BookNavigator.setTwoPage(AppSettings.isTwoPage());
            BookNavigator.markDirty(AppSettings.isMarkDirty());
            BookNavigator.setClosed(AppSettings.isClosed());
            FileType formatType;
            String filePath = getTextViewer().getFileName();
            CatalogEntry parsedPath = CatalogEntry.parse(filePath);
            if (parsedPath != null) {
                formatType = FileExtensions.getFileTypeByPriority(parsedPath.getFormattedValues());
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
        // Two jobs: when the first line on screen changes, the read position is saved and file
        // info refreshed; when the "page/max" text changes, the labels and slider are updated. On
        // the last page the buffer's last line index is used as the current line.
        if (getTextViewer() == null) {
            return;
        }
        try {
            int pageNo = getTextViewer().getInfo_Page() + 1;
            int maxPage = getTextViewer().getInfo_PageMax();
            TextView txt;
            SeekBar seek;
            if (!getTextViewer().isLoading()) {
                int currRow = getTextViewer().getLineStart(getTextViewer().getRow());
                if (pageNo == maxPage) {
                    currRow = getTextViewer().textBuffer.getLastLineIndex();
                }
                if (lastRow != currRow) {
                    lastRow = currRow;
                    if (AppSettings.isLineChanged(getTextViewer(), currRow)) {
                        try {
                            if (getTextViewer().isScrolling()) {
                                if (isEncoding) {
                                    AppSettings.saveReadPosition(this, getTextViewer().getFileName(), false);
                                } else {
                                    AppSettings.saveReadPosition(this, getTextViewer().getFileName(), false);
                                }
                            } else {
                                AppSettings.saveReadPosition(this, getTextViewer().getFileName(), false);
                            }
                        } catch (Exception ex) {
                            AppSettings.saveReadPosition(this, getTextViewer().getFileName(), false);
                        }
                        updateFileInfo();
                    }
                }
            }
            // For page 3 of 10 the key is "3/10", the slider gets max 9 and progress 2, and the
            // label shows "3/ 10".
            String strPageInfo = pageNo + "/" + maxPage;

            if (!currentEncoding.equals(strPageInfo)) {
                currentEncoding = strPageInfo;
                if (!getTextViewer().isLoading()) {
                    try {
                        AppSettings.saveReadPosition(this, getTextViewer().getFileName(), false);
                    } catch (Exception ex) {
                    }
                    LinearLayout PageInfoLayout = AppSettings.findInfoLayout(this);
                    if (PageInfoLayout != null) {
                        int cdHeight = PageInfoLayout.getHeight();
                        String strBackColor = getTextViewer().getBackImageColor();
                        // Keeps textColor equal to the back-image colour.
                        if (!textColor.equals(strBackColor)) {
                            textColor = strBackColor;
                        }
                        // A page-info bar whose height differs from the cached value refreshes the
                        // layout height and tells the viewer scrolling stopped.
                        if (cdHeight != AppSettings.getCachedHeight()) {
                            AppSettings.refreshLayoutHeight(this);
                            getTextViewer().onScrollStopped();
                        }
                    }
                }
                AppSettings.updatePageDisplay(this, pageNo, maxPage);
                seek = (SeekBar) findViewById(R.id.seekPageMove);
                if (seek != null) {
                    // setMax runs only when the page count changed.
                    if (seek.getMax() != getTextViewer().getInfo_PageMax() - 1) {
                        seek.setMax(getTextViewer().getInfo_PageMax() - 1);
                    }
                    seek.setProgress(getTextViewer().getInfo_Page());
                }
                txt = (TextView) findViewById(R.id.txtPageMax);
                if (txt != null) {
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
            // Stops reading first, then opens the next (true) or previous file.
            stopReading();
            getTextViewer().openAdjacentFile(isEnd);
        } catch (Exception ex) {
        }
    }

    public void moveToPage(boolean isNext) {
        boolean needPlay = false;
        // Moves a page while keeping speech going: when the engine was speaking, a stop is posted
        // before the move and a restart after it; finally queues the restart even when the move
        // throws.
        try {
            try {
                needPlay = (actionHandler.isActive() && (handler != null)) ? actionHandler.isEnginePlaying() : false;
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
                    // Posted after the stop message, so playback restarts once speech has stopped.
                    handler.post(() -> restartPlayback(false));
                } catch (Exception ex) {
                }
            }
        }
    }

    public boolean loadBook(String path) {
        boolean result = false;
        // Applies a font file as the typeface, for the reopen-last-book path and the viewer's font
        // listener. An empty path applies the chosen font instead and returns false.
        try {
            if (path == null || path.isEmpty()) {
                applyFontSettings();
                return false;
            }
            int m = AppSettings.isVerticalMode() ? 1 : 0;
            // Key format "3#vertical#shadow#path": vertical off, shadow on and f.ttf give
            // "3#0#1#f.ttf".
            String encodeKey = 3 + "#" + m + "#" + (AppSettings.isFontShadowOn() ? 1 : 0) + "#" + path;
            if (currentPath.isEmpty() || !currentPath.equalsIgnoreCase(encodeKey)) {
                if (!FileUtils.isFileFresh(path, 0L)) {
                    BookNavigator.openPath(StorageHelper.getSettings(), path);
                }
                typeface = loadTypeface(path);
                if (typeface != null && getTextViewer() != null) {
                    BookNavigator.openPathDirect(path);
                    currentPath = encodeKey;
                    getTextViewer().updateWidthLimit();
                    getTextViewer().setTextView((TextView) findViewById(R.id.txtPreview));
                    // The vertical flag m is passed as the style argument.
                    getTextViewer().applyTypeface(typeface, m);
                    getTextViewer().setFontShadow(AppSettings.isFontShadowOn());
                    getTextViewer().endUpdateRefresh();
                    return true;
                }
            } else {
                result = true;
            }
        } catch (Exception ex) {
        }
        // An unchanged key returns true, as its typeface is still applied. A typeface that does not
        // load returns false, so the chosen font is applied instead.
        return result;
    }

    public void btnFileDown_CancelClick(View v) {
        AppSettings.hideWaiting(this);
    }

    public void btnFind_TextClick(View v) {
        // Closes the option panel, then shows the find layer with redraw true, which closes the
        // current top overlay before pushing it.
        onViewOptionCloseClick(null);
        try {
            LinearLayout container = (LinearLayout) findViewById(R.id.layerTextViewFind);
            if (container == null) {
                return;
            }
            Space navbarTop = (Space) container.findViewById(R.id.spaceNaviBar_Top);
            AppSettings.applyNavigationSpacer(this, navbarTop, false);

            Space navbarBottom = (Space) container.findViewById(R.id.spaceNaviBar_Bottom);
            AppSettings.applyNavigationSpacer(this, navbarBottom, false);
            showOverlayView(container, true);
        } catch (Exception ex) {
        }
    }

    public void btnFontScaleDecClick(View v) {
        // Font scale steps by 5; the label shows it as a percentage.
        adjustFontScale(-5);
    }

    public void btnFontScaleIncClick(View v) {
        adjustFontScale(5);
    }

    public void btnOptCharDecClick(View v) {
        try {
            // Character spacing steps by 1; the viewer change sits between showDelayedMessage and
            // clearWorkingMessage.
            AppSettings.showDelayedMessage(this, handler, R.string.msg_alarm_working, 2000L);
            getTextViewer().setCharSpace(getTextViewer().getCharSpace() - 1);
            AppSettings.saveCharSpace(getTextViewer().getCharSpace());
            AppSettings.saveSettings(activity);
            refreshSettingsViews();
            AppSettings.clearWorkingMessage();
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
            AppSettings.clearWorkingMessage();
        } catch (Exception ex) {
        }
    }

    public void btnOptColor_BlackClick(View v) {
        // Each colour preset clears the background image first, then sets text and back colours;
        // Black, for example, is white text on a black back.
        clearBackImage();
        applyColorScheme("#FFFFFFFF", "#FF000000");
    }

    public void btnOptColor_BlueClick(View v) {
        clearBackImage();
        applyColorScheme("#FFFFFFFF", "#FF223355");
    }

    public void btnOptColor_BrownClick(View v) {
        clearBackImage();
        applyColorScheme("#FFEFEFEF", "#FF100202");
    }

    public void btnOptColor_DarkClick(View v) {
        clearBackImage();
        applyColorScheme("#FF707070", "#FF000000");
    }

    public void btnOptColor_GrayClick(View v) {
        clearBackImage();
        applyColorScheme("#FFFFFFFF", "#FF303030");
    }

    public void btnOptColor_GreenClick(View v) {
        clearBackImage();
        applyColorScheme("#FFEFEFEF", "#FF021002");
    }

    public void btnOptColor_PastelBrownClick(View v) {
        clearBackImage();
        applyColorScheme("#FF000000", "#FFF3E3DC");
    }

    public void btnOptColor_PastelOliveClick(View v) {
        clearBackImage();
        applyColorScheme("#FF000000", "#FFDCDCBA");
    }

    public void btnOptColor_PastelPaperClick(View v) {
        clearBackImage();
        applyColorScheme("#FF000000", "#FFF8EDD1");
    }

    public void btnOptColor_PastelSangaClick(View v) {
        clearBackImage();
        applyColorScheme("#FF000000", "#FFFFFDE9");
    }

    public void btnOptColor_SilverClick(View v) {
        clearBackImage();
        applyColorScheme("#FF000000", "#FFCFCFCF");
    }

    public void btnOptColor_UserBackClick(View v) {
        new ColorPickerDialog(this, Color.parseColor(AppSettings.getUserBackColor()), new ColorPickerDialog.ColorPickerListener() {
            @Override
            public void onColorSelected(ColorPickerDialog dialog, int color) {
                // The picked ARGB int becomes a hex string; only the back colour changes because
                // the font argument is empty.
                ArgbColor tempColor = new ArgbColor();
                tempColor.setColor(color);
                String fromRGB = tempColor.toHex();
                clearBackImage();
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
                // Text colour only; the background image is kept.
                ArgbColor tempColor = new ArgbColor();
                tempColor.setColor(color);
                String fromRGB = tempColor.toHex();
                applyColorScheme(fromRGB, "");
            }

            @Override
            public void onColorCancel(ColorPickerDialog dialog) {
            }
        }).show();
    }

    public void btnOptColor_WhiteClick(View v) {
        clearBackImage();
        applyColorScheme("#FF000000", "#FFFFFFFF");
    }

    public void btnOptFontSizeDecClick(View v) {
        // Font size steps by 0.5, and the More buttons by 2.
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
        // Line spacing steps by 10, and the More buttons by 30.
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
        // Margins step by 5, and the More buttons by 50.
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
        // Opens the options screen after closing overlays; only a launch through activityLauncher
        // calls onSettingsResult on return, the plain startActivity fallback does not.
        updateOptionFabs(true);
        viewHelper.onContainerChanged(null);
        flushPendingViewsOnFinish();
        AppSettings.setOptionActivityOpen(false);
        Intent intent = new Intent(ReaderActivity.this, actOption.class);
        try {
            if (activityLauncher.isReady()) {
                activityLauncher.launch(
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
        // Shows the encoding choice. The first entry gets, in parentheses, the entry at the
        // viewer's bidiModeValue code, and the viewer's current encoding code is preselected
        // through autoMode.
        onNoActionClick(v);
        List<String> strArray;
        try {
            strArray = FileUtils.getStringArray2(this, R.array.arrEncodeType);
            if (strArray.size() > 0) {
                String strAuto = strArray.get(0);
                strAuto += " (" + strArray.get(getTextViewer().bidiModeValue.getCode()) + ")";
                strArray.set(0, strAuto);
            }
            String[] items = new String[strArray.size()];
            for (int i = 0; i < strArray.size(); i++) {
                items[i] = strArray.get(i);
            }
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
            // findText sets the search up; startFind runs only when the field has text.
            boolean hasResults = findText(true);
            if (!hasResults) {
                return;
            }
            startFind(true);
        } catch (Exception ex) {
        }
    }

    public void btnTextFindPrevClick(View v) {
        try {
            boolean hasResults = findText(false);
            if (!hasResults) {
                return;
            }
            startFind(false);
        } catch (Exception ex) {
        }
    }

    public void btnTextFindResetClick(View v) {
        try {
            // Clears the search completely, so the next search starts from the current row again.
            stopFind();
            findIndex = -1;
            filePath = "";
            FileUtils.setTextIfChanged(findViewById(R.id.edFindText), "");
            getTextViewer().clearBlockInfo();
            getViewController().setAccelString("");
            getViewController().clearResults();
            getViewController().invalidateView();
        } catch (Exception ex) {
        }
    }

    public void btnTextFindStopClick(View v) {
        try {
            stopFind();
            getViewController().invalidateView();
        } catch (Exception ex) {
        }
    }

    public void btnTextViewOptionClick(View v) {
        handleBackKey(false);
        sendHandlerMessage(0x9c9);
    }

    public void btnTextViewViewOptionClick(View v) {
        initViewLayout();
    }

    public void btnTextView_FontSelectClick(View v) {
        showFontPicker();
    }

    public void btnTextView_Side_AutoScrollClick(View v) {
        // Toggles auto-scroll; speech is stopped first, and starting also shows the quick menu.
        if (actionHandler.isActive()) {
            sendHandlerMessage(99993);
        }
        getTextViewer().clearBlockInfo();
        if (getTextViewer().isScrolling()) {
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
                        // Adjustments are added to the stored milliseconds, and the label shows
                        // whole seconds by integer division: 5500 ms shows 5 with the seconds
                        // unit.
                        int next = AppSettings.getAutoScrollMillis() + value;
                        getTextViewer().setAutoScrollTime(next);
                        AppSettings.saveAutoScrollTime(getTextViewer().getAutoScrollTime());
                        AppSettings.saveSettings(activity);
                        FileUtils.setTextIfChanged(view, AppSettings.getAutoScrollMillis() / 1000 + " " + FileUtils.getStringRes(activity, R.string.time_sec));
                    }
                    return false;
                }

                @Override
                public boolean onTypeSelected(AutoScrollDialog d, TextView view, int which) {
                    // A negative which only refreshes the label from the stored type.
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
        // The enabled setting is passed as restartPlayback's flag, which opens the language
        // chooser when true.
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
                        // A call with enabled false starts or cancels the timer; the button label
                        // then shows start or stop depending on whether an end time is set.
                        if (!enabled) {
                            if (actionHandler.ttsTimestamp == 0) {
                                startSleepTimer();
                            } else {
                                cancelSleepTimer();
                            }
                        }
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
                        if (which >= 0) {
                            AppSettings.setTtsAutoStop(SleepTimer.fromCode(which));
                            AppSettings.saveSettings(activity);
                        }
                        FileUtils.setTextFromArray(activity, view, R.array.arrTTS_AutoStop, AppSettings.getTtsAutoStop().getCode());
                    } catch (Exception ex) {
                    }
                    return false;
                }

                @Override
                public boolean onDelayChanged(TtsOptionDialog dialog, TextView view, int which) {
                    try {
                        if (which >= 0) {
                            // The delay choice goes through SpeechSynthesizer, and the value it
                            // keeps is stored.
                            SpeechSynthesizer.setMaxLength(which);
                            AppSettings.setTtsMaxLength(SpeechSynthesizer.getMaxLength());
                            AppSettings.saveSettings(activity);
                        }
                        updateDelayTimeText(view);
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
            // Scrolls half a page of rows, rounded down: a 25-line page moves 12 rows. The speech
            // position is reset and the page redrawn first.
            int nMove = 0;
            int pageLine = getTextViewer().getPageLine();
            nMove = pageLine / 2;
            if (!isCw) {
                nMove = -nMove;
            }
            actionHandler.ttsPosition = -1;
            actionHandler.speakPage(this, -1);
            getTextViewer().setRow(getTextViewer().getRow() + nMove);
        } catch (Exception ex) {
        }
    }

    public void updateEncodingText() {
        try {
            TextView btnTextEncode = (TextView) findViewById(R.id.btnTextEncode);
            if (btnTextEncode == null) {
                return;
            }
            String encodingName = getEncodingName(true);
            // An empty encoding name falls back to the generic encoding string.
            btnTextEncode.setText(encodingName.isEmpty()
                    ? FileUtils.getStringRes(this, R.string.encoding) : encodingName);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The storage manager gets the result first; only results it does not claim reach the
            // default handling.
            if (StorageHelper.getManager().onActivityResult(this, requestCode, resultCode, data)) {
                return;
            }
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
        }
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			AppSettings.initActivity(this);
			AppSettings.initActivity(this);
		} catch (Exception ex) {
		}

		// The layout must be set before any view lookup below.
		setContentView(R.layout.activity_view_text);

		if (wakeLock == null) {
			// A bright-screen wake lock is made once per instance.
			wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "easyview:reader");
		}

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.layoutViewText);
		AppSettings.initWindow(this);
		AppSettings.setTitleBarVisible(this, false);

		// The handler must exist before setViewer and applyViewerSettings pass it on.
		initHandler();
		AppSettings.setViewer(this, handler);
		AppSettings.onActivityResume(this);
		AppSettings.initWindow(this);
		AppSettings.initWindow(this);
		// Start-up order: settings, window and banner, controls bound, viewer configured, option
		// panel set up, then the timer, receivers and speech engine.
		toggleViewerState();
		setupWindow();
		initBanner();
		bindViewControls();
		bindQuickControls();
		applyViewerSettings();
		initSettings();
		initAutoScroller();
		onViewOptionCloseClick(null);
		startTimer();
		registerReceivers();

		AppSettings.resetViewState();
		AppSettings.resetTtsState();
		// Binds the speech engine; stopReading then clears reading and auto-scroll state.
		actionHandler.bind(this);
		stopReading();

		// With storage not ready, only a reflow is posted and no file opens.
		if (!AppSettings.isStorageReady()) {
			sendHandlerMessageArgs(2504, 100);
			return;
		}

		// the saved state wins over the file passed in the intent
		String fileName = "";
		if (savedInstanceState != null) {
			// onSaveInstanceState stores the open file under "last_file".
			fileName = savedInstanceState.getString("last_file", "");
		}

		if (fileName == null || fileName.isEmpty()) {
			fileName = StorageHelper.readName(this);
		}

		// A usable name is opened by posting 2027, with 2504 set as the pending message.
		if (fileName != null && !fileName.isEmpty() && CatalogEntry.parse(fileName) != null) {
			AppSettings.initActivity(this);
			AppSettings.resetViewState();
			AppSettings.currentFile = fileName;
			AppSettings.setPendingMessage(2504);
			sendHandlerMessageArgs(2027, 0);
			setResult(0);
			return;
		}

		if (StorageHelper.getManager().getStatus() == 0) {
			// With nothing to open and no earlier status, -3 marks the file as not found, which
			// command 5005 reports with the file-not-found toast.
			StorageHelper.getManager().setStatus(-3);
		}

		AppSettings.notifyNoFile(this);
		sendHandlerMessage(2504);
		setResult(0);
	}

	@Override
	public void onDestroy() {
		try {
			{
				// Teardown order: wake lock and pen remote first, then the font key, speech engine
				// and file loader. The viewer registration is cleared only while it still points
				// at this instance, so another instance's registration is left alone.
				disableKeepAwake();

				dismissOptionDialog();
				currentPath = "";
				ListHelper.setFlag(false);

				actionHandler.release();
				releaseFileLoader();
				if (AppSettings.getViewer() == this) AppSettings.setViewer(null, null);

				stopReading();

				onBackHook();
				AppSettings.releaseResources();
				MediaSessionHelper.resetMode(viewType);

				ShuffledListCache.clear();
				StorageHelper.getManager().cancelPrefetch();

				if (activityLauncher != null) {
					activityLauncher.close();
				}

				if (getTextViewer() != null) {
					getTextViewer().stopAutoScroll();
				}

			}
		} catch (Exception ex) {
		}

		try {
			// Closed in its own try so a failure above does not skip it; super.onDestroy runs last
			// in every case.
			viewHelper.close();
		} catch (Exception ex) {
		}

		super.onDestroy();
	}

	public void onFileListClick(View v) {
		try {
			// Opens a table-of-contents dialog for archives with more than one entry. Each row
			// joins the current file's catalog string, with page -1, and the TOC name by the
			// character with code 5; rows with an empty name are skipped, and only as many rows as
			// the shorter list are built.
			if (getTextViewer() == null) {
				return;
			}

			String fileName = getTextViewer().getFileName();
			if (fileName == null || fileName.isEmpty()) {
				return;
			}

			List<String> zipList = getTextViewer().getZipListLast();
			List<String> tocList = getTextViewer().getTocListLast();
			if (zipList.size() <= 1) {
				return;
			}

			String sep = String.format(Locale.getDefault(), "%c", 5);

			List<String> lista = new ArrayList<String>();
			for (int i = 0; i < zipList.size() && i < tocList.size(); i++) {
				String name = FileUtils.getFileName(tocList.get(i));
				if (!name.isEmpty()) {
					CatalogEntry entry = CatalogEntry.parse(getTextViewer().getFileName());
					if (entry == null) {
						continue;
					}

					final List<String> location = entry.getValues();
					// Each zip entry is also added to the stored playlist for this file's
					// location.
					StorageHelper.getSettings().addToPlaylist(this, location, zipList.get(i));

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

								// The chapter opens at its start, as the image viewer's contents do;
								// page -1 would restore the book's saved chapter instead.
								entry.setPage(0);
								// The selected row's catalog string is opened after closing the
								// dialog layer's overlays through tryOpenFile.
								tryOpenFile(entry.toString());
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
			// Folder dialog; needs a parsable file name and more than one folder entry.
			String fileName = getTextViewer().getFileName();
			if (fileName == null || fileName.isEmpty()) {
				return;
			}

			CatalogEntry entry = CatalogEntry.parse(fileName);
			if (entry == null) {
				return;
			}

			List<String> paths = getTextViewer().getFolderListLast();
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

									tryOpenFile(choice);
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
			// History dialog; a chosen path opens through the storage manager with automatic type,
			// and an empty choice is refused.
			final BaseListDialog.OptionDialogListener listener = new BaseListDialog.OptionDialogListener() {

				@Override
				public boolean onPathChosen(BaseListDialog dialog, String choice) {

					try {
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

			// Any key press refreshes the wake state.
			AppSettings.updateWakeState(activity, wakeLock, coordinatorLayout, true);

			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// A held or repeated volume key is swallowed until the debounce expires.
				if (cache.active && !cache.isExpired()) {
					return true;
				}

				cache.active = true;
				cache.start();

				// The media session gets the key first.
				if (MediaSessionHelper.onKeyEvent(keyCode, event)) {
					return true;
				}

				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					// Volume keys run read actions only while speech is inactive; otherwise, or
					// when the action is NONE, they reach the default handling, which changes the
					// volume.
					if (!actionHandler.isActive()) {
						final ReadAction action = AppSettings.getVolumeUpAction();
						if (action != ReadAction.NONE) {
							runReadAction(action);
							return true;
						}
					}

				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					if (!actionHandler.isActive()) {
						final ReadAction action = AppSettings.getVolumeDownAction();
						if (action != ReadAction.NONE) {
							runReadAction(action);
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
			// Reset on every key-up so the next volume press acts at once.
			cache.reset();

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back-key close policy. PAGE_LAST jumps to the last page unless already there,
				// e.g. page 4 of 10 goes to page index 9. PAGE_LAST_FIRST jumps only from page 1
				// of a document with more pages. Otherwise, or without a viewer, the press takes
				// the normal closing path.
				FindCloseAction closeAction = AppSettings.getBackKeyAction();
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

						if (currPage > 1 || currPage >= maxPage) {
							closeAction = FindCloseAction.CLOSE;
						}
					} else {
						closeAction = FindCloseAction.CLOSE;
					}
				}

				if (closeAction == FindCloseAction.PAGE_LAST
						|| closeAction == FindCloseAction.PAGE_LAST_FIRST) {
					if (getTextViewer() != null) {
						getTextViewer().setPage(getTextViewer().getInfo_PageMax() - 1);
					}

					return(true);
				}

				// Then, in order: the viewer's own back handling, stopping speech or auto-scroll
				// or closing an overlay, and finally the back-key mode.
				if (getTextViewer() != null) {
					if (getTextViewer().handleBack()) {
						return true;
					}
				}

				if (handleBackKey(true)) {
					return(true);
				}

				onBackAction();
				return(true);
			}

			// Other keys go to handleMetaKey.
			if (handleMetaKey(keyCode, event)) {
				return(true);
			}
		} catch (Exception ex) {

		}

		return super.onKeyUp(keyCode, event);
	}

	public void onMyBannerClick(View v) {
		AppSettings.showHelp(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);
			AppSettings.applyScreenOptions(this);

			if (intent == null) {
				return;
			}

			final String action = intent.getAction();
			if (action == null || action.isEmpty()) {
				return;
			}

			// Intents with these actions control speech, close the viewer or scroll half a page,
			// and return without opening a file.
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


			// Any other intent becomes the current one and, when the storage helper reads a valid
			// file name, that file opens through 2020 after auto-scroll stops.
			setIntent(intent);
			AppSettings.setPendingMessage(2504);

			String fileName = StorageHelper.readName(this);
			if (fileName != null && !fileName.isEmpty() && CatalogEntry.parse(fileName) != null) {
				getTextViewer().stopAutoScroll();
				AppSettings.currentFile = fileName;
				sendHandlerMessageArgs(2020, 0);
			}

		} catch (Exception ex) {

		}

	}

	@Override
	public void onPause() {

		try {
			// Pause order: pen remote and timer stopped, screen allowed to sleep, speech paused
			// unless background speech is allowed, position saved, overlays and dialogs closed,
			// settings saved, and receivers unregistered, so the sleep timer is not checked while
			// paused.
			dismissOptionDialog();
			cancelScrollTimer();

			AppSettings.setForeground(false);
			disableKeepAwake();

			// With background speech off, a speaking engine is paused through updateTtsState.
			if (!AppSettings.isBackgroundTtsEnabled() && actionHandler.isEnginePlaying()) {
				updateTtsState();
			}

			try {
				if (getTextViewer() != null) {
					AppSettings.isLineChanged(getTextViewer(), getTextViewer().getLineStart(getTextViewer().getRow()));
					AppSettings.saveReadPosition(this, getTextViewer().getFileName(), true);
				}
			} catch (Exception ex) {

			}

			if (AppSettings.isSyncPending()) {
				AppSettings.syncNow(this);
			}

			BaseDialog.dismissAll();
			flushPendingViewsOnFinish();

			FileUtils.cancelToast();
			AppSettings.saveSettings(this);

			try {
				viewHelper.pauseAds(this);
			} catch (Exception ex) {

			}

			unregisterReceivers();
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
					item -> onViewTypeMenuClick(item));
		} catch (Exception ex) {

		}
	}

	public void onViewMenuCloseClick(View v) {

		handleBackKey(false);
	}

	public void onViewMenuClick(View v) {

		try {
			flushPendingViewsOnFinish();
			if (getTextViewer() == null) {
				return;
			}

			final LinearLayout layout = getViewMenuLayout();
			FileUtils.hideView(layout);
			if (layout != null) {
				setMenuVisible(true);
				showOverlayView(layout, false);
			}
		} catch (Exception ex) {

		}
	}

	public void onViewOptionCloseClick(View v) {

		closeAllPanels();
	}

	public void onViewOptionClick(View v) {
		if (getTextViewer() != null) {
			initViewLayout();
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
			// Only request 30003 with a granted first result continues; the default storage
			// protocol is then connected using this handler.
			if (requestCode != 30003) {
				return;
			}

			if (grantResults.length <= 0) {
				return;
			}

			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				return;
			}

			// Google Drive: the file system is initialised and switched to twice.
			if (FileTransferManager.defaultStorage == ServerInfo.Protocol.GDRIVE) {
				StorageHelper.init(this);
				StorageHelper.getManager().initFs(this);
				StorageHelper.getManager().currentFsInstance().setHandler(handler);

				ServerInfo serverInfo = new ServerInfo();
				serverInfo.setProtocol(ServerInfo.Protocol.GDRIVE);
				StorageHelper.getManager().switchToEntry(this, serverInfo);

				try {
					StorageHelper.getManager().initFs(this);
					StorageHelper.getManager().currentFsInstance().setHandler(handler);
				} catch (Exception ex) {

				}

				StorageHelper.getManager().switchToEntry(this, serverInfo);
				return;
			}

			if (FileTransferManager.defaultStorage == ServerInfo.Protocol.ONEDRIVE) {
				// OneDrive needs a supported API level; otherwise only a toast is shown.
				if (!OneDriveProvider.isApiLevelSupported()) {
					FileUtils.showToastResource(this, R.string.msg_not_os_support);
					return;
				}

				StorageHelper.init(this);

				ServerInfo serverInfo = new ServerInfo();
				serverInfo.setProtocol(ServerInfo.Protocol.ONEDRIVE);
				StorageHelper.getManager().switchToEntry(this, serverInfo);
				StorageHelper.getManager().currentFsInstance().setHandler(handler);

				StorageHelper.getManager().getOnedriveFs().connect(this, handler);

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
				StorageHelper.getManager().currentFsInstance().setHandler(handler);

				StorageHelper.getManager().getOnedriveFs().connect(this, handler);
				return;
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void onResume() {

		super.onResume();
		StoragePaths.initialized = false;

		try {
			// Reloads settings, since toggleViewerState has already run once in onCreate.
			toggleViewerState();
		} catch (Exception ex) {

		}

		AppSettings.setForeground(true);
		// Reconnects the pen remote that onPause disconnected.
		initSwipeListener();

		try {
			StorageHelper.getManager().checkFsPermission(this);
		} catch (Exception ex) {

		}

		try {
			{
				AppSettings.initWindow(this);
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
												getTextViewer().redrawCurrent(true);

						if (actionHandler != null) {
							actionHandler.prepareFile(activity, getTextViewer().getFileName());
						}
					} catch (Exception ex) {

					}
				}

				// Receivers return after onPause removed them; startTimer replaces any timer.
				registerReceivers();

				AppSettings.applyBrightness(this);
				AppSettings.initActivity(this);
				AppSettings.applyScreenState(this, wakeLock, coordinatorLayout, FileType.TEXT, true);

				startTimer();
			}
		} catch (Exception ex) {

		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		try {
			// Reloads settings when the activity comes back from stopped.
			toggleViewerState();
		} catch (Exception ex) {

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		AppSettings.applyScreenOptions(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		try {

			// Saves the open file name when the viewer is ready; onCreate reads "last_file" back,
			// and the intent also gets it as "file".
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

		// Starts auto-scroll only, never stops it, stopping speech first; the quick menu is shown.
		hideMenuBar();
		if (!getTextViewer().isScrolling()) {
			if (actionHandler.isActive()) {
				sendHandlerMessage(99993);
			}

						getTextViewer().startAutoScroll();
		}
	}

	public void onTTSClick(View v) {

		// Ignored while speech is active; the auto-next setting becomes the language-dialog flag.
		hideMenuBar();
		if (actionHandler.isActive()) {
			return;
		}

		restartPlayback(AppSettings.isTtsAutoNext());
	}

	private int lastOrientation = -1;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		try {
			// The current line start is captured before super and the reflow, except while
			// auto-scrolling.
			lastPageIndex = -1;
			if (getTextViewer() != null) {
				if (!getTextViewer().isScrolling()) {
					lastPageIndex = getTextViewer().getLineStart(getTextViewer().getRow());
				}
			}

			super.onConfigurationChanged(newConfig);
			if (isFinishing()) {
				return;
			}

			// lastOrientation starts at -1, so the first call takes the orientation branch. A
			// changed orientation reapplies screen state and sets a split mode other than NONE to
			// NONE and back to its old value.
			if (lastOrientation != newConfig.orientation) {
				lastOrientation = newConfig.orientation;

				AppSettings.applyScreenState(this, wakeLock, coordinatorLayout, FileType.TEXT, true);

				if (getTextViewer() != null) {
					try {
						getTextViewer().reflow();

						if (getTextViewer().getSplitMode() != SplitMode.NONE) {
							SplitMode oldEnum = getTextViewer().getSplitMode();
							getTextViewer().setSplitMode(SplitMode.NONE);
							getTextViewer().setSplitMode(oldEnum);
						}
					} finally {
						// The refresh is posted in finally so the captured line is restored even
						// when the reflow throws.
						sendHandlerMessageArgs(SCREEN_REFRESH, 100);
					}
				}
			} else {
				if (getTextViewer() != null) {
					try {
						getTextViewer().reflow();
					} finally {
						sendHandlerMessageArgs(SCREEN_REFRESH, 100);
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

			AppSettings.applyScreenOptions(this);
			AppSettings.applyScreenState(this, wakeLock, coordinatorLayout, FileType.TEXT, true);
			AppSettings.applyScreenOptions(this);

			try {
				if (getTextViewer() != null) {
					getTextViewer().getTextInfo();
				}
			} catch (Exception ex) {

			}

			// The navigation bar colour is set only when focus is gained.
			if (focus) {
				AppSettings.setNavigationBarColor(this, Color.parseColor(AppSettings.getNavigationBarColor()));
			}

		} catch (Exception ex) {

		}
	}

	public void onNoActionClick(View v) {
		// Shows the keyboard for the find field.
		FileUtils.showKeyboard(this, findViewById(R.id.edFindText));
	}

	public void onBidiModeClick(View v) {
		// Item id is passed as the PageDirection code.
		FileUtils.showPopupMenu(
				v,
				FileUtils.getStringArray2(activity, R.array.arrViewDirect_Text),
				item -> { applyBidiMode(item.getItemId()); return true; });
	}

	public void onRubyTypeClick(View v) {
		try {
			FileUtils.showPopupMenu(
					v,
					FileUtils.getStringArray2(activity, R.array.arrRubyType),
					item -> onRubyTypeMenuClick(item));
		} catch (Exception ex) {

		}
	}

	public void onBookmark_ListClick(View v) {
		try {
			final BaseListDialog.OptionDialogListener listener = new BaseListDialog.OptionDialogListener() {

				@Override
				public boolean onPathChosen(BaseListDialog dialog, String choice) {

					try {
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

		// Adds a bookmark at the first line on screen: the entry's page is that line's start
		// offset and its start offset the buffer length, with the line text as label; the bookmark
		// tab is then refreshed.
		final String text = getTextViewer().getLineText_Bookmark();

		CatalogEntry entry = CatalogEntry.parse(getTextViewer().getFileName());
		if (entry == null) {
			return;
		}

		entry.setPage(getTextViewer().getLineStart(getTextViewer().getRow()));
		entry.setStartOffset(getTextViewer().getFileBufLen());

		AppSettings.addBookmark(
				this,
				entry.toString(),
				text,
				true);

		TabRefresher.refreshTab3();
		FileUtils.showToastResource(this, R.string.msg_bookmark_add_ok);
	}


// Open a menu for the word-wrap settings, then pick one option
	public void onWordWrapTypeClick(View view)
	{
		FileUtils.showPopupMenu(view, FileUtils.getStringArray2(activity, R.array.arrWordWrapType), item -> onWordWrapSelected(item));
	}

	/**
	 * Speech driver, an inner class so it uses the activity's viewer, handler and wake lock.
	 * Reading runs as a message loop: start requests audio focus and posts 99992, onUtteranceDone
	 * reads the next part and speaks it, and each finished utterance posts 99992 again until the
	 * viewer reports no more text and 99993 stops.
	 */
	public class SpeechController
	{
		/**
		 * Reading state; pause keeps it true, only stop clears it.
		 */
		public boolean active = false;

		private SpeechSynthesizer ttsEngine = null;

		/**
		 * Buffer offset where the next part starts, -1 for none; onUtteranceDone moves it to the
		 * end of the part being spoken.
		 */
		public int ttsPosition = -1;
		/**
		 * Language last picked in the chooser, used to preselect it next time.
		 */
		public String ttsLanguage = "";
		/**
		 * Sleep-timer end time in milliseconds, 0 when off.
		 */
		public long ttsTimestamp = 0;

		/**
		 * Engine callbacks become handler commands, so speech control runs on the main looper
		 * through handleViewCommand.
		 */
		private final SpeechSynthesizer.SpeechListener ttsListener = new SpeechSynthesizer.SpeechListener()
		{
			@Override
			public void onSpeechDone(String utteranceId, int percent)
			{
				try
				{
					AppSettings.updateWakeState(activity, wakeLock, coordinatorLayout, true);
					// Any percentage up to 100 is sent as 100 and larger values pass through: 40
					// sends 100, 150 sends 150.
					if (percent <= 100) percent = 100;
					sendHandlerMessageArgs(99992, percent);
				}
				catch (Exception ignored)
				{
					sendHandlerMessageArgs(99992, 100);
				}
			}

			@Override
			public void onStop()
			{
				sendHandlerMessage(99993);
			}

			@Override
			public void onPause()
			{
				sendHandlerMessage(99995);
			}

			@Override
			public void onLanguageSet(boolean languageSet) { }
			@Override
			public void onLanguageUnavailable()
			{
				sendHandlerMessage(99999);
			}
		};

		/**
		 * Creates nothing; bind creates the engine later.
		 */
		public SpeechController(BaseActivity a)
		{
		}

		public void bind(BaseActivity a)
		{
			try
			{
				// The engine is created once and the listener attached on every call; a failure
				// leaves no engine, so start and restart return early.
				if (ttsEngine == null) ttsEngine = new SpeechSynthesizer(a);
				ttsEngine.setListener(ttsListener);
			}
			catch (Exception e)
			{
				ttsEngine = null;
			}
		}

		public void pause(Context context)
		{
			try
			{
				// Pauses without clearing active, so resume can continue; the toast and engine
				// stop happen only when active, and speaker mode is turned off.
				if (isActive())
				{
					FileUtils.showToastResource(activity, R.string.msg_tts_pause);
					stopEngine();
					setSpeakerMode(false);
				}
				updateTtsIcons(false);
			}
			catch (Exception ignored) { }
		}

		public void resume(Context context)
		{
			try
			{
				if (!isActive())
				{
					updateTtsIcons(false);
					return;
				}

				FileUtils.showToastResource(activity, R.string.msg_tts_resume);
				updateTtsIcons(true);
				prepareFile(context, getTextViewer().getFileName());
				// Resume continues from the saved position only when it lies on the current page:
				// a position before the first character on screen, or at or after the start of the
				// line after the page, becomes -1.
				if (ttsPosition < 0) ttsPosition = getTextViewer().getTTS_beg();

				if (ttsPosition >= 0)
				{
					int currPos = getTextViewer().getLineStart(-1);
					int nextPos = getTextViewer().getLineStart(getTextViewer().getRow() + getTextViewer().getPageLine());
					if ((ttsPosition < currPos) || (ttsPosition >= nextPos)) ttsPosition = -1;
				}
				getTextViewer().setTTS_beg(ttsPosition);
				setSpeakerMode(true);
				// Audio-focus failure posts 99999 (stop); success posts 99992 to speak the next
				// part.
				if (!speakCurrent(context))
					sendHandlerMessage(99999);
				else sendHandlerMessageArgs(99992, 200);
			}
			catch (Exception ignored) { }
		}

		public boolean isActive()
		{
			return active;
		}

		public boolean isEngineReady()
		{
			return ((ttsEngine != null) && ttsEngine.isReady());
		}

		public boolean isEnginePlaying()
		{
			try
			{
				boolean result = false;
				if ((ttsEngine != null) && isActive() && isEngineReady())
					result = ttsEngine.isSpeaking();
				return result;
			}
			catch (Exception ignored) { return false; }
		}

		public void start(Context context)
		{
			try
			{
				// Needs a ready engine; the toast shows only when reading was not already active.
				if (!isEngineReady()) return;

				if (!isActive())
				{
					FileUtils.showToastResource(activity, R.string.msg_tts_start);
				}

				setActive(true);
				updateTtsIcons(true);

				getTextViewer().redrawAndReset(false);
				prepareFile(context, getTextViewer().getFileName());

				if (!speakCurrent(context)) sendHandlerMessage(99999);
				else sendHandlerMessageArgs(99992, 200);
			}
			catch (Exception ignored) { }
		}

		public void stop(Context context)
		{
			try
			{
				// Full stop: engine stopped, highlight reset, state and saved speech state
				// cleared; the engine object stays for a later start, unlike release.
				if (isActive()) FileUtils.showToastResource(activity, R.string.msg_tts_stop);
				stopEngine();
				getTextViewer().redrawAndReset(true);
				setActive(false);
				ttsPosition = -1;
				ttsTimestamp = 0;
				updateTtsIcons(false);
				updateFileInfo();

				// Clear saved speech state
				ttsPosition = -1;
				clearState(context);

				destroy();
			}
			catch (Exception ignored) { }
		}

		public void release()
		{
			try
			{
				// Shuts the engine down and drops it; onDestroy calls this.
				clearState(activity);
				if (ttsEngine != null) ttsEngine.shutdown();
				ttsEngine = null;
			}
			catch (Exception ignored) { }
		}

		public void destroy()
		{
			try
			{
				clearState(activity);
				if (ttsEngine != null) ttsEngine.stop();
			}
			catch (Exception ignored) { }
		}

		public void prepareFile(Context context, String fileName)
		{
			try
			{
				ScreenUtil.finishLoad();
				AppSettings.updateWakeState(activity, wakeLock, coordinatorLayout, true);
				// Loads the saved speech position for the file into ttsPosition.
				ttsPosition = AppSettings.getSavedPosition(context, fileName);
			}
			catch (Exception ignored) { }
		}

		public void speakPage(Context context, int pageIndex)
		{
			ScreenUtil.finishLoad();
			AppSettings.updateWakeState(activity, wakeLock, coordinatorLayout, true);
			getTextViewer().redrawCurrent(false);
		}

		public boolean speakCurrent(Context context)
		{
			try
			{
				// Does not speak: it requests audio focus and returns the result; speaking starts
				// with the next 99992.
				if ((ttsEngine == null) || !isEngineReady()) return false;
				return ttsEngine.requestAudioFocus(context);
			}
			catch (Exception ignored) { }
			return false;
		}

		public void setActive(boolean value)
		{
			active = value;
		}

		public void setPitch(int value)
		{
			try
			{
				if ((ttsEngine != null) && isEngineReady())
					ttsEngine.setPitch(value);
			}
			catch (Exception ignored) { }
		}

		public void setRate(int value)
		{
			try
			{
				if ((ttsEngine != null) && isEngineReady())
					ttsEngine.setSpeechRate(value);
			}
			catch (Exception ignored) { }
		}

		public void restart(Context context, boolean showDialog)
		{
			try
			{
				// Sets up the engine listener, then applies the saved language or, with showDialog
				// true, lets the user choose.
				if (!isEngineReady()) return;
				ttsEngine.setUpListener(context);
				showLanguageDialog(context, showDialog);
			}
			catch (Exception ignored) { }
		}

		public void applyVoice()
		{
			try
			{
				if ((ttsEngine != null) && isEngineReady())
				{
					// Listening is turned on for any non-zero setting.
					int voice = AppSettings.getTtsListening();
					ttsEngine.setListening(voice != 0);
				}
			}
			catch (Exception ignored) { }
		}

		// Apply the saved TTS language, or show a dialog to pick one
		public void showLanguageDialog(Context context, boolean showChoice)
		{
			try
			{
				// Without a chooser, the stored language, or the default when none is stored, is
				// applied to the engine and 99991 is posted to start reading.
				ScreenUtil.finishLoad();
				getTextViewer().redrawAndReset(false);

				List<String> resourceCodes = null;
				if (!showChoice)
				{
					if (AppSettings.getTtsLanguage().isEmpty())
						AppSettings.setTtsLanguage(AppSettings.getDefaultTtsLanguage());
					AppSettings.saveSettings(activity);
					if ((ttsEngine != null) && isEngineReady())
					{
						ttsEngine.stopSpeaking();
						ttsEngine.setListener(ttsListener);
						try
						{
							ttsEngine.setLanguage(AppSettings.getTtsLanguage(), false);
						}
						catch (Exception ignored) { }
						sendHandlerMessageArgs(99991, 200);
						try
						{
							ttsEngine.setPitch(AppSettings.getTtsPitch());
							ttsEngine.setSpeechRate(AppSettings.getTtsRate());
						}
						catch (Exception ignored) { }
						applyVoice();
					}
					return;
				}

				// Collect language settings
				resourceCodes = FileUtils.getStringArray2(context, R.array.arrTTS_Lang);
				// Index 0 is the system-language entry (""): a missing array becomes that one
				// entry, and one is inserted when the first entry is not already empty.
				if (resourceCodes == null)
				{
					resourceCodes = new ArrayList<>();
					resourceCodes.add("");
				}
				else
				{
					if ((resourceCodes.size() > 0) && !resourceCodes.get(0).isEmpty())
						resourceCodes.add(0, "");
				}

				List<String> subList = new ArrayList<>();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					Set<Locale> langSet = null;
					try
					{
						if ((ttsEngine != null) && isEngineReady())
							langSet = ttsEngine.getEngine().getAvailableLanguages();
					}
					catch (Exception ignored) {}
					if (langSet != null)
					{
						for (Locale locale : langSet)
						{
							try
							{
								// Engine languages are added only when their availability result
								// is at least 1, their code is one or two letters long, and they
								// are not already listed.
								if (ttsEngine.getEngine().isLanguageAvailable(locale) < 1) continue;
								String code = locale.getLanguage();
								if (code.isEmpty() || (code.length() > 2)) continue;
								if (!resourceCodes.contains(code) && !subList.contains(code))
									subList.add(code);
							}
							catch (Exception ignored) { }
						}
					}
				}

				// With nothing to list, no dialog appears.
				if ((resourceCodes.size() <= 0) && (subList.size() <= 0)) return;
				StringStore stringStore = new StringStore();
				for (int i = 0; i < subList.size(); i++)
					stringStore.put(getLanguageName(subList.get(i)), subList.get(i));

				int subStart = 0;
				// subStart is 0, so labels and codes stay aligned: after the rebuild below,
				// languageList[i] is the label of subList[i], which onLanguagePicked relies on.
				String[] languageList = new String[resourceCodes.size() + stringStore.size() + subStart];
				try { subList.clear(); }
				catch (Exception ignored) { }
				for (int i = 0; i < resourceCodes.size(); i++)
				{
					languageList[i + subStart] = getLanguageName(resourceCodes.get(i));
					subList.add(resourceCodes.get(i));
				}
				for (int i = 0; i < stringStore.size(); i++)
				{
					languageList[resourceCodes.size() + subStart + i] = stringStore.getKeyAt(i);
					subList.add(stringStore.valueAtIndex(i));
				}

				// Compute the index to select the current language
				int selection = 0;
				if (ttsLanguage == null || ttsLanguage.isEmpty())
					ttsLanguage = AppSettings.getTtsLanguage();
				// The search starts at 1, so the system entry stays selected only when no listed
				// code matches.
				for (int i = 1; i < subList.size(); i++)
				{
					if (!ttsLanguage.isEmpty() && !subList.get(i).isEmpty())
					{
						if (subList.get(i).equals(ttsLanguage))
						{
							selection = i;
							break;
						}
					}
				}

				// Choosing stores the code; dismissing, after a choice or a cancel, applies the
				// stored language to the engine and starts reading.
				AlertDialog.Builder builder = FileUtils.createDialogBuilder(context);
				// Pick one language to use as the TTS language
				builder.setSingleChoiceItems(
						languageList,
						selection,
						(dialog, which) -> onLanguagePicked(subList, dialog, which))
						.setOnCancelListener(dlg -> onDialogCancelled(dlg));

				AlertDialog dialog = builder.create();
				if (dialog == null) return;
				try
				{
					dialog.setOnDismissListener(dlg -> onDialogDismissed(dlg));
					if (dialog.getWindow() != null)
						dialog.getWindow().setBackgroundDrawableResource(R.color.popup_background);
				}
				catch (Exception ignored) { }
				try { dialog.show(); }
				catch (Exception ignored) { }
			}
			catch (Exception ignored) { }
		}

		private static void onDialogCancelled(DialogInterface dialog)
		{
		}

		private void onDialogDismissed(DialogInterface dialog)
		{
			try
			{
				// Save the TTS language
				if (AppSettings.getTtsLanguage().isEmpty())
					AppSettings.setTtsLanguage(AppSettings.getDefaultTtsLanguage());
				// Same steps as the no-chooser path of showLanguageDialog: an empty language
				// becomes the default, the engine stops and takes the language, 99991 starts
				// reading, then pitch, rate and voice are set.
				AppSettings.saveSettings(activity);
				// Apply the TTS language to the engine
				if ((ttsEngine != null) && isEngineReady())
				{
					ttsEngine.stopSpeaking();
					ttsEngine.setListener(ttsListener);
					try
					{
						ttsEngine.setLanguage(AppSettings.getTtsLanguage(), false);
					}
					catch (Exception ignored) { }
					sendHandlerMessageArgs(99991, 200);
					try
					{
						ttsEngine.setPitch(AppSettings.getTtsPitch());
						ttsEngine.setSpeechRate(AppSettings.getTtsRate());
					}
					catch (Exception ignored) { }
					applyVoice();
				}
			}
			catch (Exception ignored) { }
		}
		private void onLanguagePicked(List<String> subList, DialogInterface dialog, int which)
		{
			try
			{
				// which indexes subList, which matches the dialog labels.
				ttsLanguage = subList.get(which);
				AppSettings.setTtsLanguage(ttsLanguage);
				AppSettings.saveSettings(activity);
			}
			catch (Exception ignored) { }
			dialog.dismiss();
		}

		public void stopEngine()
		{
			try
			{
				ScreenUtil.finishLoad();
				if ((ttsEngine != null) && isEngineReady())
					ttsEngine.stopSpeaking();
			}
			catch (Exception ignored) { }
		}

		public void setSpeakerMode(boolean mode)
		{
			try
			{
				// Not gated on being ready: pausing clears it, and resuming must set it again.
				if (ttsEngine != null)
					ttsEngine.setReady(mode);
			}
			catch (Exception ignored) { }
		}

		public void speakText(String text)
		{
			try
			{
				// Readiness is checked again after the wake update.
				if (!isEngineReady()) return;
				ScreenUtil.finishLoad();
				AppSettings.updateWakeState(activity, wakeLock, coordinatorLayout, true);
				if ((ttsEngine != null) && isEngineReady())
					ttsEngine.speak(text);
			}
			catch (Exception ignored) { }
		}

		public void onUtteranceDone(Context context)
		{
			try
			{
				// A part that finishes (or a step still queued) after a stop reads nothing more.
				if (!isEngineReady() || !isActive()) return;

				// One part: read page text from ttsPosition; when the viewer reports an error,
				// meaning no more text, stop; otherwise highlight, follow the page, save a
				// bookmark, advance and speak.
				AppSettings.updateWakeState(activity, wakeLock, coordinatorLayout, true);
				String speakString = getTextViewer().readPageAloud(ttsPosition);

				// No more text to speak
				if (getTextViewer().getTTS_error()) sendHandlerMessage(99993);
				else
				{
					// Update the position
					ttsPosition = getTextViewer().getTTS_beg();
					speakPage(context, ttsPosition);

					// Move to that page
					try
					{
						int start = getTextViewer().findLineIndex(getTextViewer().getTTS_beg(), false, false);
						int end = getTextViewer().findLineIndex(getTextViewer().getTTS_end(), false, false);
						if ((start < getTextViewer().getRow()) || (end >= (getTextViewer().getRow() + getTextViewer().getPageLine())))
							getTextViewer().goToPage(getTextViewer().findLineIndex(getTextViewer().getTTS_beg(), false, false), false);
					}
					catch (Exception ignored) { }

					// Redraw the page
					try
					{
						getTextViewer().selectedIndex = -1;
						getTextViewer().refreshPage(false, false);
					}
					catch (Exception ignored) { }

					// Save the current position
					try
					{
						if (ttsPosition >= 0)
						{
							ScreenUtil.finishLoad();
							CatalogEntry curFile = CatalogEntry.parse(getTextViewer().getFileName());
							if (curFile != null)
							{
								// The bookmark stores the start of the line containing the
								// position.
								int index = getTextViewer().getLineIndex(ttsPosition);
								curFile.setPage(getTextViewer().getLineStart(index));
								AppSettings.saveBookmark(activity, curFile.toString(), false, true);
							}
						}
					}
					catch (Exception ignored) { }

					// Update the TTS position and speak again
					try
					{
						// The next part starts where this one ends.
						ttsPosition = getTextViewer().getTTS_end();
						SpeechSynthesizer.setMaxLength(AppSettings.getTtsMaxLength());
					}
					catch (Exception ignored) { }

					speakText(speakString);
				}
				updateFileInfo();
			}
			catch (Exception ignored) { }
		}

		// Clear the saved settings after stop speaking
		public void clearState(Context context)
		{
			ScreenUtil.finishLoad();
			AppSettings.clearSpeechState(context);
		}
	}

	public void adjustMarginBottom(int value)
	{
		try
		{
			// Margin and spacing adjusters add the step to the viewer's value and store what the
			// viewer then reports, so settings match the viewer.
			getTextViewer().setMarginBottom(getTextViewer().getMarginBottom() + value);
			AppSettings.saveMarginBottom(getTextViewer().getMarginBottom());
			AppSettings.saveSettings(activity);
			refreshSettingsViews();
		}
		catch (Exception ignored) { }
	}

	public void adjustMarginSplit(int value)
	{
		try
		{
			// Split margin, width margin, font scale and font size changes sit between
			// showDelayedMessage and clearWorkingMessage; the top, bottom and line-spacing changes
			// do not.
			AppSettings.showDelayedMessage(ReaderActivity.this, handler, R.string.msg_alarm_working, 2000);
			getTextViewer().setMarginSplit(getTextViewer().getMarginSplit() + value);
			AppSettings.saveMarginSplit(getTextViewer().getMarginSplit());
			AppSettings.saveSettings(activity);
			refreshSettingsViews();
			AppSettings.clearWorkingMessage();
		}
		catch (Exception ignored) { }
	}

	public void adjustMarginTop(int value)
	{
		try
		{
			getTextViewer().setMarginTop(getTextViewer().getMarginTop() + value);
			AppSettings.saveMarginTop(getTextViewer().getMarginTop());
			AppSettings.saveSettings(activity);
			refreshSettingsViews();
		}
		catch (Exception ignored) { }
	}

	public void adjustMarginWidth(int value)
	{
		try
		{
			AppSettings.showDelayedMessage(ReaderActivity.this, handler, R.string.msg_alarm_working, 2000);
			getTextViewer().setMarginWidth(getTextViewer().getMarginWidth() + value);
			AppSettings.saveMarginWidth(getTextViewer().getMarginWidth());
			AppSettings.saveSettings(activity);
			refreshSettingsViews();
			AppSettings.clearWorkingMessage();
		}
		catch (Exception ignored) { }
	}

	public void adjustFontScale(int value)
	{
		try
		{
			AppSettings.showDelayedMessage(ReaderActivity.this, handler, R.string.msg_alarm_working, 2000);
			getTextViewer().setFontScale(getTextViewer().getFontScale() + value);
			AppSettings.saveFontScale(getTextViewer().getFontScale());
			AppSettings.saveSettings(activity);
			refreshSettingsViews();
			AppSettings.clearWorkingMessage();
		}
		catch (Exception ignored) { }
	}

	public void adjustFontSize(float value)
	{
		try
		{
			AppSettings.showDelayedMessage(ReaderActivity.this, handler, R.string.msg_alarm_working, 2000);
			getTextViewer().setFontSize(getTextViewer().getFontSize() + value);
			AppSettings.setFontSize(getTextViewer().getFontSize());
			AppSettings.saveSettings(activity);
			refreshSettingsViews();
			AppSettings.clearWorkingMessage();
		}
		catch (Exception ignored) { }
	}

	public void adjustLineSpace(int value)
	{
		try
		{
			getTextViewer().setLineSpace(getTextViewer().getLineSpace() + value);
			AppSettings.setLineSpace(getTextViewer().getLineSpace());
			AppSettings.saveSettings(activity);
			refreshSettingsViews();
		}
		catch (Exception ignored) { }
	}

	private void onPauseHook()
	{
	}

	private void onStopHook()
	{
	}

	void onBackHook()
	{
	}

	private static void dismissDialog(DialogInterface dialog)
	{
	}

	private void onDestroyHook()
	{
	}

	public String getEncodingName(boolean checking)
	{
		try
		{
			// With checking true and automatic encoding, returns the first entry; otherwise the
			// entry at the viewer's bidiModeValue value. An empty array or a failure gives "".
			final List<String> list = FileUtils.getStringArray2(this, R.array.arrEncodeType);
			if (list.size() <= 0) return "";

			if (checking && (getTextViewer().encodeType == TextEncoding.ttAuto))
				return list.get(0);
			else return list.get(getTextViewer().bidiModeValue.getValue());
		}
		catch (Exception ignored) { }
		return "";
	}

	public boolean searchText(String newText, boolean forward)
	{
		// Prepares a search: a new direction or text resets findIndex to -1, and then the cursor
		// moves to the current row start and results are cleared. Returns false only for null or
		// empty text; startFind starts the worker.
		if ((newText == null) || newText.isEmpty()) return false;
		if ((searchForward != forward) || (filePath.isEmpty()) || (!filePath.equals(newText)))
		{
			searchForward = forward;
			filePath = newText;
			findIndex = -1;
		}

		if (findIndex < 0)
		{
			stopFind();
			findIndex = getTextViewer().getLineStart(getTextViewer().getRow());
			getTextViewer().clearBlockInfo();
			// Set the search item
			getViewController().setAccelString(filePath);
			getViewController().clearResults();
			// Update the view display
			getViewController().invalidateView();
		}

		return true;
	}

	public boolean findText(boolean forward)
	{
		try
		{
			// Reads the find field's text.
			EditText editText = findViewById(R.id.edFindText);
			if (editText == null) return false;
			String accelString = editText.getText().toString();
			return searchText(accelString, forward);
		}
		catch (Exception ignored) { }
		return false;
	}

	public boolean openFile()
	{
		try
		{
			// Loads ViewState's file through the open queue: the name and index are taken and
			// reset, the queued task reads the file into new buffers, and finishLoad hands them to
			// the viewer on the UI thread. Returns false with no viewer, no name, or a load
			// already running.
			final String fileName = ViewState.searchText;
			final int index = ViewState.selectedIndex;
			ViewState.reset();
			if (getTextViewer() == null) return false;
			if ((fileName == null) || fileName.isEmpty())
				return false;
			getTextViewer().stopAutoScroll();
			getTextViewer().stopAutoScroll();
			if (getTextViewer().isLoading())
				return false;

			CatalogEntry item;
			try
			{
				// A name that does not parse throws on getName, which posts 900201 to the viewer
				// and returns false.
				item = CatalogEntry.parse(StoragePaths.resolvePath(this, fileName));
				File file = new File(item.getName());
				ScreenUtil.schedule(QueueType.OPEN, new TimerTask() {
					private void finishLoad(TextBuffer tailText, List tailIndexList, String path, int position)
					{
						try
						{
							if (getTextViewer() == null) return;
							getTextViewer().loadText(tailText, tailIndexList, path, position);
						}
						catch (Exception e)
						{
							AppSettings.postMessage(2114);
						}
						finally
						{
							if (getTextViewer() != null)
							{
								getTextViewer().setLoading(false);
								getTextViewer().onFileLoaded();
							}
						}
					}

					@Override
					public void run()
					{
						try
						{
							if (getTextViewer() == null) return;

							if (getTextViewer().isLoading()) return;
							TextBuffer tailText = new TextBuffer();
							List tailIndexList = new ArrayList();
							getTextViewer().setLoading(false);
							if (getTextViewer().loadFile(tailText, tailIndexList, fileName, index))
							{
								try
								{
									activity.runOnUiThread(() -> {
										finishLoad(tailText, tailIndexList, fileName, index);
									});
								}
								catch (Exception e)
								{
									if (getTextViewer() != null)
										getTextViewer().setLoading(false);
									AppSettings.postMessage(2114);
								}
							}
							else
							{
								// On a failed loadFile the temporary buffers are cleared and the
								// viewer is told loading ended.
								tailText.clearText();
								tailIndexList.clear();

								getTextViewer().onFileLoaded();
							}
						}
						catch (Exception e) { }
					}
				});
				// The task is queued first, then the queue is run.
				ScreenUtil.runNext();
			}
			catch (Exception e)
			{
				getTextViewer().sendViewMessage(900201);
				return false;
			}
			return true;
		}
		catch (Exception ignored) { }
		return false;
	}
	private long lastTime = 0L;
	private String lastText = "";

}
