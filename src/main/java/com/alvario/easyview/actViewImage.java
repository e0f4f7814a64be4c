/*
 * Shows images and image archives in one Android activity, with two displays: a single page view
 * taken from the layout (TEzViewImage) and a vertical RecyclerView list of pages driven by
 * GalleryController, used for the WEB_TOON split mode. The useListMode flag picks which one most
 * page, file and effect calls target. Touch, key, media-button and pen-remote input become
 * ViewAction or ReadAction values; many of these post integer codes to a main-looper Handler, and
 * handleMessageCode runs them, passing codes it does not finish on to handleKeyCommand. Opening a
 * file means storing the path in AppSettings.pendingFile and then posting an open code such as
 * 2021, 2029 or 2030. Settings are saved in AppSettings on every change and then pushed into the
 * view. Overlay panels are tracked in viewStack, newest first.
 */
package com.alvario.easyview;

import app.browse.GalleryController;
import app.browse.ImageListAdapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.DisplayCutout;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.dialog.AutoScrollDialog;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.BaseListDialog;
import com.alvario.easyview.dialog.BookmarkDialog;
import com.alvario.easyview.dialog.ExitConfirmDialog;
import com.alvario.easyview.dialog.FileHistoryDialog;
import com.alvario.easyview.dialog.FolderDialog;
import com.alvario.easyview.dialog.FolderTreeDialog;
import com.alvario.easyview.ezview.ContentType;
import com.alvario.easyview.ezview.FindCloseAction;
import com.alvario.easyview.ezview.MoveUnit;
import com.alvario.easyview.ezview.PageAnimation;
import com.alvario.easyview.ezview.PageMoveDialog;
import com.alvario.easyview.ezview.ReaderView;
import com.alvario.easyview.ezview.ScreenCorner;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.TapGesture;
import com.alvario.easyview.ezview.ViewAction;
import com.alvario.easyview.ezview.ViewMode;
import com.alvario.easyview.ezview.ArchiveViewController;
import com.alvario.easyview.ezview.ViewState;
import com.alvario.easyview.image.R;
import com.alvario.easyview.other.ListHelper;
import com.alvario.easyview.other.PenActionListener;
import com.alvario.easyview.other.PenRemoteManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import activity.BaseActivity;

import app.util.ActivityLauncher;
import app.util.CatalogEntry;
import app.util.Debouncer;
import app.util.Document;
import app.util.FileType;
import app.util.FileUtils;
import app.util.ServerInfo;
import app.util.ShuffledListCache;
import app.util.SwipeDetector;
import app.util.ThemeColors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import app.settings.AppSettings;
import app.settings.Analytics;
import app.settings.BannerAdManager;
import app.settings.Corner;
import app.settings.DisplayType;
import app.settings.ItemViews;
import app.settings.LaunchAction;
import app.settings.MediaSessionHelper;
import app.settings.OpenAction;
import app.settings.PageAction;
import app.settings.ReadAction;
import app.settings.ReceiverHub;
import app.settings.StorageHelper;
import app.settings.StoragePaths;
import app.settings.TabRefresher;
import app.settings.ThemeHelper;
import app.settings.ViewType;

import app.onedrive.FileTransferManager;
import app.onedrive.OneDriveProvider;

import imagetransform.QualityLevel;
import app.queue.QueueType;
import app.queue.ScreenUtil;

/**
 * State is split between instance fields and static AppSettings fields. The instance fields drive
 * the single view, the list pager and the overlay stack. The static fields, such as pendingFile,
 * listFile and lastOpenedPath, carry a path from the code that picks a file to the message case
 * that opens it. Any caller must set pendingFile before it posts one of the open codes; those
 * cases parse it and return false when it does not parse.
 */
public class actViewImage extends BaseActivity {

    /**
     * These message codes are private to this screen. handleViewAction posts the option, rotate,
     * delete and exit codes instead of acting at once. The work therefore runs from the handler
     * queue after the touch callback that chose it has returned.
     */
    private static final int MSG_OPTION_VIEW = 2404;
    private static final int MSG_ROTATE_LEFT = 2405;
    private static final int MSG_ROTATE_RIGHT = 2406;
    private static final int MSG_FILE_DELETE = 2403;

    /**
     * MSG_CHANGE_SPLIT_MODE makes the view open a blank spread; handleKeyCommand posts it for 5049
     * when the storage manager's two_page flag is set. MSG_VIEW_OPEN opens pendingFile through
     * openFileTyped. The BUSY, WORK and LIST_CREATE codes show, clear and hide the loading
     * indicator around an asynchronous open.
     */
    private static final int MSG_CHANGE_SPLIT_MODE = 2025;
    private static final int MSG_VIEW_OPEN = 2027;
    private static final int MSG_VIEW_OPEN_BUSY = 2113;
    private static final int MSG_VIEW_OPEN_WORK = 2114;
    private static final int MSG_VIEW_LIST_CREATE = 2115;

    private static final int MSG_APP_EXIT = 2402;


    /**
     * Overlay panels currently shown, with the newest at index 0. pushView inserts there,
     * dismissOverlays pops from index 0, and removeOverlayViews drops a panel together with every
     * entry pushed after it. An empty stack is the condition under which updateFabs shows the
     * floating option button again.
     */
    private final List<View> viewStack = new ArrayList<>();
    /**
     * On each ACTION_UP in the list view it measures the movement between downPoint and upPoint.
     * handleTap reads that distance and refuses a page turn for any tap that traveled at least
     * SwipeDetector.horzMaxDeviation.
     */
    private final SwipeDetector touchTracker = new SwipeDetector(this);
    /**
     * Holds the last ACTION_DOWN position in the recycler until the matching ACTION_UP hands both
     * points to touchTracker. upPoint starts at (-1, -1) and is overwritten on the first release.
     */
    protected final PointF downPoint = new PointF(0, 0);
    protected final PointF upPoint = new PointF(-1, -1);

    /**
     * A reference to this activity for anonymous listeners, timer tasks and runOnUiThread lambdas,
     * where a bare this would name the inner object.
     */
    private final BaseActivity activity = this;
    private final ContentType viewType = ContentType.IMAGE;

    private final BannerAdManager bannerHelper = new BannerAdManager(this);
    private LinearLayout bannerLayout;
    /**
     * Launches the option screen and the text viewer. btnOptionClick falls back to startActivity
     * when the launcher is not ready, and then onOptionResult is never called for that visit.
     */
    private final ActivityLauncher resultLauncher = new ActivityLauncher(this);
    /**
     * Fills page lists for the list display. Its currentPage is the index that message 2031
     * scrolls to once showImageList has bound the pages, and -1 means there is nothing to restore.
     */
    private final ArchiveViewController listLoader = new ArchiveViewController();

    /**
     * Created once in onCreate and passed to AppSettings for every screen-state refresh; saveState
     * releases it on pause and on destroy.
     */
    private PowerManager.WakeLock wakeLock = null;
    private CoordinatorLayout rootLayout = null;
    /**
     * The mode of the last confirm dialog, read when the user confirms: APP_EXIT and VIEW_EXIT
     * close the viewer, and every other mode opens the chosen path.
     */
    private LaunchAction launchAction = LaunchAction.VIEW_EXIT;
    /**
     * Throttles repeated volume-key presses in onKeyDown. Once started, further presses are
     * swallowed until onKeyUp resets it or it expires, so a held key does not step through many
     * pages.
     */
    private final Debouncer keyThrottle = new Debouncer(3000);

    /**
     * Wires the view menu bar once during onCreate. Each lookup is null-checked because the menu
     * layout may not contain every button; the outer catch stops a missing or mistyped view from
     * aborting activity creation.
     */
    private void bindMenuButtons() {
        try {
            LinearLayout menu = getMenuLayout();
            if(menu == null){return;}

            // Text-to-speech is never offered in the image viewer, so both of its buttons are
            // hidden here, and handleAction also ignores ReadAction.TTS.
            FileUtils.hideView(menu.findViewById(R.id.btnTTS));
            FileUtils.hideView(menu.findViewById(R.id.btnTTS_Stop));

            // Pinned shortcuts need API 26, and btnShortCutClick checks the same level before
            // calling AppSettings.addShortcut, so the button is only shown where it can work.
            if(Build.VERSION.SDK_INT >= 26){
                FileUtils.showView(menu.findViewById(R.id.btnShortcut));
            } else {
                FileUtils.hideView(menu.findViewById(R.id.btnShortcut));
            }

            FileUtils.showView(menu.findViewById(R.id.btnFileSave));
            FileUtils.hideView(menu.findViewById(R.id.btnFind_Text));

            // These start disabled because no file is loaded yet; updateListButtons enables them
            // once the view reports more than one table-of-contents or folder entry.
            FileUtils.setViewEnabled(menu.findViewById(R.id.btnFileList), false);
            FileUtils.setViewEnabled(menu.findViewById(R.id.btnFolderList), false);

            ImageButton autoscroll = menu.findViewById(R.id.btnAutoScroll);
            if(autoscroll!=null){
                autoscroll.setOnClickListener(this::onAutoScrollClick);
            }

            ImageButton shortcut = menu.findViewById(R.id.btnShortcut);
            if(shortcut!=null){
                shortcut.setOnClickListener(this::btnShortCutClick);
            }

            ImageButton filesave = menu.findViewById(R.id.btnFileSave);
            if(filesave!=null){
                filesave.setOnClickListener(this::btnCaptureClick);
            }

            ImageButton filelist = menu.findViewById(R.id.btnFileList);
            if(filelist!=null){
                filelist.setOnClickListener(this::onFileListClick);
            }

            ImageButton folderlist = menu.findViewById(R.id.btnFolderList);
            if(folderlist!=null) {
                folderlist.setOnClickListener(this::onFolderListClick);
            }

            ImageButton bookmark = menu.findViewById(R.id.btnBookmark);
            if(bookmark!=null){
                bookmark.setOnClickListener(this::onBookmark_ListClick);
            }

            ImageButton bookmarkadd = menu.findViewById(R.id.btnBookmark_Add);
            if(bookmarkadd!=null){
                bookmarkadd.setOnClickListener(this::onBookmark_AddClick);
            }

            ImageButton rotate = menu.findViewById(R.id.btnScreenRotate);
            if(rotate !=null){
                rotate.setOnClickListener(this::onScreenRotateClick);
            }

            // Binds the four option groups and opens them all, so every section of the option
            // panel starts expanded.
            ItemViews.bindItem(findViewById(R.id.layerImageViewOption_Split));
            ItemViews.bindItem(findViewById(R.id.layerImageViewOption_Margin));
            ItemViews.bindItem(findViewById(R.id.layerImageViewOption_Effect));
            ItemViews.bindItem(findViewById(R.id.layerImageViewOption_Etc));
            ItemViews.setItemExpanded(findViewById(R.id.layerImageViewOption_Split),true);
            ItemViews.setItemExpanded(findViewById(R.id.layerImageViewOption_Margin),true);
            ItemViews.setItemExpanded(findViewById(R.id.layerImageViewOption_Effect),true);
            ItemViews.setItemExpanded(findViewById(R.id.layerImageViewOption_Etc),true);

            // Passing false builds the menu bar's colors and spacers but leaves it hidden until
            // onViewMenuClick shows it.
            setupMenuBar(false);
            TextView boptionapp = findViewById(R.id.btnOptionApp);
            if(boptionapp != null){boptionapp.setOnClickListener(this::btnOptionClick);}

            ImageButton optionmore = menu.findViewById(R.id.btnOptionMore);
            if(optionmore !=null){
                optionmore.setOnClickListener(this::onOptionMoreClick);
            }

            SeekBar bSeekBar = menu.findViewById(R.id.seekPageMove);
            if(bSeekBar != null){
                bSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The fromUser check matters: refreshPageViews calls setProgress on every
                        // page change, and without the check that would call setPageIndex again
                        // and loop back.
                        if(fromUser){
                            setPageIndex(progress);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
            }

            TextView pagemax = menu.findViewById(R.id.txtPageMax);
            if(pagemax!=null){pagemax.setOnClickListener(this::onPageMaxClick);}

            ImageButton pageprev = menu.findViewById(R.id.btnPagePrev);
            if(pageprev!=null){pageprev.setOnClickListener(this::onPagePrevClick);}

            ImageButton pagenext = menu.findViewById(R.id.btnPageNext);
            if(pagenext!=null){pagenext.setOnClickListener(this::onPageNextClick);}
        } catch (Exception ignore) {}
    }

    /**
     * The quick menu layer, re-fetched by updateQuickMenu when the orientation is known. It stays
     * null until initQuickMenu or updateQuickMenu first runs.
     */
    private LinearLayout quickMenu = null;
    /**
     * The last orientation handled by onConfigurationChanged. It starts UNDEFINED, so the first
     * real orientation differs from it and is processed.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Marks the first orientation change after onCreate. On that change pendingFile still holds
     * the file onCreate queued, so onConfigurationChanged keeps it instead of replacing it with
     * the current name.
     */
    private boolean firstLaunch = true;

    /**
     * First and last visible list indexes from the previous scroll callback. Both are -1 after an
     * open, so the first scroll always counts as a change and posts 2500 to refresh the page
     * label.
     */
    private int lastFirstVisible = -1;
    private int lastLastVisible = -1;

    /**
     * Created in initRecycler. While it is null, GestureListener's long press falls back to the
     * default handling and handleTap's USER_TOUCH branch returns false.
     */
    private ReaderView.TouchListener touchListener = null;
    /**
     * onScrolled sets this whenever the list moves, and onScrollStateChanged clears it at the next
     * idle state. An idle state reached with the flag still clear means no scroll happened, which
     * is how an edge pull is told apart from normal scrolling.
     */
    private boolean scrollFromUser = false;

    /**
     * Re-applies window-level state and runs from both onCreate and onResume. Each block has its
     * own catch, so a missing floating button or a bad theme color does not skip the steps after
     * it.
     */
    private void setupWindow() {
        try{
            View decor = getWindow().getDecorView();
            // DisplayCutout and getDisplayCutout exist from API 28 (P), so the insets listener is
            // only attached there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                decor.setOnApplyWindowInsetsListener(this::onCutoutInsets);
            }

            AppSettings.applyScreenState(this, wakeLock, rootLayout, FileType.IMAGE, true);
            AppSettings.updateScreenSize(this);
            // getTextInfo runs after updateScreenSize so the view can re-measure with the new
            // screen size; any failure is ignored.
            try{
                if(getViewImage() != null){ getViewImage().getTextInfo();}
            }catch (Exception ignore) {}

            // All four corner buttons share onFabClick; updateFabs then shows only the one chosen
            // in settings.
            try{
                FloatingActionButton opt_topright = findViewById(R.id.fabImageViewOption_TopR);
                FloatingActionButton opt_bottomleft = findViewById(R.id.fabImageViewOption_BottomL);
                FloatingActionButton opt_bottomright = findViewById(R.id.fabImageViewOption_BottomR);
                FloatingActionButton opt_topleft = findViewById(R.id.fabImageViewOption_TopL);
                opt_topright.setOnClickListener(this::onFabClick);
                opt_bottomleft.setOnClickListener(this::onFabClick);
                opt_bottomright.setOnClickListener(this::onFabClick);
                opt_topleft.setOnClickListener(this::onFabClick);
                updateFabs(true);
            }catch (Exception ignore) {}

            AppSettings.resumeScreen(this);
            // Theme colors come in as color strings. An empty or missing string leaves the
            // background as is, and a string Color.parseColor rejects throws into the outer catch.
            ThemeColors colors = ThemeHelper.activeColors;
            final String themecolor = FileUtils.getStringRes(this , colors.dialogColor);
            if(themecolor != null && themecolor.isEmpty() == false){
                ThemeHelper.setViewIdsBackgroundColor(this, false, Color.parseColor(themecolor), R.id.layerDialog_Main);
            }

            final String themetextcolor = FileUtils.getStringRes(this , colors.dialogTextColor);
            if(themetextcolor != null && themetextcolor.isEmpty() == false){
                ThemeHelper.setViewIdsBackgroundColor(this, false, Color.parseColor(themetextcolor), R.id.txtDialogAppName);
            }

        }catch (Exception ignore) {}
    }

    /**
     * Runs on every inset change on API 28 and later. When a cutout is present it records it,
     * recomputes the screen size and lets the view re-measure and settle its scroll position. It
     * returns the insets unchanged, so normal inset handling continues.
     */
    private WindowInsets onCutoutInsets(View view, WindowInsets insets) {
        DisplayCutout displayCutout = insets.getDisplayCutout();
        if (displayCutout != null) {
            FileUtils.updateCutoutInsets(displayCutout);
            AppSettings.updateScreenSize(this);
            try {
                if (getViewImage() != null) {
                    getViewImage().getTextInfo();
                    getViewImage().onScrollStopped();
                }
            } catch (Exception ignore) {}
        }
        return insets;
    }

    /**
     * Ignored while the screen is locked; otherwise opens the view menu, or the quick menu during
     * a slide show.
     */
    private void onFabClick(View view) {
        if (AppSettings.isScreenLocked()) {
            return;
        }
        toggleMenu();
    }

    // 광고 초기화
    private void initBanner(){
        // The banner is set up 100 ms after onCreate on a Timer thread. View calls must run on the
        // UI thread, so the body hops there through runOnUiThread. Ad-free users get the container
        // registered with ads suppressed.
        try {
            bannerLayout = findViewById(R.id.layoutBannerMain_Option);
            TimerTask bannertask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        activity.runOnUiThread(() -> {
                            try {
                                bannerHelper.setSuppressed(AppSettings.isAdFree());
                                bannerHelper.registerContainer(bannerLayout);
                                bannerHelper.initialize(activity);
                            } catch (Exception ignore) {}
                        });
                    }catch (Exception ignore) {}
                }
            };
            Timer timer = new Timer();
            timer.schedule(bannertask, 100);
        } catch (Exception ignore) {}
    }

    /**
     * Syncs the nine effect buttons with the saved flags. Only btnOptEffect_NoneClick calls this;
     * the other effect handlers update just their own button.
     */
    private void refreshEffectButtons() {
        setButtonSelected(findViewById(R.id.btnOptEffect_Invert), AppSettings.isEffectInvert());
        setButtonSelected(findViewById(R.id.btnOptEffect_Gray), AppSettings.isEffectGray());
        setButtonSelected(findViewById(R.id.btnOptEffect_Sepia), AppSettings.isEffectSepia());
        setButtonSelected(findViewById(R.id.btnOptEffect_Sharp), AppSettings.isEffectSharp());
        setButtonSelected(findViewById(R.id.btnOptEffect_Bold), AppSettings.isEffectBold());
        setButtonSelected(findViewById(R.id.btnOptEffect_BoldMore), AppSettings.isEffectBoldMore());
        setButtonSelected(findViewById(R.id.btnOptEffect_Dark), AppSettings.isEffectDark());
        setButtonSelected(findViewById(R.id.btnOptEffect_DarkMore), AppSettings.isEffectDarkMore());
        setButtonSelected(findViewById(R.id.btnOptEffect_Gamma), AppSettings.isEffectGamma());
    }

    /**
     * Separates the first settings load from later reloads for the whole life of the activity
     * instance.
     */
    private boolean initialized = false;
    /**
     * The first call performs the full loadSettings and may start cloud sync; every later call
     * from onResume and onRestart only reloads, so one-time setup runs once per instance.
     */
    private void resumeInit() {
        try{
            if(initialized){
                AppSettings.reloadSettings(this);
                return;
            }
            initialized = true;
            AppSettings.loadSettings(this);
            if(AppSettings.isCloudSync() == false){
                AppSettings.startSync(this);
            }
        }catch (Exception ignore) {}

    }

    /**
     * Maps the stored angle to a highlighted button: 0 is none, 180 is inverse, any negative angle
     * is left and any other positive angle is right. For example, two right turns from 0 give 180
     * and highlight inverse, while one left turn gives -90 and highlights left.
     */
    private void refreshRotateButtons() {
        int angle = AppSettings.getRotateAngle();
        if (angle == 0) {
            highlightRotateButton(R.id.btnRotate_None);
        } else if (angle == 180) {
            highlightRotateButton(R.id.btnRotate_Inverse);
        } else if (angle < 0) {
            highlightRotateButton(R.id.btnRotate_Left);
        } else {
            highlightRotateButton(R.id.btnRotate_Right);
        }
    }

    /**
     * Starts with ads paused and with the file-select and dialog layers invisible, so no overlay
     * covers the page when the viewer first appears.
     */
    private void initOverlayHelpers(){
        try {
            bannerHelper.pauseAds(this);
            bannerHelper.onContainerChanged(bannerLayout);
            FileUtils.setViewVisibleOrInvisible(findViewById(R.id.layerDialog_FileSelect), false);
            FileUtils.setViewVisibleOrInvisible(findViewById(R.id.layerDialog), false);
        } catch (Exception ignore) {}
    }

    /**
     * Called by the view on touch so the wake lock and layout state are refreshed while the user
     * is reading.
     */
    private void onTouchUpdate() {
        AppSettings.refreshLayoutState(activity, wakeLock, rootLayout);
    }

    /**
     * Receives color strings from the view. Color.parseColor throws IllegalArgumentException on
     * text it cannot parse, and the catch then leaves the background unchanged.
     */
    private void applyViewBackground(String color) {
        try {
            View view = findViewById(R.id.layoutViewImage);
            if (view != null) {
                view.setBackgroundColor(Color.parseColor(color));
            }
        } catch (Exception ignore) {}
    }

    /**
     * Connects the single view to this activity and copies every stored view setting into it. Run
     * it after initHandler, because the view is given the handler here and a null handler would
     * leave its posted messages with no receiver.
     */
    private void attachViewListeners(){
        if(getViewImage() != null){
            try {
                getViewImage().setRootHandler(handler);
                getViewImage().setRootActivity(this);

                getViewImage().setOnTouchUpdate(this::onTouchUpdate);
                getViewImage().setOnColorChange(this::applyViewBackground);
                // Opening a file records it in AppSettings and in the menu title; closing one only
                // records the name.
                getViewImage().setOnFileOpen(new ReaderView.FileOpenListener() {
                    @Override
                    public void onFileOpened(String filename) {
                        AppSettings.setCurrentFile(activity, filename);
                        AppSettings.openedFile = filename;
                        updateFileName();
                    }

                    @Override
                    public void onFileClosed(String filename) {
                        AppSettings.setCurrentFile(activity, filename);
                    }
                });

                getViewImage().setOnTouchUser(new ReaderView.TouchListener() {
                    @Override
                    public boolean onPageTouch(ViewAction viewEvent) {
                        return handleViewAction(viewEvent);
                    }

                    @Override
                    public boolean onTouchDown(MotionEvent me, ViewAction viewEvent){
                        // Multi-finger touches are left to the view, for example for pinch zoom,
                        // and are never turned into page actions.
                        if (me.getPointerCount() != 1) {
                            return false;
                        }

                        return handleViewAction(viewEvent);
                    }

                    @Override
                    public boolean onZoneTouch(ScreenCorner area) {
                        try {
                            if(area == ScreenCorner.NONE){ return false; }

                            // A corner tap is looked up in settings per view type as a numeric
                            // code and converted to a ViewAction; NONE means the tap landed
                            // outside every corner zone.
                            int aa = AppSettings.getCornerAction(getViewImage().getViewType(), area);
                            ViewAction viewEvent = ViewAction.fromCode(aa);
                            return handleViewAction(viewEvent);
                        } catch (Exception ignore) {}

                        return false;
                    }

                    @Override
                    public boolean onTouchUp(MotionEvent me, ViewAction viewEvent){
                        return false;
                    }
                });

                // beginUpdate and endUpdate bracket the many setters. The finally block recycles
                // the current bitmap and ends the update even if a setter throws, so the view is
                // never left inside an open update.
                getViewImage().multiTouch = false;
                getViewImage().beginUpdate();
                getViewImage().setRootHandler(handler);
                getViewImage().setBackColor("");
                getViewImage().setBackColorMode(AppSettings.getBackColorMode());
                getViewImage().setAniGif(AppSettings.isAniGif());

                getViewImage().setViewRotateAngle(AppSettings.getRotateAngle());
                getViewImage().setMarginWidth(AppSettings.getImageMarginWidth());
                getViewImage().setVerticalMargins(AppSettings.getImageMarginTop(), AppSettings.getImageMarginBottom());
                getViewImage().setViewEffect_Invert(AppSettings.isEffectInvert());
                getViewImage().setViewEffect_Gray(AppSettings.isEffectGray());
                getViewImage().setViewEffect_Sepia(AppSettings.isEffectSepia());
                getViewImage().setViewEffect_Sharp(AppSettings.isEffectSharp());
                getViewImage().setViewEffect_Bold(AppSettings.isEffectBold());
                getViewImage().setViewEffect_BoldMore(AppSettings.isEffectBoldMore());
                getViewImage().setViewEffect_Dark(AppSettings.isEffectDark());
                getViewImage().setViewEffect_DarkMore(AppSettings.isEffectDarkMore());
                getViewImage().setViewEffect_Gamma(AppSettings.isEffectGamma());
                getViewImage().setCutLeft(AppSettings.getCutLeft());
                getViewImage().setCutRight(AppSettings.getCutRight());
                getViewImage().setCutCenter(AppSettings.getCutCenter());
                getViewImage().setCutSpace(AppSettings.isCutSpace());
                getViewImage().setViewDirect(AppSettings.isViewDirect());
                getViewImage().setTwoPageMode(AppSettings.isTwoPageMode());

                getViewImage().setSplitMode(AppSettings.getImageSplitMode());
                getViewImage().setAutoScrollType(AppSettings.getImageAutoType());
                getViewImage().setAutoScrollTime(AppSettings.getImageAutoTime());

            }finally {
                getViewImage().recycleBitmap();
                getViewImage().endUpdate();
            }
        }

        // Forced so the window and status bar colors are set even when the cached backColor
        // already matches.
        applyBackColor(true);

        // Falls back when AppSettings holds no usable width (10 or less), for example before the
        // first layout pass. If the stored height is also unusable, the display size is read;
        // Display.getSize is guarded to API 17 and later.
        if(AppSettings.getScreenWidth(this) <= 10) {
            Point screenSize = AppSettings.screenSize;
            if(screenSize.y <= 10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                try {
                    if (getViewImage().getDisplay() != null) {
                        Point displaySize = new Point();
                        getViewImage().getDisplay().getSize(displaySize);
                        screenSize.x = displaySize.x;
                        screenSize.y = displaySize.y;
                    }
                } catch (NoSuchMethodError | Exception ignore) {}
            }
            // The values are stored back even when no display was available, so later callers see
            // whatever screenSize now holds.
            AppSettings.setScreenWidth(AppSettings.screenSize.x);
            AppSettings.setScreenHeight(AppSettings.screenSize.y);

            // 하단 내비게이션이 있으면 그 높이만큼 화면 높이에서 뺀다
            if(AppSettings.hasBottomNavigation()){
                LinearLayout bottomnavi = AppSettings.getBottomNavigation(this);
                if(bottomnavi != null){
                    // For example, a 2340-pixel height with a 126-pixel navigation bar stores
                    // 2214. Before the bar is laid out its height is 0 and the stored height is
                    // unchanged.
                    AppSettings.setScreenHeight(AppSettings.screenSize.y - bottomnavi.getHeight());
                }
            }
        }
    }

    private void syncMenuLayout() {
    }

    private void syncOptionLayout() {
    }

    /**
     * Fills the split-mode and direction labels and the check boxes from settings. The direction
     * label is given index 1 when view-direct is on and 0 otherwise, the same mapping the
     * direction picker uses.
     */
    private void setupModeAndPages() {
        FileUtils.setPaddingById(this, R.id.txtSplitMode, R.array.arrImageSplit, AppSettings.getImageSplitMode().getCode());
        FileUtils.setPaddingById(this, R.id.txtSplitDirect, R.array.arrViewDirect_Image, AppSettings.isViewDirect() ? 1 : 0);

        CheckedTextView chkAni = findViewById(R.id.chkImageAni);
        if(chkAni != null){
            chkAni.setChecked(getViewImage().isImageMode());
            chkAni.setOnClickListener((v)->{onAniGifClick(chkAni, v);});
        }

        CheckedTextView chkCutSpace = findViewById(R.id.chkImageCutSpace);
        if(chkCutSpace != null){
            // Each check box is set from settings first and then given a click handler that
            // toggles it itself; CheckedTextView does not toggle on a click by itself.
            chkCutSpace.setChecked(AppSettings.isCutSpace());
            chkCutSpace.setOnClickListener((v)->{onCutSpaceClick(chkCutSpace, v);});
        }

        CheckedTextView chkPageSkip = findViewById(R.id.chkImagePageSkip);
        if(chkPageSkip != null){
            chkPageSkip.setChecked(AppSettings.isPageSkip());
            chkPageSkip.setOnClickListener((v)->{onPageSkipClick(chkPageSkip, v);});
        }

        // The two buttons are given opposite states, so exactly one of them looks selected.
        setButtonSelected(findViewById(R.id.btnTwoPageMode1), !AppSettings.isTwoPageMode());
        setButtonSelected(findViewById(R.id.btnTwoPageMode2), AppSettings.isTwoPageMode());
        refreshRotateButtons();
    }

    /**
     * Same pattern as setupModeAndPages for the shuffle, zoom-keep and stretch boxes, plus the
     * background color and quality labels, which take their list indexes from settings.
     */
    private void setupViewOptions() {
        CheckedTextView chkShuffle = findViewById(R.id.chkImageSuffle);
        if(chkShuffle != null){
            chkShuffle.setChecked(AppSettings.isShuffle());
            chkShuffle.setOnClickListener((v)->{onShuffleClick(chkShuffle, v);});
        }

        CheckedTextView chkZoomKeep = findViewById(R.id.chkImageZoomKeep);
        if(chkZoomKeep != null){
            chkZoomKeep.setChecked(AppSettings.isZoomKeep());
            chkZoomKeep.setOnClickListener((v)->{onZoomKeepClick(chkZoomKeep, v);});
        }

        CheckedTextView chkStretch = findViewById(R.id.chkImageStretch);
        if(chkStretch != null){
            chkStretch.setChecked(AppSettings.isStretch());
            chkStretch.setOnClickListener((v)->{onStretchClick(chkStretch, v);});
        }

        FileUtils.setPaddingById(this, R.id.txtImageView_BackColor, R.array.arrBackColor, AppSettings.getBackColorMode());
        FileUtils.setPaddingById(this, R.id.txtImageView_Quality, R.array.arrImageQuality, AppSettings.getImageQuality().getValue());
    }

    /**
     * Toggles, saves, and pushes the new value into the view so the next file choice uses it; the
     * current page is not reloaded.
     */
    private void onShuffleClick(CheckedTextView checkMenuItem, View v) {
        checkMenuItem.setChecked(!checkMenuItem.isChecked());
        AppSettings.setShuffle(checkMenuItem.isChecked());
        AppSettings.save(this);
        getViewImage().setShuffle(AppSettings.isShuffle());
    }

    /**
     * Only saved; the view is not told here, so the setting is read from AppSettings wherever it
     * applies.
     */
    private void onZoomKeepClick(CheckedTextView checkMenuItem, View v) {
        checkMenuItem.setChecked(!checkMenuItem.isChecked());
        AppSettings.setZoomKeep(checkMenuItem.isChecked());
        AppSettings.save(this);
    }

    /**
     * Saves and applies at once when the view exists; without a view it takes effect on the next
     * open.
     */
    private void onStretchClick(CheckedTextView checkMenuItem, View v) {
        checkMenuItem.setChecked(!checkMenuItem.isChecked());
        AppSettings.setStretch(checkMenuItem.isChecked());
        AppSettings.save(this);
        if(getViewImage() != null){
            getViewImage().setStretch(checkMenuItem.isChecked());
        }
    }

    /**
     * After the toggle it stops or starts animation, recycles the bitmap and passes the flag to
     * the view. When the flag ends up off, it stores the current path, posts 2022 and closes the
     * viewer; when it ends up on, it shows the split-and-animation message.
     */
    private void onAniGifClick(CheckedTextView checkMenuItem, View v) {
        try{
            checkMenuItem.setChecked(!checkMenuItem.isChecked());
            AppSettings.setAniGif(checkMenuItem.isChecked());
            AppSettings.save(this);
            if(!AppSettings.isAniGif()){
                getViewImage().stopAnimation();
            }else{
                getViewImage().startAnimation();
            }
            getViewImage().recycleBitmap();
            getViewImage().setAniGif(AppSettings.isAniGif());
            getViewImage().onScrollStopped();
            if(!AppSettings.isAniGif()){
                AppSettings.pendingFile = StoragePaths.normalizePath(this, getCurrentFileName());
                AppSettings.postMessage(2022, 0);
                finishViewer();
            }else{
                FileUtils.showToastResource(this, R.string.msg_error_split_ani);
            }
        }catch (Exception ignore) {}
    }

    /**
     * The file is reopened only when the view's setCutSpace returns true. Otherwise the new value
     * simply stays in the view and in settings.
     */
    private void onCutSpaceClick(CheckedTextView checkMenuItem, View v) {
        checkMenuItem.setChecked(!checkMenuItem.isChecked());
        try{
            AppSettings.setCutSpace(checkMenuItem.isChecked());
            AppSettings.save(this);
            if(getViewImage() != null && getViewImage().setCutSpace(AppSettings.isCutSpace())){
                AppSettings.pendingFile = StoragePaths.normalizePath(this, getCurrentFileName());
                AppSettings.postMessage(2022, 0);
                finishViewer();
            }
        }catch (Exception ignore) {}
    }

    /**
     * Any change reopens the current file: its path goes into pendingFile, 2022 is posted, and the
     * viewer closes.
     */
    private void onPageSkipClick(CheckedTextView checkMenuItem, View v) {
        try{
            checkMenuItem.setChecked(!checkMenuItem.isChecked());
            AppSettings.setPageSkip(checkMenuItem.isChecked());
            AppSettings.save(this);
            AppSettings.pendingFile = StoragePaths.normalizePath(this, getCurrentFileName());
            AppSettings.postMessage(2022, 0);
            finishViewer();
        }catch (Exception ignore) {}
    }

    /**
     * All four corner buttons are themed and hidden first, and then at most one is shown.
     * TOP_LEFT, BOTTOM_LEFT and BOTTOM_RIGHT choose their own button, and any other corner setting
     * falls back to the top-right one.
     */
    private void updateFabs(boolean visible) {
        try{
            // 플로팅 버튼(FAB) 표시
            FloatingActionButton opt_topright = findViewById(R.id.fabImageViewOption_TopR);
            FloatingActionButton opt_bottomleft = findViewById(R.id.fabImageViewOption_BottomL);
            FloatingActionButton opt_bottomright = findViewById(R.id.fabImageViewOption_BottomR);
            FloatingActionButton opt_topleft = findViewById(R.id.fabImageViewOption_TopL);
            ThemeHelper.applyFabColor(opt_topright);
            ThemeHelper.applyFabColor(opt_topleft);
            ThemeHelper.applyFabColor(opt_bottomleft);
            ThemeHelper.applyFabColor(opt_bottomright);

            FileUtils.hideView(opt_topright);
            FileUtils.hideView(opt_bottomleft);
            FileUtils.hideView(opt_bottomright);
            FileUtils.hideView(opt_topleft);
            if(visible){
                Corner optionviewbutton = AppSettings.getOptionButtonCorner();
                if(optionviewbutton == Corner.TOP_LEFT){
                    FileUtils.showView(opt_topleft);
                } else if(optionviewbutton == Corner.BOTTOM_LEFT){
                    FileUtils.showView(opt_bottomleft);
                } else if(optionviewbutton == Corner.BOTTOM_RIGHT){
                    FileUtils.showView(opt_bottomright);
                } else{
                    FileUtils.showView(opt_topright);
                }
            }
        }catch (Exception ignore) {}
    }

    /**
     * Binds the brightness controls on the quick menu. The layer R.id.layerImageView_QuickMenu
     * must exist, because this method and updateQuickMenu call each other while quickMenu is null.
     */
    private void initQuickMenu() {
        if(quickMenu == null){
            updateQuickMenu();
        }
        ListHelper.setFlag(false);
        LinearLayout biclayout = quickMenu;
        if(biclayout == null){return;}
        try{
            CheckedTextView chkbright = biclayout.findViewById(R.id.chkBrightUse_Image_Quick);
            if(chkbright != null) {
                chkbright.setChecked(AppSettings.isBrightnessCustom());
                chkbright.setOnClickListener((v)->{toggleBrightness(chkbright,v);});
            }

            SeekBar seekBright = quickMenu.findViewById(R.id.seekScreenBright_Image_Quick);
            if(seekBright != null) {
                // The seek bar runs from 0 to 100, and its value goes straight to setBrightness,
                // so stored brightness is on the same 0–100 scale.
                seekBright.setMax(100);
                seekBright.setProgress(AppSettings.getBrightness(this));
                seekBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are applied, so the programmatic setProgress in
                        // refreshBrightness does not save again.
                        if(fromUser){
                            AppSettings.setBrightness(seekBar.getContext(), progress);
                            AppSettings.save(activity);
                            AppSettings.applyBrightness(seekBar.getContext());
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
            }
            Space naviSpace = quickMenu.findViewById(R.id.spaceNaviBar);
            AppSettings.setNavigationBarSpace(this, naviSpace);

        }catch (Exception ignore) {}
    }

    /**
     * Re-fetches the quick menu layer. If the old layer was visible it is taken off viewStack
     * first and pushed again after binding, so the menu stays open across the refresh.
     */
    private void updateQuickMenu() {
        try{
            Configuration newConfig = getResources().getConfiguration();
            boolean bVisible = FileUtils.isViewVisible(quickMenu);

            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                removeOverlayViews(quickMenu);
                quickMenu = findViewById(R.id.layerImageView_QuickMenu);
            } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                removeOverlayViews(quickMenu);
                quickMenu = findViewById(R.id.layerImageView_QuickMenu);
            }

            if(quickMenu == null){
                quickMenu = findViewById(R.id.layerImageView_QuickMenu);
            }

            initQuickMenu();
            if(bVisible){
                updateListButtons();
                pushView(quickMenu, false);
            }
        }catch (Exception ignore) {}
    }

    /**
     * Runs for message 2510 to bring the quick menu in line with brightness values changed
     * elsewhere; the controls are updated without reattaching listeners.
     */
    private void refreshBrightness() {
        try{
            CheckedTextView chkbright = quickMenu.findViewById(R.id.chkBrightUse_Image_Quick);
            if(chkbright != null){
                chkbright.setChecked(AppSettings.isBrightnessCustom());
            }
            SeekBar seekBright = quickMenu.findViewById(R.id.seekScreenBright_Image_Quick);
            if(seekBright != null){
                seekBright.setMax(100);
                seekBright.setProgress(AppSettings.getBrightness(this));
            }
        }catch (Exception ignore) {}
    }

    /**
     * The table-of-contents button is shown only when the archive's zip list exists and the table
     * of contents has more than one entry. The folder button is shown only when the last folder
     * list has more than one entry, since a single entry leaves nothing to switch to.
     */
    private void updateListButtons() {
        if(getViewImage() == null){return;}

        LinearLayout menu = getMenuLayout();
        if(menu == null){return;}

        if(getViewImage().getZipList() != null && getViewImage().getTocList().size() > 1) {
            FileUtils.showView(menu.findViewById(R.id.btnFileList));
            FileUtils.setViewEnabled(menu.findViewById(R.id.btnFileList), true);
        }else{
            FileUtils.hideView(menu.findViewById(R.id.btnFileList));
            FileUtils.setViewEnabled(menu.findViewById(R.id.btnFileList), false);
        }

        if(getViewImage().getFolderListLast() != null && getViewImage().getFolderListLast().size() > 1) {
            FileUtils.showView(menu.findViewById(R.id.btnFolderList));
            FileUtils.setViewEnabled(menu.findViewById(R.id.btnFolderList), true);
        }else{
            FileUtils.hideView(menu.findViewById(R.id.btnFolderList));
            FileUtils.setViewEnabled(menu.findViewById(R.id.btnFolderList), false);
        }
    }

    /**
     * Builds the list display used in WEB_TOON mode. If the layout has no rvImage, imagePager
     * stays null, and openFile then keeps every file in the single view.
     */
    private void initRecycler() {
        try{
            imagePager = null;
            recyclerView = findViewById(R.id.rvImage);
            if (recyclerView == null) {
                return;
            }

            ImageListAdapter adapter = new ImageListAdapter(this);
            adapter.recyclerView = recyclerView;
            imagePager = new GalleryController(this, recyclerView, adapter);
            imagePager.setOrientation(1);
            recyclerView.setLongClickable(true);
            recyclerView.setClickable(true);

            // Mirrors the single view's touch listener, but each branch first checks
            // recyclerView.isEnabled. Input is therefore ignored while openFile has disabled it
            // during an asynchronous load.
            touchListener = new ReaderView.TouchListener() {

                @Override
                public boolean onPageTouch(ViewAction viewEvent) {
                    try{
                        if (recyclerView != null && recyclerView.isEnabled()) {
                            return handleViewAction(viewEvent);
                        }
                    }catch (Exception ignore) {}
                    return false;
                }

                @Override
                public boolean onTouchDown(MotionEvent me, ViewAction viewEvent){
                    if (recyclerView != null && recyclerView.isEnabled()) {
                        if (me.getPointerCount() != 1) {
                            return false;
                        }
                        return handleViewAction(viewEvent);
                    }
                    return false;
                }

                @Override
                public boolean onTouchUp(MotionEvent me, ViewAction viewEvent){
                    return false;
                }

                @Override
                public boolean onZoneTouch(ScreenCorner area) {
                    try {
                        if (recyclerView != null && recyclerView.isEnabled()) {
                            if(area == ScreenCorner.NONE){ return false; }

                            int aa = AppSettings.getCornerAction(getViewImage().getViewType(), area);
                            ViewAction viewEvent = ViewAction.fromCode(aa);
                            return handleViewAction(viewEvent);
                        }
                    } catch (Exception ignore) {}

                    return false;
                }
            };

            // The detector receives every intercepted event so GestureListener can recognize taps,
            // long presses and double taps on the list.
            final GestureDetector gestureDetector = new GestureDetector(this, new GestureListener());
            recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    // Any touch on the list keeps the screen awake, whether or not the list is
                    // enabled.
                    AppSettings.updateWakeState(activity, wakeLock, rootLayout, true);
                    if (recyclerView != null && recyclerView.isEnabled()) {
                        try{
                            int action = e.getAction();
                            switch (action){
                                // On release, the release point and the stored down point are
                                // handed to touchTracker; handleTap later reads the swipe distance
                                // computed here.
                                case MotionEvent.ACTION_UP:
                                    upPoint.set(e.getX(), e.getY());
                                    touchTracker.computeMotionFromPoints(upPoint, downPoint);
                                    break;
                                case MotionEvent.ACTION_DOWN:
                                    downPoint.set(e.getX(), e.getY());
                                    break;
                            }
                        }catch (Exception ignore) {}

                        try{
                            // Returning true makes the RecyclerView hand the gesture to
                            // onTouchEvent, which does nothing, so a recognized tap or double tap
                            // does not also scroll the list.
                            if (gestureDetector.onTouchEvent(e) == true) {
                                return true;
                            }
                        }catch (Exception ignore) {}
                    }

                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                }
            });
            // Turns scroll events into page-label refreshes, and an edge pull into a move to the
            // next or previous file.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (recyclerView == null || recyclerView.isEnabled() == false) {
                        return;
                    }

                    super.onScrollStateChanged(recyclerView, newState);
                    // 스크롤 중지 여부
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // An idle state right after real scrolling is ignored and only clears the
                        // flag, so reaching an edge by scrolling does not open another file.
                        if(scrollFromUser == true){
                            scrollFromUser = false;
                            return;
                        }
                        // Only the first and last positions go on to move the file. With 10 items,
                        // positions 1 through 8 return here, position 9 moves forward and position
                        // 0 moves back; with one item, position 0 equals count minus 1 and also
                        // moves forward.
                        int currentpage = imagePager.getCurrentPosition();
                        if(currentpage > 0 && currentpage < imagePager.getItemCount() -1 ){ return; }

                        boolean bmoveforward = false;
                        if(currentpage == imagePager.getItemCount() -1){
                            // 맨 하단. 다음
                            bmoveforward = true;
                        }
                        // The move happens only if the open action setting is not NONE.
                        moveFileIfEnabled(bmoveforward);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (recyclerView == null || recyclerView.isEnabled() == false) {
                        return;
                    }

                    // Marks that the list really moved, which suppresses the file move at the next
                    // idle state.
                    scrollFromUser = true;
                    super.onScrolled(recyclerView, dx, dy);
                    // 현재 보고 있는 내용이 변경되었을때만 update하도록
                    int findFirst = 0;
                    int findLast = 0;

                    // If the pager cannot report its visible range, both values stay 0 and are
                    // compared as such.
                    try{
                        findFirst = imagePager.getFirstVisibleIndex();
                        findLast = imagePager.getLastVisibleIndex();
                    }catch (Exception ignore) {}

                    // Posting 2500 only when the visible range changes keeps the history save and
                    // label refresh from running on every scrolled pixel.
                    if(lastFirstVisible != findFirst || lastLastVisible != findLast){
                        lastFirstVisible = findFirst;
                        lastLastVisible = findLast;
                        sendMessage(2500);
                    }
                }
            });

        }catch (Exception ignore) {}
    }

    /**
     * The handler is created once, on the main looper. Order matters: mainHandler must be read
     * from AppSettings before setHandler replaces it with this activity's handler, or 2022 would
     * be forwarded back to this same handler. Later calls only re-register it.
     */
    private void initHandler() {
        if(handler == null) {
            mainHandler = AppSettings.getHandler();
            handler = new Handler(Looper.getMainLooper(), this::onHandlerMessage);
        }
        AppSettings.setHandler(handler);
    }

    /**
     * This screen's handler; messages on it go to onHandlerMessage, which runs handleMessageCode
     * on the main thread.
     */
    private Handler handler = null;
    // The handler registered before this viewer's (the main screen's): it reopens files (2022).
    private Handler mainHandler = null;

    private boolean onHandlerMessage(Message msg) {
        return handleMessageCode(msg.what);
    }

    /**
     * Shows a panel and moves it to the front of viewStack, so it is the first one dismissOverlays
     * hides. With bclose set, the topmost open overlay or dialog is closed first. A view already
     * on the stack is moved rather than added twice.
     */
    private synchronized void pushView(View v, boolean bclose) {
        try{
            FileUtils.hideKeyboardFor(this);
            if (v == null) {
                return;
            }
            if(bclose){
                closeOverlays(false);
            }

            // Only one existing entry for v is removed; pushView never adds the same view twice,
            // so one is all there can be.
            for (int i = viewStack.size() - 1; i >= 0; i--) {
                View v_i = viewStack.get(i);
                if (v_i == v) {
                    viewStack.remove(i);
                    break;
                }
            }

            if (viewStack.size() == 0) {
                viewStack.add(v);
            } else {
                viewStack.add(0, v);
            }

            // Any visible panel hides the floating option buttons; dismissOverlays and
            // removeOverlayViews bring them back once the stack empties.
            updateFabs(false);
            FileUtils.showView(v);
        }catch (Exception ignore) {}
    }

    /**
     * Posts to this screen's handler, so the code is handled on the main thread after the current
     * callback returns.
     */
    private void sendMessage(int msg) {
        FileUtils.sendMessage(handler, msg);
    }

    private void sendDelayedMessage(int msg, int delay_ms) {
        FileUtils.sendMessageDelayed(handler, msg, delay_ms);
    }

    /**
     * Runs one message code on the main thread and re-registers this handler first, so AppSettings
     * posts to this screen. Cases that return are finished. Cases ending in break, codes matched
     * by no case, and any exception all continue into handleKeyCommand.
     */
    private boolean handleMessageCode(int msg) {
        try {
            AppSettings.setHandler(handler);
            switch (msg) {
                // Loads pendingFile straight into the view at its stored page; lastSplitPage is
                // the split page saved across recreation, or -1.
                case 2020: {
                    AppSettings.prepareOpen(this);
                    CatalogEntry en = CatalogEntry.parse(AppSettings.pendingFile);
                    if (en == null) {
                        return false;
                    }
                    AppSettings.updateScreenSize(this);
                    getViewImage().loadFile(en.toString(), en.getPage(), lastSplitPage);
                    updateListButtons();
                    return true;
                }
                // Opens pendingFile after checking where it is. A path missing on disk that
                // matches a known server goes to the storage manager; anything else goes through
                // openFileChecked, which decides between the image and the text viewer.
                case 2021: {
                    CatalogEntry en = CatalogEntry.parse(AppSettings.pendingFile);
                    if (en == null) {
                        return false;
                    }
                    File f = new File(en.getPath());
                    if (f.exists() == false && AppSettings.findServer(this, AppSettings.pendingFile) != null) {
                        StorageHelper.getManager().openWithMode(this, handler, AppSettings.pendingFile, DisplayType.IMAGE, false);
                        return true;
                    }
                    AppSettings.updateScreenSize(this);
                    openFileChecked(AppSettings.pendingFile, DisplayType.IMAGE);
                    return true;
                }
                case 2100:    // 첫 번째 파일 알림
                    FileUtils.showToastResource(this, R.string.msg_file_open_first);
                    return true;
                case 2101:    // 마지막 파일 알림
                    FileUtils.showToastResource(this, R.string.msg_file_open_last);
                    return true;
                case 2120: // 캡처 성공
                    FileUtils.showToast(this, AppSettings.getLocalizedString(this, R.string.msg_capture_ok), false);
                    return true;
                case 2121: // 캡처 실패
                    FileUtils.showToast(this, AppSettings.getLocalizedString(this, R.string.msg_capture_error), false);
                    return true;
                case 2409: // 보기 메뉴 열기
                    onViewMenuClick(getViewImage());
                    return true;
                // Ends in break rather than return, so after starting or stopping the slide show,
                // handling continues into handleKeyCommand with 2410.
                case 2410: // 자동 슬라이드
                    btnImageView_Side_AutoScrollClick(getViewImage());
                    break;
                case 2700:
                    AppSettings.setCurrentActivity(this);
                    return true;
                case 2701:
                    return true;
                // Steps to the neighboring file in the folder. The move ends by posting 2012 to
                // confirm or 2021 to open, depending on the open action setting.
                case 2010:
                    openNextFile();
                    return true;
                case 2011:
                    openPrevFile();
                    break;
                // Asks before opening the path in lastOpenedPath; the OPEN_NEXT confirm dialog
                // opens it through openSelectedFile.
                case 2012: {
                    CatalogEntry en = CatalogEntry.parse(AppSettings.lastOpenedPath);
                    if (en == null) {
                        return false;
                    }
                    showConfirmDialog(LaunchAction.OPEN_NEXT, en.toString());
                    return true;
                }
                // Forwards the reopen request to the handler that was registered before this
                // viewer, and that handler opens pendingFile again. Callers store the path, post
                // 2022 and then close this viewer.
                case 2022:
                    FileUtils.sendMessage(mainHandler, 2022);
                    return true;
                case 2023:
                    // A file that is no image (text in an archive) goes on to the text viewer.
                    openFileChecked(AppSettings.lastOpenedPath, DisplayType.TEXT);
                    return true;
                // Opens pendingFile as a spread in the view and refreshes which list buttons are
                // shown.
                case 2024: {
                    CatalogEntry en = CatalogEntry.parse(AppSettings.pendingFile);
                    if (en == null) {
                        return false;
                    }
                    getViewImage().openSpreadFile(en.toString());
                    updateListButtons();
                    return true;
                }
                case MSG_CHANGE_SPLIT_MODE:
                    getViewImage().openBlankSpread();
                    updateListButtons();
                    return true;
                // Like 2020, but opens through tryOpenFile.
                case 2026: {
                    AppSettings.prepareOpen(this);
                    CatalogEntry en = CatalogEntry.parse(AppSettings.pendingFile);
                    if (en == null) {
                        return false;
                    }
                    AppSettings.updateScreenSize(this);
                    getViewImage().tryOpenFile(en.toString(), en.getPage(), lastSplitPage);
                    updateListButtons();
                    return true;
                }
                // Same location check as 2021. Files on disk go through openFileTyped, which keeps
                // the IMAGE type instead of deciding it again from the path.
                case MSG_VIEW_OPEN: {
                    CatalogEntry en = CatalogEntry.parse(AppSettings.pendingFile);
                    if (en == null) {
                        return false;
                    }
                    File f = new File(en.getPath());
                    if (f.exists() == false && AppSettings.findServer(this, AppSettings.pendingFile) != null) {
                        StorageHelper.getManager().openWithMode(this, handler, AppSettings.pendingFile, DisplayType.IMAGE, false);
                        return true;
                    }
                    AppSettings.updateScreenSize(this);
                    openFileTyped(en.toString(), DisplayType.IMAGE);
                    return true;
                }
                // Runs loadPendingPages, which takes its arguments from ViewState.
                case 2028:
                    loadPendingPages();
                    return true;
                // Both codes open pendingFile with the current split mode. 2029 loads a WEB_TOON
                // page list on the queue thread and 2030 loads it on this thread.
                case 2029:
                    AppSettings.updateScreenSize(this);
                    openFile(AppSettings.pendingFile, AppSettings.getImageSplitMode(), true);
                    return true;
                case 2030:
                    AppSettings.updateScreenSize(this);
                    openFile(AppSettings.pendingFile, AppSettings.getImageSplitMode(), false);
                    return true;
                // Restores the list position stored in listLoader.currentPage after showImageList
                // has bound the pages, then refreshes the label. A negative index skips the
                // scroll. The break passes 2031 on to handleKeyCommand as well.
                case 2031: {
                    int index = listLoader.currentPage;
                    if (index >= 0) {
                        setPageIndex(index);
                        sendMessage(2500);
                    }
                    break;
                }
                case 2500:
                    refreshPageViews(false);
                    return true;
                case 2510:
                    refreshBrightness();
                    return true;
                // A folder handle of 0 means none was chosen, so nothing is selected.
                case 5005: {  // 폴더위치 결정
                    int folder = StorageHelper.getManager().getFolderHandle();
                    if (folder != 0) {
                        AppSettings.selectFolder(this, folder);
                    }
                    return true;
                }
                case 30000:
                    StorageHelper.getManager().onResumeActivity(this);
                    return true;
                case 900096:
                    setAutoScrollIcon(true);
                    return true;
                case 900097:
                    setAutoScrollIcon(false);
                    return true;
                case 2112:
                    AppSettings.showLoadingPage(this, AppSettings.capturePage);
                    return true;
                // The loading overlay shown here is cleared by MSG_VIEW_OPEN_WORK, which also ends
                // the view's loading state.
                case MSG_VIEW_OPEN_BUSY:
                    AppSettings.showLoading(this);
                    return true;
                case MSG_VIEW_OPEN_WORK:
                    if (getViewImage() != null) {
                        getViewImage().setLoading(false);
                    }
                    AppSettings.clearLoading();
                    return true;
                case MSG_VIEW_LIST_CREATE:
                    AppSettings.hideLoading(this);
                    return true;
                case 2401:
                    AppSettings.updateClock(this);
                    return true;
                // Runs the back-key handling, then drops any further queued exit messages so
                // repeated triggers do not close twice.
                case MSG_APP_EXIT: // 종료
                    handleBackPress();
                    AppSettings.removeMessages(MSG_APP_EXIT);
                    return true;
                case MSG_FILE_DELETE:    //파일 삭제
                    showDeleteDialog();
                    return true;
                case MSG_OPTION_VIEW: // 설정
                    btnOptionClick(null);
                    return true;
                case MSG_ROTATE_LEFT:    // 왼쪽 회전
                    btnRotate_LeftClick(null);
                    return true;
                case MSG_ROTATE_RIGHT: // 오른쪽 회전
                    btnRotate_RightClick(null);
                    return true;
                case 2502:
                    applyBackColor(true);
                    return true;
                // Both close the viewer. onCreate posts 2504 when there is nothing to show, and
                // openFile removes any pending 2504 before it starts an open.
                case 2503:
                case 2504:
                    finishViewer();
                    return true;
                default:
                    break;
            }
        } catch (Exception ignore) {
        }
        return handleKeyCommand(msg);
    }

    /**
     * Handles the codes left over from handleMessageCode, mostly download and storage results.
     * 5019 is consumed at once. Any code reaching the default case ends the download and closes
     * its indicator, so unknown codes are not silently left with a pending download. An exception
     * returns false.
     */
    private boolean handleKeyCommand(int msg) {
        if (msg == 5019) {
            return true;
        }
        try {
            switch (msg) {
                case 5049:
                    // The spread is only opened when the storage manager reports two_page; either
                    // way the code counts as handled.
                    if(StorageHelper.getManager().getBoolean("two_page")) {
                        sendMessage(MSG_CHANGE_SPLIT_MODE);
                    }
                    return true;
                // After a delete, each path in the storage manager's file_list that parses as an
                // entry is removed from history and from its record list. Unparsable paths are
                // skipped, and nothing happens unless file_count is above zero.
                case 5030: {
                    List<String> fuls = StorageHelper.getManager().getStringList("file_list");
                    if(StorageHelper.getManager().getInt("file_count") > 0){
                        for(String path : fuls){
                            CatalogEntry en = CatalogEntry.parse(path);
                            if(en == null){continue;}
                            AppSettings.removeHistory(this, path, false);
                            AppSettings.removeRecord(this, path, en.getKind(), false);
                        }
                        FileUtils.showToastResource(this, R.string.msg_file_del);
                        setResult(0);
                    }
                    return true;
                }
                case 5000:
                    return true;
                case 5001:
                    BaseDialog.dismissAll();
                    return true;
                case 5002:
                    FileUtils.showToastResource(this, R.string.msg_wait_connect);
                    return true;
                case 5003:
                    FileUtils.showToastResource(this, R.string.msg_alarm_working);
                    return true;
                case 5004:
                    AppSettings.finishDownload(this);
                    AppSettings.closeDownload(activity, true);
                    return true;
                // A finished download is opened either as a spread (2024) or through openFile,
                // depending on two_page.
                case 5040:
                    AppSettings.closeDownload(this, true);
                    AppSettings.pendingFile = StorageHelper.getManager().getString("file_name");
                    if (StorageHelper.getManager().getBoolean("two_page")) {
                        sendMessage(2024);
                    } else {
                        openFile(AppSettings.pendingFile, AppSettings.getImageSplitMode(), false);
                    }
                    return true;
                case 5041:
                    AppSettings.playNext(this);
                    return true;
                case 5043:
                    AppSettings.playRepeat(this);
                    return true;
                // Same choice as openNextFile: ask first when the open action is CONFIRM,
                // otherwise open at once.
                case 5101:
                    AppSettings.pendingFile = StorageHelper.getManager().getString("file_name");
                    if (AppSettings.nextOpenAction() == OpenAction.CONFIRM) {
                        sendMessage(2012);
                    } else {
                        sendMessage(2021);
                    }
                    return true;
                // These codes all end the download and close its indicator with the same flag as
                // the default case.
                case 5029:
                case 5042:
                case 5102:
                case 5103:
                case 5104:
                    AppSettings.finishDownload(activity);
                    AppSettings.closeDownload(this, true);
                    return true;
                default:
                    AppSettings.finishDownload(this);
                    AppSettings.closeDownload(this, true);
                    return true;
            }
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Called from onCreate and onResume, so it unregisters the image receivers first. It then
     * refreshes clock and battery once by hand, because the receivers report only later changes.
     */
    private void registerReceivers() {
        try {
            unregisterScreenReceiver();
            ReceiverHub.register(this , new ReceiverHub.ActionHandler(ViewType.IMAGE) {
                @Override
                public void onAction(Context context, String action, Intent intent) {
                    if (action == null) {
                        return;
                    }

                    try {
                        // ACTION_TIME_TICK arrives once a minute and also refreshes the wake
                        // state. Battery changes are matched with contains rather than equality.
                        if (action.compareTo(Intent.ACTION_TIME_TICK) == 0) {
                            AppSettings.updateWakeState(activity, wakeLock, rootLayout, false);
                            AppSettings.updateClock(activity);
                        }else if(action.contains(Intent.ACTION_BATTERY_CHANGED)){
                            AppSettings.updateBattery(activity, intent);
                        }
                    } catch (Exception ignore) {}
                }
            });

            AppSettings.updateClock(this);
            AppSettings.updateBattery(this, null);
            // Media-button play, next and previous map to the ReadActions stored in settings;
            // pause reuses play, and the volume callbacks return false to leave volume keys alone.
            MediaSessionHelper.setEnabled(AppSettings.isMediaButton());
            MediaSessionHelper.startSession(this, viewType, null);
            MediaSessionHelper.setControls(new MediaSessionHelper.MediaControls() {
                @Override
                public boolean onPlay() {
                    ReadAction action = AppSettings.getImageBtPlayPause();
                    handleAction(action);
                    return true;
                }

                @Override
                public boolean onNext() {
                    ReadAction action = AppSettings.getImageBtNext();
                    handleAction(action);
                    return true;
                }

                @Override
                public boolean onPrevious() {
                    ReadAction action = AppSettings.getImageBtPrev();
                    handleAction(action);
                    return true;
                }

                @Override
                public boolean onPause() {
                    return onPlay();
                }

                @Override
                public boolean onVolumeUp() {
                    return false;
                }

                @Override
                public boolean onVolumeDown() {
                    return false;
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns true once the confirm dialog has been built and handed to ThemeHelper.styleDialog,
     * or false when the current name does not parse. Only the entry's path is deleted; the storage
     * manager receives this handler for its result.
     */
    private boolean showDeleteDialog() {
        boolean ret = false;
        try {
            final CatalogEntry en = CatalogEntry.parse(getCurrentFileName());
            if (en == null) {
                return false;
            }

            final String filepath = en.getPath();
            final String del = FileUtils.getStringRes(this, R.string.dlg_file_del);
            final AlertDialog.Builder confirm = FileUtils.createDialogBuilder(this);
            confirm.setTitle(FileUtils.getStringRes(this, R.string.file_del))
                    .setMessage(del)
                    .setPositiveButton(FileUtils.getStringRes(this, R.string.btn_ok), (dialog, which) -> onDeleteConfirmed(filepath, dialog, which))
                    .setNegativeButton(FileUtils.getStringRes(this, R.string.btn_cancel), null);

            // AlertDialog.Builder.setOnDismissListener exists from API 17.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                confirm.setOnDismissListener(actViewImage::onDialogDismissed);
            }

            ThemeHelper.styleDialog(confirm);
            ret = true;
        } catch (Exception ignore) {
        }
        return ret;
    }

    /**
     * The result code compared in onOptionResult. Only this code makes the view take the
     * background mode and passes the same code on through setResult.
     */
    private static final int REQ_OPTION = 1011;

    /**
     * Runs when the option screen returns, whatever the result code, and re-applies screen, clock
     * and floating-button state. In AUTO_TWO_PAGE mode the page layout may change, so the file is
     * reopened through 2022; otherwise the pen remote is reconnected and the view settles at its
     * current position.
     */
    private void onOptionResult(ActivityResult result) {
        try{
            final int resultCode =  result.getResultCode();
            if(resultCode == REQ_OPTION){
                getViewImage().setBackColorMode(AppSettings.getBackColorMode());
                setResult(REQ_OPTION);
            }

            AppSettings.save(activity);
            AppSettings.applyScreenState(activity, wakeLock, rootLayout, FileType.IMAGE, true);
            AppSettings.updateScreenSize(activity);
            AppSettings.updateClock(activity);
            updateFabs(true);
            sendMessage(2502);

            if(getViewImage() != null){
                if(getViewImage().getSplitMode() == ViewMode.AUTO_TWO_PAGE){
                    AppSettings.pendingFile = getCurrentFileName();
                    AppSettings.postMessage(2022, 0);
                } else{
                    initOverlayCallbacks();
                    getViewImage().onScrollStopped();
                }
            }
        } catch (Exception ignore) {}
    }

    /**
     * Re-stores the current theme name, hides the keyboard and re-registers the handler through
     * resumeView.
     */
    private void reloadConfig() {
        try{
            final String filename = AppSettings.getThemeName();
            ListHelper.setFlag(false);
            AppSettings.setThemeName(filename);
            FileUtils.hideKeyboardFor(this);
            resumeView();
        }catch (Exception ignore) {}
    }

    private void onDeleteConfirmed(String filepath, DialogInterface dialog, int which) {
        StorageHelper.getManager().deletePaths(this, handler, filepath);
    }

    /**
     * Stores the new split mode and applies it. viewImage is cleared so the next getViewImage
     * looks it up again. Moving into or out of WEB_TOON changes between the single view and the
     * recycler list, so the file is reopened through 2022 and this viewer closes.
     */
    private void changeSplitMode(int code) {
        try{
            stopAutoScroll();

            ViewMode ope = AppSettings.getImageSplitMode();
            ViewMode spl = ViewMode.fromCode(code);
            AppSettings.setSplitMode(spl);
            AppSettings.save(this);
            getViewImage().setSplitMode(AppSettings.getImageSplitMode());

            FileUtils.setPaddingById(this, R.id.txtSplitMode, R.array.arrImageSplit, spl.getCode());
            if(AppSettings.isAniGif()){
                FileUtils.showToastResource(this, R.string.msg_error_split_ani);
            }

            viewImage = null;

            // Any mode other than WEB_TOON leaves the list display off; WEB_TOON keeps the current
            // value until openFile decides.
            if(spl != ViewMode.WEB_TOON){ //웹툰이 아니면 List false
                useListMode = false;
            }

            // Entering WEB_TOON reopens the single view's file. Leaving it reopens the pager's
            // current path instead, and only when a pager exists.
            if(ope != ViewMode.WEB_TOON && spl == ViewMode.WEB_TOON){
                AppSettings.pendingFile = StoragePaths.normalizePath(this, getCurrentFileName());
                AppSettings.postMessage(2022, 0);
                finishViewer();
            }else if(ope == ViewMode.WEB_TOON && spl != ViewMode.WEB_TOON){
                if(imagePager != null){
                    AppSettings.pendingFile = StoragePaths.normalizePath(this, imagePager.getCurrentPath());
                    AppSettings.postMessage(2022, 0);
                    finishViewer();
                }
            }else if(getViewImage().getOption().rotation == ViewMode.TWO_PAGE && AppSettings.isAniGif()) {
                AppSettings.pendingFile = StoragePaths.normalizePath(this, getCurrentFileName());
                AppSettings.postMessage(2022, 0);
                finishViewer();
            }
        }catch (Exception ignore) {}
    }

    /**
     * The picked list index is used directly as the quality value, and the current file is
     * reopened through 2022 so it is decoded again at the new quality.
     */
    private void onQualityPicked(DialogInterface dialog, int which) {
        AppSettings.setImageQuality(QualityLevel.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtImageView_Quality, R.array.arrImageQuality, AppSettings.getImageQuality().getValue());
        try {
            AppSettings.pendingFile = StoragePaths.normalizePath(this, getCurrentFileName());
            AppSettings.postMessage(2022, 0);
            finishViewer();
        } catch (Exception ignore) {
        }
        dialog.dismiss();
    }

    /**
     * Unlike quality, the background color applies in place: the view is invalidated and the
     * window and status bar colors are forced, with no reopen.
     */
    private void onBackColorPicked(DialogInterface dialog, int which) {
        AppSettings.setBackColorMode(which);
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtImageView_BackColor, R.array.arrBackColor, AppSettings.getBackColorMode());
        try {
            getViewImage().setBackColorMode(AppSettings.getBackColorMode());
            getViewImage().invalidateView(); // 바탕화면색 변경
        } catch (Exception ignore) {
        }
        applyBackColor(true);
        dialog.dismiss();
    }

    /**
     * Takes the color from the view and applies it to the window and status bar only when forced,
     * when nothing is cached yet, or when the color changed. refreshPageViews calls this on every
     * page change, and the cache stops it repainting each time. The status bar text color is
     * derived from the background.
     */
    private void applyBackColor(boolean bforce) {
        String backcol = getViewImage().getBackColor();
        if(bforce == true || backColor.isEmpty() || backColor.equals(backcol) == false){
            backColor = backcol;
            backColorInt = Color.parseColor(backcol);

            final String deftxtcolor = FileUtils.getTextColor(backColor, true);
            AppSettings.setWindowBackColor(this, backColorInt);
            AppSettings.setStatusBarColors(this, deftxtcolor, backColor);
        }
    }

    /**
     * The setting uses true for direct direction, which the direction label and picker show as
     * index 1.
     */
    private void setViewDirect(boolean direct) {
        try{
            AppSettings.setViewDirect(direct);
            AppSettings.save(this);
            FileUtils.setPaddingById(this, R.id.txtSplitDirect, R.array.arrViewDirect_Image, AppSettings.isViewDirect() ? 1 : 0);
            getViewImage().setViewDirect(AppSettings.isViewDirect());
        }catch (Exception ignore) {}
    }

    /**
     * During a slide show the quick menu opens, so it can be stopped; otherwise 2409 opens the
     * view menu.
     */
    private void toggleMenu() {
        try{
            if(isAutoScrolling()){
                showMenuBars();
            }else{
                sendMessage(2409);
            }
        }catch (Exception ignore) {}
    }

    private void finishViewer(){
        AppSettings.closeViewer(this);
    }

    /**
     * The split page saved across recreation; onCreate reads it from the saved state and the open
     * cases 2020 and 2026 pass it on, with -1 meaning none.
     */
    private int lastSplitPage = -1;

    /**
     * Opens a path picked from a dialog. In list mode it reloads straight into the list. Otherwise
     * a path missing on disk goes to the storage manager when a server matches it, and to a
     * not-found message when none does. Empty input only closes the overlays.
     */
    private void openSelectedFile(String filename) {
        hideOverlays();

        if (filename == null || filename.isEmpty()) {
            return;
        }

        if (useListMode) {
            openFile(filename, AppSettings.getImageSplitMode(), false);
        } else {
            CatalogEntry en = CatalogEntry.parse(filename);
            if (en == null) {
                return;
            }

            File f = new File(en.getPath());
            if (f.exists() == false) {
                if (AppSettings.findServer(this, filename) != null) {
                    StorageHelper.getManager().openWithMode(this, handler, filename, DisplayType.AUTO, false);
                } else {
                    FileUtils.showToastResource(this, R.string.msg_file_not_found);
                }
                return;
            }

            this.openFileChecked(filename, DisplayType.AUTO);
        }
    }

    /**
     * Starts opening filename and returns true once an open is under way. It resets list state
     * and, in WEB_TOON mode with a pager, tries to build a page list first. If the list is empty,
     * or the mode is different, it falls back to the single view by posting MSG_VIEW_OPEN (async)
     * or 2021. It returns false when the name is empty, no view exists or the path does not parse.
     */
    private boolean openFile(String filename, ViewMode splitMode, boolean async) {
        try {
            AppSettings.listFile = "";
            if (filename == null || filename.isEmpty()) {
                return false;
            }

            // Cleared before anything else so getViewImage returns the layout's single view during
            // setup rather than a list item.
            useListMode = false;
            viewImage = null;
            if (getViewImage() == null) {
                return false;
            }

            final String path = StoragePaths.normalizePath(this, filename);
            getViewImage().setRootHandler(handler);
            AppSettings.startOpenFile(this);
            AppSettings.resetOpenState();
            AppSettings.pendingFile = path;
            // Cancels a pending close from onCreate's 2504, so the viewer stays open for this
            // file.
            AppSettings.removeMessage(2504);
            stopAutoScroll();

            // The old list is emptied and scrolling disabled, so no stale pages can be touched
            // while the new ones load.
            if (imagePager != null) {
                imagePager.clearItems();
                imagePager.notifyDataChanged();
                imagePager.setScrollEnabled(false);
            }
            lastFirstVisible = -1;
            lastLastVisible = -1;

            final CatalogEntry entry = CatalogEntry.parse(path);
            if (entry != null) {
                if (imagePager != null && splitMode == ViewMode.WEB_TOON) {
                    lastFirstVisible = -1;
                    lastLastVisible = -1;
                    listLoader.currentPage = -1;
                    if (async) {
                        // While the queue thread builds the page list, the loading overlay is
                        // shown and the decor view is disabled to block input; enableWindow turns
                        // it back on in the finally block.
                        sendMessage(MSG_VIEW_OPEN_BUSY);
                        try {
                            getWindow().getDecorView().setEnabled(false);
                        } catch (Exception ignore) {}

                        // ScreenUtil.end, schedule and runNext are called in this order on the
                        // OPEN queue, so the new task is queued after end and is started by
                        // runNext.
                        ScreenUtil.end();
                        ScreenUtil.schedule(QueueType.OPEN, new TimerTask() {
                            private void showPages(String listfile, List<String> pages) {
                                AppSettings.listFile = listfile;
                                showImageList(pages);
                            }

                            private void openAsSingle() {
                                try {
                                    useListMode = false;
                                    FileUtils.hideView(recyclerView);
                                    FileUtils.showView(getViewImage());
                                    getViewImage().setRootHandler(handler);
                                    sendDelayedMessage(MSG_VIEW_OPEN, 0);
                                } catch (Exception ignore) {}
                            }

                            private void enableWindow() {
                                try {
                                    activity.getWindow().getDecorView().setEnabled(true);
                                } catch (Exception ignore) {}
                            }

                            // Runs on the queue thread. View changes are sent back with
                            // runOnUiThread, and the finally block posts MSG_VIEW_OPEN_WORK to
                            // clear the loading state and re-enables the window whether or not the
                            // list was built.
                            @Override
                            public void run() {
                                try {
                                    List<String> pages = new ArrayList<>();
                                    listLoader.openPage(activity, pages, entry, path, -1, 0);
                                    // No pages means the file is not a list source; it opens in
                                    // the single view, and MSG_VIEW_OPEN reopens pendingFile
                                    // there.
                                    if (pages.size() < 1) {
                                        activity.runOnUiThread(() -> openAsSingle());
                                    } else {
                                        useListMode = true;
                                        activity.runOnUiThread(() -> showPages(path, pages));
                                    }
                                } catch (Exception e) {
                                    sendMessage(MSG_VIEW_OPEN_WORK);
                                } finally {
                                    try {
                                        sendMessage(MSG_VIEW_OPEN_WORK);
                                    } catch (Exception ignore) {}
                                    activity.runOnUiThread(() -> enableWindow());
                                }
                            }
                        });
                        ScreenUtil.runNext();
                        return true;
                    }

                    // The synchronous path returns true only when pages were found; otherwise it
                    // drops through to the single view below.
                    List<String> pages = new ArrayList<>();
                    listLoader.openPage(activity, pages, entry, path, -1, 0);
                    if (pages.size() >= 1) {
                        AppSettings.listFile = path;
                        showImageList(pages);
                        return true;
                    }
                }

                useListMode = false;
                FileUtils.hideView(recyclerView);
                FileUtils.showView(getViewImage());
                getViewImage().setRootHandler(handler);
                if (async) {
                    sendDelayedMessage(MSG_VIEW_OPEN, 0);
                } else {
                    sendDelayedMessage(2021, 0);
                }
                return true;
            }
        } catch (Exception ignore) {
            return false;
        }

        // Reached when the path does not parse; the single view is shown so the screen is not left
        // on an empty list.
        try {
            FileUtils.hideView(recyclerView);
            FileUtils.showView(getViewImage());
        } catch (Exception ignore) {}
        return false;
    }

    /**
     * Binds pages to the pager and makes the list the active display. The scroll to
     * listLoader.currentPage is posted as 2031 after 200 ms, so it happens once the pager has laid
     * out the new items. A negative index becomes 0.
     */
    private void showImageList(List<String> list) {
        try {
            useListMode = true;
            FileUtils.showView(recyclerView);
            FileUtils.hideView(getViewImage());
            imagePager.setPaths(list, false);
            int index = listLoader.currentPage;
            listLoader.currentPage = index >= 0 ? index : 0;
            imagePager.setScrollEnabled(true);
            imagePager.notifyDataChanged();
            sendDelayedMessage(2031, 200);
            getWindow().getDecorView().setEnabled(true);
        } catch (Exception ignore) {}
    }

    /**
     * Opens filename in the viewer chosen for its content: images through AppSettings.openImage
     * with this handler, text through the launcher, and anything undecided through the
     * OPEN_TEXT_SELECT dialog. Empty input is ignored. An exception with a message is shown as a
     * toast.
     */
    private void openFileChecked(String filename, DisplayType type) {
        try {
            AppSettings.setHandler(handler);
            getViewImage().setRootHandler(handler);
        } catch (Exception ignore) {}
        closeOverlays(false);
        if (filename != null && !filename.isEmpty()) {
            String path = StoragePaths.normalizePath(this, filename);
            try {
                DisplayType displayType = AppSettings.getDisplayType(this, path, type);
                if (displayType == DisplayType.IMAGE) {
                    AppSettings.openImage(this, handler, path);
                } else if (displayType == DisplayType.TEXT) {
                    AppSettings.openText(this, resultLauncher, path);
                } else {
                    showConfirmDialog(LaunchAction.OPEN_TEXT_SELECT, path);
                }
            } catch (Exception e) {
                String message = e.getMessage();
                if (message != null && !message.isEmpty()) {
                    FileUtils.showToast(this, e.getMessage(), false);
                }
            }
        }
    }

    /**
     * Like openFileChecked, but the given type is looked up again only when it is AUTO, and images
     * open through openImageWith with the launcher. The name is not checked for empty here.
     */
    private void openFileTyped(String filename, DisplayType type) {
        try {
            AppSettings.setHandler(handler);
            getViewImage().setRootHandler(handler);
        } catch (Exception ignore) {}
        closeOverlays(false);
        String path = StoragePaths.normalizePath(this, filename);
        try {
            if (type == DisplayType.AUTO) {
                type = AppSettings.getDisplayType(this, path, type);
            }
            if (type == DisplayType.IMAGE) {
                AppSettings.openImageWith(this, resultLauncher, handler, path);
            } else if (type == DisplayType.TEXT) {
                AppSettings.openText(this, resultLauncher, path);
            } else {
                showConfirmDialog(LaunchAction.OPEN_TEXT_SELECT, path);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && !message.isEmpty()) {
                FileUtils.showToast(this, e.getMessage(), false);
            }
        }
    }

    /**
     * findAdjacentFile is asked for the next file, shuffled when shuffle is on. When there is
     * none, 2101 shows the last-file message; otherwise the file is confirmed (2012) or opened
     * (2021) according to the open action.
     */
    private void openNextFile() {
        CatalogEntry en = AppSettings.findAdjacentFile(this, true, "", AppSettings.isShuffle());
        if (en == null) {
            sendMessage(2101);
            return;
        }
        AppSettings.pendingFile = en.toString();
        if (AppSettings.nextOpenAction() == OpenAction.CONFIRM) {
            sendMessage(2012);
        } else {
            sendMessage(2021);
        }
    }

    /**
     * Mirror of openNextFile: the previous file, or the first-file message (2100) when there is
     * none.
     */
    private void openPrevFile() {
        CatalogEntry en = AppSettings.findAdjacentFile(this, false, "", AppSettings.isShuffle());
        if (en == null) {
            sendMessage(2100);
            return;
        }
        AppSettings.pendingFile = en.toString();
        if (AppSettings.nextOpenAction() == OpenAction.CONFIRM) {
            sendMessage(2012);
        } else {
            sendMessage(2021);
        }
    }

    /**
     * Reopens the file stored in ViewState, using searchText as the name, selectedIndex as the
     * page and matchCount as the split page, and resets ViewState first so the request runs only
     * once. The load runs on the OPEN queue; returns true once it is queued, or false when there
     * is no name or the view is still loading.
     */
    public boolean loadPendingPages() {
        try {
            final String fileName = ViewState.searchText;
            final int page = ViewState.selectedIndex;
            final int splitPage = ViewState.matchCount;
            ViewState.reset();
            if (getViewImage() == null) {
                return false;
            }
            if (fileName != null && !fileName.isEmpty()) {
                getViewImage().setRootHandler(handler);
                // The load is stopped twice before isLoading is checked; if the view still reports
                // loading, the request is dropped.
                getViewImage().stopLoading();
                getViewImage().stopLoading();
                if (getViewImage().isLoading()) {
                    return false;
                }
                try {
                    ScreenUtil.schedule(QueueType.OPEN, new TimerTask() {
                        private void loadPages(String name, int pageIndex, int split) {
                            try {
                                if (getViewImage() != null) {
                                    getViewImage().saveState(name, pageIndex, split);
                                }
                            } catch (Exception e) {
                                AppSettings.sendMessage(MSG_VIEW_OPEN_WORK);
                            } finally {
                                if (getViewImage() != null) {
                                    getViewImage().setLoading(false);
                                    getViewImage().onFileLoaded();
                                }
                            }
                        }

                        @Override
                        public void run() {
                            try {
                                if (getViewImage() == null) {
                                    return;
                                }
                                if (getViewImage().isLoading()) {
                                    return;
                                }
                                // loadFile runs on the queue thread. Only a successful load saves
                                // state on the UI thread, and every branch ends in onFileLoaded so
                                // the view leaves its loading state.
                                if (getViewImage().loadFile(fileName, page, splitPage)) {
                                    try {
                                        activity.runOnUiThread(() -> loadPages(fileName, page, splitPage));
                                    } catch (Exception e) {
                                        if (getViewImage() != null) {
                                            getViewImage().onFileLoaded();
                                        }
                                    }
                                } else if (getViewImage() != null) {
                                    getViewImage().onFileLoaded();
                                }
                            } catch (Exception ignore) {}
                        }
                    });
                    ScreenUtil.runNext();
                    return true;
                } catch (Exception e) {
                    getViewImage().sendRootMessage(38318);
                    return false;
                }
            }
        } catch (Exception ignore) {}
        return false;
    }

    /**
     * Maps a ReadAction from volume keys or media buttons to page and file moves or the slide
     * show. TTS and any other value do nothing.
     */
    private void handleAction(ReadAction action) {
        if (action != ReadAction.TTS) {
            if (action == ReadAction.AUTO_SCROLL) {
                btnImageView_Side_AutoScrollClick(null);
            } else if (action == ReadAction.PAGE_PREV) {
                movePage(false);
            } else if (action == ReadAction.PAGE_NEXT) {
                movePage(true);
            } else if (action == ReadAction.FILE_PREV) {
                moveFile(false);
            } else if (action == ReadAction.FILE_NEXT) {
                moveFile(true);
            }
        }
    }

    /**
     * Animates the recycler's scale one frame at a time by reposting itself with postOnAnimation.
     * It writes zoomScale on every frame, so the next double tap starts from the scale last shown.
     */
    private class ScaleAnimator implements Runnable {
        private float currentScale = 0;
        private float startScale = 0;
        private float targetScale = 0;
        private boolean finished = false;
        private float scaleStep = 0.05f;
        private View targetView = null;

        /**
         * Nothing animates when the view is missing, the start and end are equal, or either scale
         * is not positive.
         */
        public ScaleAnimator(View v, float start, float end){
            targetView = v;
            startScale = start;
            targetScale = end;
            currentScale = start;

            if(v == null || start == end || start <= 0 || end <= 0){
                finished = true;
            }

            // The step is negative when zooming out, and the end checks in run compare in the
            // matching direction.
            if(start > end){
                scaleStep = -0.05f;
            }
        }

        @Override
        public void run() {
            if(finished){return;}

            try{
                if(targetView == null){
                    finished = true;
                    return;
                }
                // Reaching the target exactly ends the run without reposting, so the last frame
                // drawn is the target.
                if(currentScale == targetScale){
                    return;
                }

                // Adding 0.001 before cutting to hundredths absorbs float error. For example, 1.0
                // + 0.05 may come out as 1.0499999; adding 0.001 gives about 1.0509, which times
                // 100 is 105.09 and truncates to 1.05 instead of 1.04. The scale never drops below
                // 1.0.
                currentScale += scaleStep;
                currentScale += 0.001f;
                currentScale = ((int)(currentScale * 100)) / 100.0f;
                if(currentScale < 1.0f){currentScale = 1.0f;}

                // Passing the target in either direction ends the animation without drawing the
                // overshoot.
                if(scaleStep > 0 && currentScale > targetScale){
                    finished = true;return;
                }

                if(scaleStep < 0 && currentScale < targetScale){
                    finished = true;return;
                }

                zoomScale = currentScale;
                targetView.setScaleX(currentScale);
                targetView.setScaleY(currentScale);
                // The horizontal scroll bar is shown only while the list is zoomed past 1.
                targetView.setHorizontalScrollBarEnabled((zoomScale > 1));

                // Each frame queues the next one on the decor view's animation timing.
                postOnDecor(this);
            }catch (Exception ignore) {}
        }
    }

    /**
     * The list's current zoom as set by ScaleAnimator; onDoubleTap reads it to pick the next
     * target.
     */
    private float zoomScale = 1.0f;
    /**
     * View.postOnAnimation is API 16 (JELLY_BEAN). It does nothing when the window or decor view
     * is missing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void postOnDecor(Runnable r){
        try{
            if(getWindow() == null){return;}
            View decorview = getWindow().getDecorView();
            if(decorview == null){return;}
            decorview.postOnAnimation(r);
        }catch (Exception ignore) {}
    }

    /**
     * Connected by initOverlayCallbacks only while the pen remote setting is on, and dropped by
     * releaseRemoteConnection.
     */
    private PenRemoteManager overlayHelper = null;
    private PenActionListener overlayCallback = null;

    /** 펜 리모컨 동작을 페이지 이동 등으로 처리한다 */
    private void handlePenAction(PageAction action, boolean force, boolean forward){
        // Runs a pen-remote action only when the pen remote is enabled, the action is not NONE,
        // and force is true. The swipe callbacks pass their left or up flag as force, so only
        // swipes reporting that flag act. TTS and AUTO_SCROLL both start the slide show.
        try{
            if(!AppSettings.isPenRemote()){ return; }
            if(action == PageAction.NONE){return;}

            if(!force){ return; }

            if(action == PageAction.PAGE_MOVE){
                movePage(forward);
            }else if(action == PageAction.PAGE_PREV){
                movePage(false);
            }else if(action == PageAction.PAGE_NEXT){
                movePage(true);
            }else if(action == PageAction.TTS){
                onAutoScrollClick(null);
            }else if(action == PageAction.AUTO_SCROLL){
                onAutoScrollClick(null);
            }
        }catch (Exception ignore) {}
    }

    /** 연결 정보 초기화 */
    private void initOverlayCallbacks(){
        // Connects the pen remote when the setting is on and releases it when it is off. The
        // manager and callback are created once and reused on later calls.
        try{
            if(!AppSettings.isPenRemote()){
                releaseRemoteConnection();
                return;
            }

            if(overlayHelper == null){
                overlayHelper = new PenRemoteManager();
            }

            if(overlayCallback == null){
                overlayCallback = new PenActionListener() {
                    @Override
                    public void onSwipeHorizontal(boolean left, float dx) {
                        // The same stored action serves a swipe in either direction; dx or dy
                        // above zero picks forward for PAGE_MOVE.
                        handlePenAction(AppSettings.getSwipeHorzAction(), left, dx > 0);
                    }
                    @Override
                    public void onSwipeVertical(boolean up, float dy) {
                        handlePenAction(AppSettings.getSwipeVertAction(), up, dy > 0);
                    }
                    @Override
                    public void onPenClick() {
                        handlePenAction(AppSettings.getPenClickAction(), true, true);
                    }
                };
            }

            overlayHelper.connect(this, overlayCallback);
        }catch (Exception ignore) {}
    }

    /** 장치 해제 */
    private void releaseRemoteConnection(){
        // The field is cleared even if disconnect throws, so the next initOverlayCallbacks creates
        // a fresh manager.
        try{
            if(overlayHelper != null){
                overlayHelper.disconnect(this);
            }
            overlayHelper = null;
        }catch (Exception ignore) {}
    }

    /**
     * Sets up the screen and queues the first open. The order matters: the content view comes
     * before any findViewById, and initHandler comes before attachViewListeners, which hands the
     * handler to the view. When there is no file to show, 2504 is posted and the viewer closes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings.setCurrentActivity(this);
        AppSettings.loadSettings(this);

        AppSettings.resetState();

        setContentView(R.layout.activity_view_image);

        // Acquired once; onResume and later screen-state calls reuse it.
        if (wakeLock == null) {
            wakeLock = FileUtils.getWakeLock(this);
        }

        rootLayout = findViewById(R.id.layoutViewImage);
        AppSettings.applyWindowTheme(this);

        firstLaunch = true;
        AppSettings.setResized(this, false);
        initBanner();
        Analytics.logContentSelected(this);
        AppSettings.initResources(this);
        AppSettings.initServices(this);
        // The display listener is static in AppSettings, so display size changes reach this
        // activity's onDisplayChanged while it is the registered one.
        AppSettings.displayListener = this::onDisplayChanged;
        resumeInit();
        setupWindow();
        initOverlayHelpers();

        initHandler();
        initAll();

        attachViewListeners();
        initRecycler();
        bindMenuButtons();
        // Closes any panel left from an earlier state, so the page is visible on start.
        onViewOptionCloseClick(null);
        registerReceivers();

        AppSettings.resetOpenState();
        AppSettings.initOpenState();
        // If AppSettings is not ready, the close is posted after 100 ms and nothing is opened.
        if(AppSettings.isReady() == false){
            sendDelayedMessage(2504, 100);
            return;
        }

        lastSplitPage = -1;
        String filename = "";

        // A recreated activity reopens the file and split page it saved in onSaveInstanceState;
        // otherwise the file comes from the launch intent.
        if (savedInstanceState != null) {
            filename = savedInstanceState.getString("last_file", "");
            lastSplitPage = savedInstanceState.getInt("last_split_page", -1);
        }
        if (filename == null || filename.isEmpty()) {
            filename = StorageHelper.getIntentFile(this);
        }

        // A name that parses as an entry is opened asynchronously through 2029. Any queued 2504
        // close is removed first so it cannot end the viewer during the open.
        if (filename != null && filename.isEmpty() == false && CatalogEntry.parse(filename) != null) {
            AppSettings.pendingFile = filename;
            AppSettings.startOpenFile(this);
            AppSettings.resetOpenState();
            AppSettings.removeMessage(2504);
            sendDelayedMessage(2029, 0);
            setResult(0);
            return;
        }

        // With no file, a folder handle of 0 is replaced by -3 before the viewer closes through
        // 2504.
        if(StorageHelper.getManager().getFolderHandle() == 0){
            StorageHelper.getManager().setFolderHandle(-3);
        }

        AppSettings.finishDownload(this);
        sendMessage(2504);
        setResult(0);
    }

    /**
     * Runs during onCreate only. It fills the option panel labels and check boxes from settings
     * and then updates the margin labels, which also refreshes the page text.
     */
    private void initAll() {
        AppSettings.updateScreenSize(this);
        reloadConfig();
        setupModeAndPages();
        syncMenuLayout();
        syncOptionLayout();
        setupViewOptions();
        updateFabs(true);
        updateMarginLabels();
    }

    private static void onDialogDismissed(DialogInterface dialog) {
    }

    /**
     * Time of the first press in the double-press back mode; 0 after a successful second press.
     */
    private long lastBackPressTime = 0;

    private void showExitDialog(LaunchAction mode) {
        showConfirmDialog(mode, "");
    }

    /**
     * Dismisses every open dialog and shows one confirm dialog whose message depends on mode. The
     * mode is stored in launchAction, so the confirm handler knows whether to close the viewer or
     * open filename. An unknown mode shows an empty message.
     */
    private void showConfirmDialog(LaunchAction mode, String filename) {
        try {
            launchAction = mode;
            String message = "";
            if (mode == LaunchAction.APP_EXIT) {
                message = getString(R.string.dlg_app_exit);
            } else if (mode == LaunchAction.VIEW_EXIT) {
                message = getString(R.string.dlg_view_exit);
            } else if (mode == LaunchAction.OPEN_LAST) {
                message = getString(R.string.dlg_open_last);
            } else if (mode == LaunchAction.OPEN_NEXT) {
                message = getString(R.string.dlg_open_next);
            } else if (mode == LaunchAction.OPEN_TEXT_SELECT) {
                message = getString(R.string.dlg_open_text_select);
            }
            BaseDialog.dismissAll();
            new ExitConfirmDialog(this, "", message, filename, new ExitConfirmDialog.MessageDialogListener() {
                @Override
                public void onConfirm(ExitConfirmDialog dialog, String path) {
                    if (launchAction != LaunchAction.APP_EXIT && launchAction != LaunchAction.VIEW_EXIT) {
                        openSelectedFile(path);
                    } else {
                        finishViewer();
                    }
                }

                @Override
                public void onCancel(ExitConfirmDialog dialog) {
                }
            }).show();
        } catch (Exception ignore) {}
    }

    /**
     * Returns a 0-based page index. In list mode it is the pager position. In the single view, a
     * file that has a page list but reports only one page takes its index from the stored settings
     * instead, since the view cannot count it.
     */
    private int getCurrentPage() {
        if(useListMode){
            return imagePager.getCurrentPosition();
        }

        int ret = getViewImage().getPage();
        if(getViewImage().hasPageList() && getViewImage().getPageMax() == 1){
            ret = StorageHelper.getSettings().getCurrentPageIndex();
        }

        return ret;
    }

    /**
     * Counterpart of getCurrentPage; the same one-page case falls back to the stored page count.
     */
    private int getPageCount() {
        if(useListMode){
            return imagePager.getItemCount();
        }

        int ret = getViewImage().getPageMax();
        if(getViewImage().hasPageList() && getViewImage().getPageMax() == 1){
            ret = StorageHelper.getSettings().getPageCount();
        }

        return ret;
    }

    /**
     * Returns the pager's current path in list mode or the view's file name otherwise. An
     * exception returns an empty string, which CatalogEntry.parse callers then reject.
     */
    private String getCurrentFileName() {
        try{
            if(useListMode){
                return imagePager.getCurrentPath();
            }

            return getViewImage().getFileName();
        }catch (Exception ignore) {}

        return "";
    }

    private boolean setPageIndex(int index){
        return setPageInternal(index, false);
    }

    /**
     * Jumps to a 0-based index in whichever display is active; the forward flag is passed only to
     * the pager's scroll. Returns false when the active display is missing or throws.
     */
    private boolean setPageInternal(int index, boolean forward){
        try{
            if(useListMode){
                if(imagePager == null){return false;}
                imagePager.scrollTo(index, forward);
            }else{
                if(getViewImage() == null){return false;}
                getViewImage().setPage(index);
            }
            return true;
        }catch (Exception ignore) {}

        return false;
    }

    /**
     * Turns one page. In list mode, scrollPage returning false means the edge was hit and the move
     * goes on to the next or previous file when file moves are enabled. In the single view, the
     * view's turnPage result is returned.
     */
    private boolean movePage(boolean forward){
        try{
            if(useListMode){
                if(imagePager == null){return false;}
                if(imagePager.scrollPage(forward) == false){
                    moveFileIfEnabled(forward);
                }
                return true;
            }

            if(getViewImage() == null){return false;}
            return getViewImage().turnPage(forward);
        }catch (Exception ignore) {}

        return false;
    }

    /**
     * File moves are skipped entirely when the open action setting is NONE.
     */
    public void moveFileIfEnabled(boolean forward){
        try{
            if(AppSettings.nextOpenAction() == OpenAction.NONE){return;}
            moveFile(forward);
        }catch (Exception ignore) {}
    }

    private void moveToPage(int pageindex) {
        setPageIndex(pageindex);
    }

    /**
     * In list mode the next or previous file is found from the list's last or first path: first
     * through the catalog node tree (resolveEntry), then through AppSettings' next or previous
     * file. The new file is confirmed through 2012 unless the open action is OPEN_NOW. An empty
     * result shows the first- or last-file message. The single view handles the move itself.
     */
    public void moveFile(boolean forward) {
        try{
            if(useListMode){
                if(imagePager == null){return;}
                boolean bword = true;
                if(AppSettings.nextOpenAction() == OpenAction.OPEN_NOW) {
                    bword = false;
                }
                String listfile = imagePager.getFirstPath();
                if(forward){
                    listfile = imagePager.getLastPath();
                }

                String openfile = "";
                CatalogEntry entry = resolveEntry(listfile, forward);
                if(entry != null){
                    openfile =  entry.toString();
                }

                if(openfile.isEmpty()){
                    if(forward){
                        openfile = AppSettings.getNextFile(this, listfile, AppSettings.isShuffle());
                    } else{
                        openfile = AppSettings.getPrevFile(this, listfile, AppSettings.isShuffle());
                    }
                }

                if(openfile.isEmpty()){
                    if(forward == false){
                        FileUtils.showToastResource(this, R.string.msg_file_open_first);
                    }else{
                        FileUtils.showToastResource(this, R.string.msg_file_open_last);
                    }
                    return;
                }

                AppSettings.pendingFile = openfile;
                if(bword){
                    sendMessage(2012);
                    return;
                }

                openFile(openfile, AppSettings.getImageSplitMode(), false);
            }else {
                if(getViewImage() == null){return;}
                getViewImage().openAdjacentDirect(forward);
            }
        }catch (Exception ignore) {}
    }

    /**
     * Steps the catalog's current node forward or back and returns that node's progress entry, or
     * null when there is no node, no neighbor or a blank entry. For a ZIP or PDF list file the
     * step starts from the node's parent. The found node becomes the catalog's current node. The
     * returned entry's page is set to -2 when moving forward and -3 when moving back.
     */
    private CatalogEntry resolveEntry(String listfile, boolean forward) {
        try{
            if(listfile.isEmpty()){return null;}

            CatalogEntry oldentry = CatalogEntry.parse(listfile);
            if(oldentry == null){return null;}

            Document listfilepoint = StorageHelper.getSettings().getCurrentNode();
            if(listfilepoint != null){
                FileType filetype1 = FileType.fromPath(listfile);
                if(filetype1 == FileType.ZIP || filetype1 == FileType.PDF){
                    Document parent = listfilepoint.getParent();	// 한레벨 위로 돌린다
                    if(parent != null){
                        listfilepoint = parent;
                    }
                }

                if(forward){
                    listfilepoint = StorageHelper.getSettings().nextNode(listfilepoint);
                } else{
                    listfilepoint = StorageHelper.getSettings().previousNode(listfilepoint);
                }
            }else{
                return null;
            }

            if(listfilepoint == null){
                return null;
            }

            StorageHelper.getSettings().setCurrentNode(listfilepoint);

            CatalogEntry entry = StorageHelper.getSettings().getProgressOf(this, listfilepoint);
            if(entry == null || entry.isBlank()){return null;}

            if(forward){
                entry.setPage(-2);
            }else{
                entry.setPage(-3);
            }

            return entry;
        }catch (Exception ignore) {}

        return null;
    }

    /**
     * The picker marks the stored mode by its code, so list index and mode code must stay in the
     * same order as R.array.arrImageSplit.
     */
    public void onSplitModeClick(View view) {
        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setSingleChoiceItems( R.array.arrImageSplit, AppSettings.getImageSplitMode().getCode(), (dialog, which) -> onSplitModePicked(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Picking the current mode again only closes the dialog, so no reopen happens.
     */
    private void onSplitModePicked(DialogInterface dialog, int which) {
        if(which!= AppSettings.getImageSplitMode().getCode()){
            changeSplitMode(which);
        }
        dialog.dismiss();
    }

    /**
     * Index 0 means normal direction and 1 means direct, matching setViewDirect's boolean.
     */
    public void onSplitDirectClick(View view) {
        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setSingleChoiceItems( R.array.arrViewDirect_Image, AppSettings.isViewDirect() ? 1 : 0, (dialog, which) -> onSplitDirectPicked(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    private void onSplitDirectPicked(DialogInterface dialog, int which) {
        setViewDirect(which > 0);
        dialog.dismiss();
    }

    /**
     * True while pages are shown in the recycler list; changeSplitMode, openFile and openAsSingle
     * clear it, and showImageList sets it.
     */
    private boolean useListMode = false;

    /**
     * Cached single view; set to null to force a fresh lookup in getViewImage.
     */
    private TEzViewImage viewImage = null;
    private GalleryController imagePager = null;
    protected RecyclerView recyclerView = null;

    /**
     * In list mode the cache is cleared on every call and the pager's current item view is
     * returned when one exists. Otherwise, or when the pager has none, the layout's EzViewImg is
     * looked up and cached. The result can be null, so callers check it.
     */
    private TEzViewImage getViewImage() {
        if(useListMode){
            viewImage = null;
            try{
                if(imagePager != null && imagePager.getItemCount() > 0) {
                    viewImage = imagePager.getViewImage();
                    if(viewImage != null){return viewImage;}
                }
            }catch (Exception ignore) {}
        }

        if (viewImage == null) {
            try{
                viewImage = findViewById(R.id.EzViewImg);
            }catch (Exception er){
                viewImage = null;
            }
        }

        return viewImage;
    }

    /**
     * Looked up on each call rather than cached, so callers always get the current layout's menu.
     */
    private LinearLayout getMenuLayout() {
        return findViewById(R.id.layerViewMenu);
    }

    public void onViewOptionClick(View v) {
        if(getViewImage() != null){
            openOptionView();
        }
    }

    public void onViewOptionCloseClick(View v) {
        hideQuickMenuAndBars();
    }

    /**
     * Closes dialogs and the page-move popup and hides every panel on viewStack.
     */
    private boolean hideOverlays(){
        return dismissOverlays(true);
    }

    /**
     * Closes one level: open dialogs or the page-move popup, or else the newest panel. With
     * includecurrent set and nothing else to close, a running slide show is stopped instead.
     * Returns true when anything was closed, which lets the back key stop there.
     */
    private boolean closeOverlays(boolean includecurrent){
        FileUtils.hideKeyboardFor(this);
        if(dismissOverlays(false)){
            return true;
        }

        if(includecurrent && isAutoScrolling()){
            stopAutoScroll(); // 자동슬라이드 제거
            return true;
        }

        return false;
    }

    /**
     * Walks viewStack from the oldest entry to the newest. Once v is found, v and every entry
     * pushed after it are hidden and removed. Returns false when v is not on the stack.
     */
    private boolean removeOverlayViews(View v) {
        boolean ret = false;
        try{
            FileUtils.hideKeyboardFor(this);
            for(int i=viewStack.size(); i-->0;){
                final View view = viewStack.get(i);
                if(view == v || ret){
                    FileUtils.hideView(view);
                    viewStack.remove(i);
                    try{
                        bannerHelper.pauseAds(this);
                        updateFabs(viewStack.size() == 0);
                    }catch (Exception ignore) {
                        return true;
                    }
                    ret = true;
                }
            }
        }catch (Exception ignore) {}
        return ret;
    }

    /**
     * Closes open dialogs or the page-move popup first. When that closed nothing, or hideall is
     * set, it hides panels from the front of viewStack: one panel when hideall is false, all of
     * them when true. The floating button comes back once the stack is empty.
     */
    private boolean dismissOverlays(boolean hideall) {
        boolean ret;

        try{
            FileUtils.hideKeyboardFor(this);
            bannerHelper.pauseAds(this);

            ret = AppSettings.closeDialogs(this) || PageMoveDialog.closePageMove(this, getMenuLayout());
        }catch (Exception ignore) {
            return false;
        }

        try{
            if(ret == false || hideall){
                while(viewStack.size() > 0){
                    FileUtils.hideView(viewStack.get(0));
                    viewStack.remove(0);
                    ret = true;

                    if(hideall == false){
                        break;
                    }
                }
            }
            updateFabs(viewStack.size() == 0);
        }catch (Exception ignore) {}
        return ret;
    }

    /**
     * Closing the option panel saves the settings changed on it before the topmost overlay is
     * dismissed.
     */
    private void hideQuickMenuAndBars(){
        if(FileUtils.isViewVisible(findViewById( R.id.layerImageViewOption))){
            AppSettings.save(this);
        }

        ListHelper.setFlag(true);
        FileUtils.hideKeyboardFor(this);
        updateFabs(true);
        bannerHelper.onContainerChanged(null);
        closeOverlays(false);
    }

    /**
     * Other overlays are hidden first and the menu is rebuilt through setupMenuBar, so it opens
     * with the current file name and list buttons.
     */
    public void onViewMenuClick(View v) {
        try{
            hideOverlays();
            if(getViewImage() == null){return;}
            final LinearLayout viewmenu = getMenuLayout();
            FileUtils.hideView(viewmenu);
            if(viewmenu != null){
                setupMenuBar(true);
                pushView(viewmenu, true);
            }
        }catch (Exception ignore) {}
    }

    public void onViewMenuCloseClick(View v){
        closeOverlays(false);
    }

    /**
     * Resets the page-move popup, applies the menu bar color and fits spacers to the status and
     * navigation bars. With bforce set it refreshes the file name and shows the menu; otherwise it
     * hides it.
     */
    private void setupMenuBar(boolean bforce) {
        try{
            final LinearLayout viewmenu = getMenuLayout();
            if(viewmenu == null){return;}

            PageMoveDialog.resetPageMove(this, viewmenu);
            try{
                LinearLayout bar = viewmenu.findViewById(R.id.layoutMenuBar_Main);
                if(bar != null){
                    final String maincol = AppSettings.getMenuBarColor();
                    bar.setBackgroundColor(Color.parseColor(maincol));
                }
            } catch (Exception ignore) {}

            if(bforce){
                updateFileName();
                FileUtils.showView(viewmenu);
            } else{
                FileUtils.hideView(viewmenu);
            }

            final Space spaceTop = viewmenu.findViewById(R.id.spaceNaviBar_Top);
            AppSettings.setStatusBarSpace(this, spaceTop, false);
            final Space spaceBottom = viewmenu.findViewById(R.id.spaceNaviBar_Bottom);
            AppSettings.setNavigationBarSpace(this, spaceBottom);
            updateListButtons();
        } catch (Exception ignore) {}
    }

    /**
     * The display name is written both to the window title and to the menu's file name field;
     * setTextIfChanged skips redundant updates.
     */
    private void updateFileName() {
        try{
            AppSettings.setTitleText(this, getViewImage().getDisplayName());
            final LinearLayout viewmenu = getMenuLayout();
            if(viewmenu != null) {
                FileUtils.setTextIfChanged(viewmenu.findViewById(R.id.txtFileName), getViewImage().getDisplayName());
                FileUtils.hideView(viewmenu.findViewById(R.id.txtFileInfo));
            }
        }catch (Exception ignore) {}
    }

    /**
     * Opens the page-move popup with a 1-based page. For example, index 4 of 10 is shown as page 5
     * of 10. The chosen page comes back through postMoveToPage.
     */
    private void onPageMaxClick(View v) {
        try {
            if(getViewImage() == null){return;}
            int page = getCurrentPage();
            page++; // 1부터 표시
            final int total = getPageCount();
            PageMoveDialog.showPageMove(this, getMenuLayout(), page, total, true, this::postMoveToPage);
        } catch (Exception ignore) {}
    }

    /**
     * The page-move popup may call back off the UI thread, so the move is run through
     * runOnUiThread.
     */
    private void postMoveToPage(int pageindex){
        this.runOnUiThread(()-> moveToPage(pageindex));
    }

    private void onPagePrevClick(View v) {
        try {
            movePage(false);
        } catch (Exception ignore) {}
    }

    private void onPageNextClick(View v) {
        try {
            movePage(true);
        } catch (Exception ignore) {}
    }

    /**
     * Runs after every page or file change (message 2500). It saves the position to history,
     * refreshes the title, the page label and the seek bar, and re-syncs the effect buttons. In
     * list mode the entry is given the list position and count before it is saved.
     */
    private void refreshPageViews(boolean bforce) {
        if(getViewImage() == null){return;}
        try{
            AppSettings.updateWakeState(activity, wakeLock, rootLayout, true);

            try {
                AppSettings.setCurrentFile(this, getCurrentFileName());
            } catch (Exception ignore) {}

            applyBackColor(false);

            // The current name is parsed as an entry; a name that does not parse skips the history
            // save but still updates the page text.
            CatalogEntry en = CatalogEntry.parse(getCurrentFileName());
            if(en != null){
                if(useListMode && getViewImage() != null){
                    en.setPage(getCurrentPage());
                    en.setPageCount(getPageCount());
                    getViewImage().setFileName(en.toString());
                }
                AppSettings.saveHistory(this, en.toString(), false, false);
                updateFileName();
            }

            // The label is 1-based and the seek bar 0-based. For index 4 of 10 the label reads
            // 5/10, the bar maximum is 9 and its progress is 4.
            int currentindex = getCurrentPage() +1; // 1부터 시작
            int maxindex = getPageCount();
            AppSettings.setPageText(this, currentindex, maxindex);

            final LinearLayout viewmenu = getMenuLayout();
            if(viewmenu != null){
                final SeekBar bSeekBar = viewmenu.findViewById(R.id.seekPageMove);
                if(bSeekBar != null){
                    bSeekBar.setMax(maxindex - 1); // 0부터 시작
                    bSeekBar.setProgress(currentindex - 1); // 0부터 시작
                }

                final TextView pageIndex = findViewById(R.id.txtPageMax);
                if(pageIndex != null){
                    String index2 = currentindex+"/"+ maxindex;
                    // The label is set only when its text changes.
                    if(pageIndex.getText().toString().equals(index2) == false){
                        pageIndex.setText(index2);
                    }
                }
            }

            setButtonSelected(findViewById(R.id.btnOptEffect_Invert), AppSettings.isEffectInvert());
            setButtonSelected(findViewById(R.id.btnOptEffect_Gray), AppSettings.isEffectGray());
            setButtonSelected(findViewById(R.id.btnOptEffect_Sepia), AppSettings.isEffectSepia());
            setButtonSelected(findViewById(R.id.btnOptEffect_Sharp), AppSettings.isEffectSharp());
            setButtonSelected(findViewById(R.id.btnOptEffect_Bold), AppSettings.isEffectBold());
            setButtonSelected(findViewById(R.id.btnOptEffect_BoldMore), AppSettings.isEffectBoldMore());
            setButtonSelected(findViewById(R.id.btnOptEffect_Dark), AppSettings.isEffectDark());
            setButtonSelected(findViewById(R.id.btnOptEffect_DarkMore), AppSettings.isEffectDarkMore());
            setButtonSelected(findViewById(R.id.btnOptEffect_Gamma), AppSettings.isEffectGamma());
        }catch (Exception ignore) {}
    }

    /**
     * Builds a table-of-contents dialog from the archive's zip list and table of contents. Each
     * entry is the current file pointed at that zip item with page -1, plus a separator made from
     * character code 5 and the trimmed title. Pairs are read up to the shorter list, and blank
     * titles are skipped. Picking an entry opens it at page 0.
     */
    public void onFileListClick(View v) {
        try {
            String curname = getCurrentFileName();
            if(curname == null || curname.isEmpty()){ return;}
            List<String> ziplist = getViewImage().getZipListLast();
            List<String> toclist = getViewImage().getTocListLast();
            if(ziplist.size() <=1){ return; }

            // 경로와 목차 이름을 구분하는 문자
            final String separator = String.format(Locale.getDefault(), "%c", 0x05);

            List<String> toclist2 = new ArrayList<>();
            // For example, a zip list of 3 and a table of contents of 2 produce at most 2 entries.
            for(int i=0; i< ziplist.size() && i< toclist.size(); i++){
                String tocname = toclist.get(i).trim();
                if(tocname.isEmpty()){continue;}

                CatalogEntry en = CatalogEntry.parse(getCurrentFileName());
                if(en == null){continue;}

                List<String> dummylist = en.getValues();
                StorageHelper.getSettings().addToPlaylist(this, dummylist, ziplist.get(i));
                en.setPage(-1);
                toclist2.add(en.toString() + separator + tocname);
            }

            FolderDialog dlg = new FolderDialog(this, R.string.toc, toclist2, getCurrentFileName(), new FolderDialog.FolderListener() {
                @Override
                public boolean onSelect(FolderDialog dialog, String filepath) {
                    boolean ret = false;
                    try{
                        CatalogEntry entry = CatalogEntry.parse(filepath);
                        if(entry == null){return false;}

                        entry.setPage(0);
                        openSelectedFile(entry.toString());
                        ret = true;
                    } catch(Exception er){
                    }
                    return ret;
                }

                @Override
                public void onCancel(FolderDialog dialog) {
                }
            });
            dlg.show();

        } catch (Exception er) {
        }
    }

    /**
     * Shows the last folder list as a tree when it has more than one entry; a chosen path opens at
     * page 0 through openSelectedFile.
     */
    public void onFolderListClick(View v) {
        try {
            String curname = getCurrentFileName();
            if(curname == null || curname.isEmpty()){ return;}
            CatalogEntry en = CatalogEntry.parse(curname);
            if(en == null){return;}

            List<String> folders = getViewImage().getFolderListLast();
            if(folders == null || folders.size() <=1){ return; }

            FolderTreeDialog dlg = new FolderTreeDialog(this, R.string.folder, folders, getCurrentFileName(), new FolderTreeDialog.FolderSelectListener() {
                @Override
                public boolean onSelect(FolderTreeDialog dialog, String filepath) {
                    boolean ret = false;
                    try{
                        CatalogEntry entry = CatalogEntry.parse(filepath);
                        if(entry == null){return false;}

                        entry.setPage(0);
                        openSelectedFile(entry.toString());
                        ret = true;
                    } catch(Exception er){
                    }
                    return ret;
                }

                @Override
                public void onCancel(FolderTreeDialog dialog) {
                }
            });
            dlg.show();
        } catch (Exception er) {
        }
    }

    /**
     * Bookmarks open through the storage manager with the AUTO display type, so the viewer is
     * chosen from the file's content.
     */
    public void onBookmark_ListClick(View v) {
        try {
            BookmarkDialog dlg = new BookmarkDialog(this, new BaseListDialog.OptionDialogListener() {
                @Override
                public boolean onPathChosen(BaseListDialog dialog, String filepath) {
                    boolean ret = false;
                    try {
                        if(filepath.isEmpty()){return false;}
                        StorageHelper.getManager().openWithMode(activity, handler, filepath, DisplayType.AUTO, true);
                        ret = true;
                    } catch (Exception ignore) {
                    }
                    return ret;
                }

                @Override
                public void onDismissed(BaseListDialog dialog) {
                }
            });
            dlg.show();
        } catch (Exception er) {
        }
    }

    /**
     * Same flow as the bookmark list, over the file history.
     */
    public void onHistory_ListClick(View v) {
        try {
            FileHistoryDialog dlg = new FileHistoryDialog(this, new BaseListDialog.OptionDialogListener() {
                @Override
                public boolean onPathChosen(BaseListDialog dialog, String filepath) {
                    boolean ret = false;
                    try {
                        if(filepath.isEmpty()){return false;}
                        StorageHelper.getManager().openWithMode(activity, handler, filepath, DisplayType.AUTO, true);
                        ret = true;
                    } catch (Exception ignore) {
                    }
                    return ret;
                }

                @Override
                public void onDismissed(BaseListDialog dialog) {
                }
            });
            dlg.show();
        } catch (Exception er) {
        }
    }

    /**
     * The bookmark stores the current file with its 0-based page and page count, refreshes the
     * bookmark tab and confirms with a message.
     */
    public void onBookmark_AddClick(View v) {
        CatalogEntry en = CatalogEntry.parse(getCurrentFileName());
        if(en == null){return;}

        AppSettings.addBookmark(this, en.setPage(getCurrentPage()).setPageCount(getPageCount()).toString(), "", true);
        TabRefresher.refreshTab3();
        FileUtils.showToastResource(this, R.string.msg_bookmark_add_ok);
    }

    /**
     * Refreshes the spacer, list buttons and margin labels before the option panel is pushed, so
     * it opens with current values. The panel is pushed without closing other overlays.
     */
    private void openOptionView(){
        try{
            AppSettings.updateNavigationBarSpace(this, findViewById(R.id.spaceNaviBar), true);
            updateListButtons();
            FileUtils.hideKeyboardFor(this);
        }catch (Exception ignore) {}

        try{
            updateMarginLabels();
            bannerHelper.onContainerChanged(bannerLayout);
            pushView(findViewById(R.id.layerImageViewOption), false);
        }catch (Exception ignore) {}
    }

    private void onOptionMoreClick(View v){
        showMenuBars();
    }

    /**
     * Other panels are closed before the quick menu is shown, so the quick menu ends up alone on
     * viewStack.
     */
    private void showMenuBars(){
        updateListButtons();
        initQuickMenu();
        hideOverlays();
        pushView(quickMenu, false);
    }

    public void onMyBannerClick(View v) {
        AppSettings.openMyBanner(this);
    }

    public void onNoActionClick(View v) {
        FileUtils.hideKeyboardFor(this);
    }


    /**
     * The dialog marks the stored quality by its value, so list index and quality value must stay
     * in the same order as R.array.arrImageQuality.
     */
    public void onImageQualityClick(View v) {
        onNoActionClick(v);
        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setTitle( FileUtils.getStringRes(this, R.string.image_quality))
                .setSingleChoiceItems( R.array.arrImageQuality, AppSettings.getImageQuality().getValue(), (dialog, which) -> onQualityPicked(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    public void onBackColorClick(View v) {
        onNoActionClick(v);
        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setTitle( FileUtils.getStringRes(this, R.string.option_image_view_back_color))
                .setSingleChoiceItems( R.array.arrBackColor, AppSettings.getBackColorMode(), (dialog, which) -> onBackColorPicked(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Opens the quick menu and starts the slide show only if it is not already running.
     */
    public void onAutoScrollClick(View v){
        showMenuBars();
        if(isAutoScrolling() == false){
            startAutoScroll();
        }
    }

    /**
     * A slide show counts as running while the timer exists; stopTimer clears it.
     */
    public boolean isAutoScrolling(){
        return autoScrollTimer != null;
    }

    private Timer autoScrollTimer = null;

    public void startAutoScroll() {
        scheduleAutoScroll(false);
    }

    /**
     * Restarts the slide show: the old timer is cancelled and a new one is created. A move unit of
     * NONE returns before any task is scheduled. Otherwise the task runs on the timer thread every
     * getImageAutoTime milliseconds, starting one interval from now.
     */
    public void scheduleAutoScroll(boolean pageEnd) {
        try {
            stopAutoScroll();
            if(autoScrollTimer == null){
                autoScrollTimer = new Timer();
            }
            if(AppSettings.getImageAutoType() == MoveUnit.NONE){return;}
            final int milliseconds = AppSettings.getImageAutoTime();
            TimerTask task = new TimerTask(){
                @Override
                public void run() {
                    try{
                        int currentindex = getCurrentPage() +1; // 1부터 시작
                        // With shuffle on, the check below uses a random number from 0 to count
                        // minus 1 instead of the current position.
                        if(AppSettings.isShuffle()){
                            currentindex = new Random().nextInt(getPageCount());
                        }

                        // 마지막 페이지를 넘어가면 자동슬라이드를 멈춘다
                        if(currentindex >= getPageCount()){
                            stopAutoScroll();
                            return;
                        }
                        movePage(true);
                    } catch(Exception er){}
                }};

            // Posts 900096 to show the pause icon; stopping posts 900097 to bring back the
            // slideshow icon.
            sendMessage(900096);
            autoScrollTimer.schedule(task, milliseconds, milliseconds);
        } catch(Exception er){}
    }

    /**
     * Both the menu bar and quick menu icons change together; if either view is missing, neither
     * is updated.
     */
    private void setAutoScrollIcon(boolean isplay) {
        final LinearLayout viewmenu = getMenuLayout();
        if(viewmenu == null){return;}
        final LinearLayout quick = findViewById(R.id.layerImageView_QuickMenu);
        if(quick == null){return;}

        final ImageView autoscrollimg = viewmenu.findViewById(R.id.btnAutoScroll);
        if(autoscrollimg == null){return;}
        final ImageView sideautoscrollimg = quick.findViewById(R.id.btnImageView_Side_AutoScroll);
        if(sideautoscrollimg == null){return;}

        int resid = R.drawable.ic_menu_slideshow;
        if(isplay){
            resid = R.drawable.ic_media_pause;
        }

        autoscrollimg.setImageResource(resid);
        sideautoscrollimg.setImageResource(resid);
    }

    public void stopAutoScroll() {
        stopTimer(true);
    }

    /**
     * Cancels and clears the slide show timer, then always posts 900097, so the icons show stopped
     * even if no timer was running.
     */
    public void stopTimer(boolean show) {
        try{
            if(autoScrollTimer != null){
                autoScrollTimer.cancel();
                autoScrollTimer = null;
            }
            sendMessage(900097);
        }catch (Exception ignore) {}
    }

    /**
     * The last background color applied by applyBackColor, as a string for comparison and as an
     * int that onWindowFocusChanged re-applies.
     */
    private String backColor = "";
    private int backColorInt = 0;
    public void btnShareClick(View v) {
        AppSettings.shareFile(this, getCurrentFileName());
    }

    public void btnCaptureClick(View v) {
        try {
            if(getViewImage() == null){return;}
            getViewImage().showFile(getCurrentFileName());
        }catch (Exception ignore) {}
    }

    /**
     * The shortcut label is the file name without its last extension. For example, comic.zip gives
     * comic, while .hidden keeps its full name because the dot is at index 0. The target is the
     * file's virtual path.
     */
    public void btnShortCutClick(View v) {
        try {
            if (getViewImage() != null && Build.VERSION.SDK_INT >= 26) {
                CatalogEntry en = CatalogEntry.parse(getCurrentFileName());
                if (en == null) {
                    return;
                }
                String name = en.getName();
                int lastIndexOf = name.lastIndexOf(".");
                AppSettings.addShortcut(this, lastIndexOf > 0 ? name.substring(0, lastIndexOf) : name, StoragePaths.toVirtualPath(this, en.getPath()));
            }
        } catch (Exception ignore) {}
    }

    /**
     * Recycles the current bitmap before the mode is applied, so the page is rebuilt in one-page
     * layout.
     */
    public void btnTwoPageMode1Click(View v) {
        try {
            AppSettings.setTwoPageMode(false);
            AppSettings.save(this);
            setButtonSelected(findViewById(R.id.btnTwoPageMode1), !AppSettings.isTwoPageMode());
            setButtonSelected(findViewById(R.id.btnTwoPageMode2), AppSettings.isTwoPageMode());
            getViewImage().recycleBitmap();
            getViewImage().setTwoPageMode(AppSettings.isTwoPageMode());
        } catch (Exception ignore) {}
    }

    public void btnTwoPageMode2Click(View v) {
        try {
            AppSettings.setTwoPageMode(true);
            AppSettings.save(this);
            setButtonSelected(findViewById(R.id.btnTwoPageMode1), !AppSettings.isTwoPageMode());
            setButtonSelected(findViewById(R.id.btnTwoPageMode2), AppSettings.isTwoPageMode());
            getViewImage().recycleBitmap();
            getViewImage().setTwoPageMode(AppSettings.isTwoPageMode());
        } catch (Exception ignore) {}
    }

    /**
     * Clears every effect in settings and in the view. In list mode it also refreshes all effect
     * buttons and the visible list items.
     */
    public void btnOptEffect_NoneClick(View v){
        try{
            AppSettings.resetEffects();
            AppSettings.save(this);

            getViewImage().recycleBitmap();
            getViewImage().resetViewEffects();

            if(useListMode == true && imagePager != null){
                refreshEffectButtons();
                imagePager.updateVisible();
            }
        } catch(Exception er){
        }
    }

    /**
     * Invert, Sharp, Bold and BoldMore check isPro and show a message without changing anything
     * for other users; Gray, Sepia, Dark, DarkMore and Gamma have no such check. Each handler
     * toggles the flag, saves, updates its button, recycles the view's bitmap, applies the flag
     * and, in list mode, refreshes the visible items.
     */
    public void btnOptEffect_InvertClick(View v){
        try{
            if(AppSettings.isPro() == false) {
                FileUtils.showToastResource(this, R.string.msg_app_pro_support_only);
                return;
            }

            AppSettings.setEffectInvert(!AppSettings.isEffectInvert());
            AppSettings.save(this);
            setButtonSelected(findViewById(R.id.btnOptEffect_Invert), AppSettings.isEffectInvert());

            getViewImage().recycleBitmap();
            getViewImage().setViewEffect_Invert(AppSettings.isEffectInvert());

            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
        } catch(Exception er){
        }
    }

    public void btnOptEffect_GrayClick(View v){
        try{
            AppSettings.setEffectGray(!AppSettings.isEffectGray());
            AppSettings.save(this);
            setButtonSelected(findViewById(R.id.btnOptEffect_Gray), AppSettings.isEffectGray());

            getViewImage().recycleBitmap();
            getViewImage().setViewEffect_Gray(AppSettings.isEffectGray());
            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
        } catch(Exception er){
        }
    }

    public void btnOptEffect_SepiaClick(View v){
        try{
            AppSettings.setEffectSepia(!AppSettings.isEffectSepia());
            AppSettings.save(this);
            setButtonSelected(findViewById(R.id.btnOptEffect_Sepia), AppSettings.isEffectSepia());

            getViewImage().recycleBitmap();
            getViewImage().setViewEffect_Sepia(AppSettings.isEffectSepia());
            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
        } catch(Exception er){
        }
    }

    public void btnOptEffect_SharpClick(View v){
        try{
            if(AppSettings.isPro() == false) {
                FileUtils.showToastResource(this, R.string.msg_app_pro_support_only);
                return;
            }

            AppSettings.setEffectSharp(!AppSettings.isEffectSharp());
            AppSettings.save(this);
            setButtonSelected(findViewById(R.id.btnOptEffect_Sharp), AppSettings.isEffectSharp());

            getViewImage().recycleBitmap();
            getViewImage().setViewEffect_Sharp(AppSettings.isEffectSharp());
            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
        } catch(Exception er){
        }
    }

    public void btnOptEffect_BoldClick(View v){
        try{
            if(AppSettings.isPro() == false) {
                FileUtils.showToastResource(this, R.string.msg_app_pro_support_only);
                return;
            }

            AppSettings.setEffectBold(!AppSettings.isEffectBold());
            AppSettings.save(this);
            setButtonSelected(findViewById(R.id.btnOptEffect_Bold), AppSettings.isEffectBold());

            getViewImage().recycleBitmap();
            getViewImage().setViewEffect_Bold(AppSettings.isEffectBold());

            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
        } catch(Exception er){
        }
    }

    public void btnOptEffect_BoldMoreClick(View v){
        try{
            if(AppSettings.isPro() == false) {
                FileUtils.showToastResource(this, R.string.msg_app_pro_support_only);
                return;
            }

            AppSettings.setEffectBoldMore(!AppSettings.isEffectBoldMore());
            AppSettings.save(this);
            setButtonSelected(findViewById(R.id.btnOptEffect_BoldMore), AppSettings.isEffectBoldMore());

            getViewImage().recycleBitmap();
            getViewImage().setViewEffect_BoldMore(AppSettings.isEffectBoldMore());
            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
        } catch(Exception er){
        }
    }

    public void btnOptEffect_DarkClick(View v){
        try{
            AppSettings.setEffectDark(!AppSettings.isEffectDark());
            AppSettings.save(this);
            setButtonSelected(findViewById(R.id.btnOptEffect_Dark), AppSettings.isEffectDark());

            getViewImage().recycleBitmap();
            getViewImage().setViewEffect_Dark(AppSettings.isEffectDark());
            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
        } catch(Exception er){
        }
    }

    public void btnOptEffect_DarkMoreClick(View v){
        try{
            AppSettings.setEffectDarkMore(!AppSettings.isEffectDarkMore());
            AppSettings.save(this);
            setButtonSelected(findViewById(R.id.btnOptEffect_DarkMore), AppSettings.isEffectDarkMore());

            getViewImage().recycleBitmap();
            getViewImage().setViewEffect_DarkMore(AppSettings.isEffectDarkMore());
            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
        } catch(Exception er){
        }
    }

    public void btnOptEffect_GammaClick(View v){
        try{
            AppSettings.setEffectGamma(!AppSettings.isEffectGamma());
            AppSettings.save(this);
            setButtonSelected(findViewById(R.id.btnOptEffect_Gamma), AppSettings.isEffectGamma());

            getViewImage().recycleBitmap();
            getViewImage().setViewEffect_Gamma(AppSettings.isEffectGamma());
            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
        } catch(Exception er){
        }
    }

    /**
     * Selected buttons get the round select background and others the round black one.
     */
    private void setButtonSelected(View v, boolean isselect) {
        setBackgroundState(v, R.drawable.btn_round_black, R.drawable.btn_round_select, isselect);
    }

    private void setBackgroundState(View v, int normalresid, int selectresid, boolean isselect) {
        if(v == null){return;}
        try{
            int resid = isselect ? selectresid : normalresid;
            v.setBackgroundResource(resid);
        } catch(Exception er){
        }
    }

    public void btnOptMarginTopDecMoreClick(View v){
        adjustTopMargin(v, -50);
    }

    public void btnOptMarginTopDecClick(View v){
        adjustTopMargin(v, -5);
    }

    /**
     * Moves the top margin by gap and clamps it to 0–500. For example, 480 plus 50 becomes 500,
     * and a further press leaves it at 500, so it returns before saving. The new margins go to the
     * view together with the unchanged bottom margin.
     */
    public void adjustTopMargin(View v, int gap){
        try{
            final int min = 0;
            final int max = 500;

            int before = AppSettings.getImageMarginTop();
            int topmargin = gap + before;
            if(topmargin < min){topmargin = min;}
            if(topmargin > max){topmargin = max;}
            if(before == topmargin) {return;}

            AppSettings.setMarginTop(topmargin);
            AppSettings.save(this);
            getViewImage().setVerticalMargins(AppSettings.getImageMarginTop(), AppSettings.getImageMarginBottom());
            updateMarginLabels();
            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
        } catch(Exception er){
        }
    }

    public void btnOptMarginTopIncClick(View v){
        adjustTopMargin(v, 5);
    }

    public void btnOptMarginTopIncMoreClick(View v){
        adjustTopMargin(v, 50);
    }

    public void btnOptMarginBottomDecMoreClick(View v){
        onMarginTopOffset(v, -50);
    }

    public void btnOptMarginBottomDecClick(View v){
        onMarginTopOffset(v, -5);
    }

    /**
     * Same clamping as adjustTopMargin, applied to the bottom margin: 20 minus 50 becomes 0.
     */
    public void onMarginTopOffset(View v, int gap){
        try{
            final int min = 0;
            final int max = 500;

            int before = AppSettings.getImageMarginBottom();
            int bottommargin = gap + before;
            if(bottommargin < min){bottommargin = min;}
            if(bottommargin > max){bottommargin = max;}
            if(before == bottommargin) {return;}

            AppSettings.setMarginBottom(bottommargin);
            AppSettings.save(this);
            getViewImage().setVerticalMargins(AppSettings.getImageMarginTop(), AppSettings.getImageMarginBottom());
            updateMarginLabels();
            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
        } catch(Exception er){
        }
    }

    public void btnOptMarginBottomIncClick(View v){
        onMarginTopOffset(v, 5);
    }

    public void btnOptMarginBottomIncMoreClick(View v){
        onMarginTopOffset(v, 50);
    }


    public void btnOptMarginWidthDecMoreClick(View v){
        adjustWidthMargin(v, -50);
    }

    public void btnOptMarginWidthDecClick(View v){
        adjustWidthMargin(v, -5);
    }

    /**
     * Same 0–500 clamp for the side margin; only a changed value is saved and applied.
     */
    public void adjustWidthMargin(View v, int gap){
        try{
            int min = 0;
            int max = 500;

            int before = AppSettings.getImageMarginWidth();
            int width = gap + before;
            if(width < min){width = min;}
            if(width > max){width = max;}
            if(before == width) {return;}

            AppSettings.setMarginWidth(width);
            AppSettings.save(this);
            getViewImage().setMarginWidth(width);
            updateMarginLabels();
            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
        } catch(Exception er){
        }
    }

    public void btnOptMarginWidthIncClick(View v){
        adjustWidthMargin(v, 5);
    }

    public void btnOptMarginWidthIncMoreClick(View v){
        adjustWidthMargin(v, 50);
    }

    /**
     * Each cut button moves its value by 1 with no clamp here, and the labels show the value with
     * a percent sign. The button is looked up only to check that the option layout is present.
     */
    public void btnCutLeftDec_ImageClick(View v){
        ImageButton cutLeftDec = findViewById(R.id.btnCutLeftDec_Image);
        if(cutLeftDec != null){
            AppSettings.setCutLeft(AppSettings.getCutLeft() - 1);
            AppSettings.save(this);
            getViewImage().setCutLeft(AppSettings.getCutLeft());
            updateMarginLabels();

            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
            AppSettings.clearLoading();
        }
    }

    public void btnCutLeftInc_ImageClick(View v){
        ImageButton cutLeftInc = findViewById(R.id.btnCutLeftInc_Image);
        if(cutLeftInc != null){
            AppSettings.setCutLeft(AppSettings.getCutLeft() + 1);
            AppSettings.save(this);
            getViewImage().setCutLeft(AppSettings.getCutLeft());
            updateMarginLabels();

            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
            AppSettings.clearLoading();
        }
    }

    public void btnCutRightDec_ImageClick(View v){
        ImageButton cutRightDec = findViewById(R.id.btnCutRightDec_Image);
        if(cutRightDec != null){
            AppSettings.setCutRight(AppSettings.getCutRight() - 1);
            AppSettings.save(this);
            getViewImage().setCutRight(AppSettings.getCutRight());
            updateMarginLabels();

            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
            AppSettings.clearLoading();
        }
    }

    public void btnCutRightInc_ImageClick(View v){
        ImageButton cutRightInc = findViewById(R.id.btnCutRightInc_Image);
        if(cutRightInc != null){
            AppSettings.setCutRight(AppSettings.getCutRight() + 1);
            AppSettings.save(this);
            getViewImage().setCutRight(AppSettings.getCutRight());
            updateMarginLabels();

            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
            AppSettings.clearLoading();
        }
    }

    public void btnCutCenterDec_ImageClick(View v){
        ImageButton cutCenterDec = findViewById(R.id.btnCutCenterDec_Image);
        if(cutCenterDec != null){
            AppSettings.setCutCenter(AppSettings.getCutCenter() - 1);
            AppSettings.save(this);
            getViewImage().setCutCenter(AppSettings.getCutCenter());
            updateMarginLabels();

            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
            AppSettings.clearLoading();
        }
    }

    public void btnCutCenterInc_ImageClick(View v){
        ImageButton cutCenterInc = findViewById(R.id.btnCutCenterInc_Image);
        if(cutCenterInc != null){
            AppSettings.setCutCenter(AppSettings.getCutCenter() + 1);
            AppSettings.save(this);
            getViewImage().setCutCenter(AppSettings.getCutCenter());
            updateMarginLabels();

            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
            AppSettings.clearLoading();
        }
    }

    /**
     * Puts left and right cuts back to 0 and the center cut to 50 inside one view update. The
     * finally block ends the update and refreshes labels even if a setter throws.
     */
    public void btnMarginReset_ImageClick(View v){
        try{
            getViewImage().beginUpdate();
            AppSettings.setCutLeft(0);
            getViewImage().setCutLeft(AppSettings.getCutLeft());

            AppSettings.setCutRight(0);
            getViewImage().setCutRight(AppSettings.getCutRight());

            AppSettings.setCutCenter(50);
            getViewImage().setCutCenter(AppSettings.getCutCenter());

            AppSettings.save(this);
        }finally {
            getViewImage().endUpdate();
            updateMarginLabels();

            if(useListMode == true && imagePager != null){
                imagePager.updateVisible();
            }
            AppSettings.clearLoading();
        }
    }

    /**
     * Formats the cut values as percentages, for example 50 as 50%, and the margins as plain
     * numbers. It then refreshes the rotate buttons and the page views as well.
     */
    private void updateMarginLabels(){
        try{
            final TextView txtCutLeftMargin = findViewById(R.id.txtCutLeft_Image);
            if(txtCutLeftMargin != null){txtCutLeftMargin.setText( String.format(Locale.getDefault(), "%d%%", AppSettings.getCutLeft()));}
            final TextView txtCutRightMargin = findViewById(R.id.txtCutRight_Image);
            if(txtCutRightMargin != null){txtCutRightMargin.setText( String.format(Locale.getDefault(), "%d%%", AppSettings.getCutRight()));}
            final TextView txtCutCenterMargin = findViewById(R.id.txtCutCenter_Image);
            if(txtCutCenterMargin != null){txtCutCenterMargin.setText( String.format(Locale.getDefault(), "%d%%", AppSettings.getCutCenter()));}
            final TextView txtmMarginWidth = findViewById(R.id.txtMarginWidth);
            if(txtmMarginWidth != null){txtmMarginWidth.setText(String.valueOf(AppSettings.getImageMarginWidth()));}
            final TextView txtMarginTop = findViewById(R.id.txtMarginTop);
            if(txtMarginTop != null){txtMarginTop.setText(String.valueOf(AppSettings.getImageMarginTop()));}
            final TextView txtMarginBottom = findViewById(R.id.txtMarginBottom);
            if(txtMarginBottom != null){txtMarginBottom.setText(String.valueOf(AppSettings.getImageMarginBottom()));}

            refreshRotateButtons();
            refreshPageViews(true);
        }catch (Exception ignore) {}
    }

    /**
     * Hides the option panel and opens the option screen. Its result, when the launcher was ready,
     * comes back through onOptionResult.
     */
    public void btnOptionClick(View v) {
        updateFabs(true);
        bannerHelper.onContainerChanged(null);
        FileUtils.setViewVisibleOrInvisible(findViewById(R.id.layerImageViewOption), false);
        AppSettings.setOptionVisible(false);

        Intent intent = new Intent(this, actOption.class);
        try {
            if (resultLauncher.isReady()) {
                resultLauncher.launch(intent, this::onOptionResult);
            } else {
                startActivity(intent);
            }
        } catch (Exception ignore) {
        }
    }

    public void btnOptionViewClick(View v) {
        closeOverlays(false);
        openOptionView();
    }

    public void btnFileDown_CancelClick(View v) {
        AppSettings.closeDownload(this, false);
    }

    /**
     * Each rotate handler saves the new angle, refreshes the buttons and applies the angle to the
     * view and, in list mode, to the visible items.
     */
    public void btnRotate_NoneClick(View v) {
        AppSettings.setRotateAngle(0);
        AppSettings.save(this);
        refreshRotateButtons();

        getViewImage().setViewRotateAngle(AppSettings.getRotateAngle());
        if(useListMode == true && imagePager != null){
            imagePager.updateVisible();
        }
    }

    /**
     * 180 toggles back to 0, and any other angle becomes 180.
     */
    public void btnRotate_InverseClick(View v) {
        int angle = AppSettings.getRotateAngle();
        if(angle == 180){
            angle = 0;
        }else{
            angle = 180;
        }

        AppSettings.setRotateAngle(angle);
        AppSettings.save(this);
        refreshRotateButtons();

        getViewImage().setViewRotateAngle(AppSettings.getRotateAngle());
        if(useListMode == true && imagePager != null){
            imagePager.updateVisible();
        }
    }

    /**
     * Adds -90 to the stored angle without wrapping, so two presses from 0 store -180.
     */
    public void btnRotate_LeftClick(View v) {
        int anglegap = - 90;
        int beforeangle = AppSettings.getRotateAngle();
        AppSettings.setRotateAngle(beforeangle + anglegap);
        AppSettings.save(this);
        refreshRotateButtons();

        getViewImage().setViewRotateAngle(AppSettings.getRotateAngle());
        if(useListMode == true && imagePager != null){
            imagePager.updateVisible();
        }
    }

    /**
     * Adds 90 without wrapping, so four presses from 0 store 360.
     */
    public void btnRotate_RightClick(View v) {
        int anglegap = 90;
        int beforeangle = AppSettings.getRotateAngle();
        AppSettings.setRotateAngle(beforeangle + anglegap);
        AppSettings.save(this);
        refreshRotateButtons();

        getViewImage().setViewRotateAngle(AppSettings.getRotateAngle());
        if(useListMode == true && imagePager != null){
            imagePager.updateVisible();
        }
    }

    private void highlightRotateButton(int buttonId){
    }

    /**
     * The popup offers screen rotation choices; the chosen item's id is stored as the setting and
     * applied for the current view type.
     */
    public void onScreenRotateClick(View v) {
        try{
            if(getViewImage() == null){return;}
            FileUtils.showPopupMenu(v, AppSettings.getRotateMenu(activity), this::onRotateMenuItem);
        }catch (Exception ignore) {}
    }

    private boolean onRotateMenuItem(MenuItem item) {
        try{
            AppSettings.setScreenRotation(item.getItemId());
            AppSettings.save(activity);
            AppSettings.applyScreenRotation(activity, getViewImage().getViewType());
        }catch (Exception ignore) {}
        return true;
    }

    /**
     * The media session mode is reset only when the setting does not ask to keep it, so background
     * media control can outlive the pause.
     */
    private void unregisterScreenReceiver() {
        try {
            ReceiverHub.unregister(this, ViewType.IMAGE);
            if(AppSettings.keepMediaSession() == false){
                MediaSessionHelper.resetMode(viewType);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Toggles custom brightness, saves, and applies the brightness at once.
     */
    private void toggleBrightness(CheckedTextView checkMenuItem, View v) {
        checkMenuItem.setChecked(!checkMenuItem.isChecked());
        AppSettings.setBrightnessCustom(v.getContext(), checkMenuItem.isChecked());
        AppSettings.save(this);

        AppSettings.applyBrightness(v.getContext());
    }

    private void pauseMenus() {
    }

    /**
     * Stops the clock and slide show timers, releases the wake lock, stops animation in the single
     * view, closes every dialog and overlay and unregisters the receivers. Cloud sync is stopped
     * here when it is on. super.onPause runs last, even after an exception.
     */
    @Override
    public void onPause() {
        try {
            stopTimerNow();
            AppSettings.setActive(false);

            saveState();

            try{
                if(useListMode == false && getViewImage() != null){
                    getViewImage().stopAnimation();
                }

                stopAutoScroll();
            }catch (Exception ignore){}

            if(AppSettings.isCloudSync()){
                AppSettings.stopSync(this);
            }

            BaseDialog.dismissAll();

            hideOverlays();
            onViewOptionCloseClick(null);
            BaseDialog.dismissAll();
            AppSettings.pauseScreen(this);

            try{
                bannerHelper.pauseAds(this);
            } catch(Exception ignore){}
            unregisterScreenReceiver();
            pauseMenus();
        } catch (Exception ignore) {
        }
        super.onPause();
    }

    /**
     * Cancels the timer started by startClockTimer.
     */
    private void stopTimerNow() {
        try{
            if(loadTimer != null){
                loadTimer.cancel();
                loadTimer = null;
            }
        }catch (Exception ignore){}
    }

    /**
     * Releasing the wake lock and clearing keep-screen-on lets the screen sleep while the viewer
     * is in the background.
     */
    private void saveState() {
        FileUtils.releaseWakeLock(wakeLock);
        FileUtils.setKeepScreenOn(activity, rootLayout, false);
    }

    /**
     * Saves the file name and split page under the keys onCreate reads back after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            if (getViewImage() != null) {
                outState.putString("last_file", getCurrentFileName());
                outState.putInt("last_split_page", getViewImage().getSplitPage());
                getViewImage().saveView();
            }
        } catch (Exception ignore) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Re-applies settings, theme, ads, window state and receivers, and restarts the clock timer
     * and animation. resumed is set on the view before anything else runs.
     */
    @Override
    public void onResume() {
        super.onResume();

        StoragePaths.initialized = false;
        try{
            resumeInit();
        }catch (Exception ignore){}
        AppSettings.setActive(true);
        if(getViewImage() != null){getViewImage().resumed = true; }

        try{
            StorageHelper.getManager().onResumeActivity(this);
        }catch (Exception ignore) {}

        try{
            AppSettings.applyWindowTheme(this);
            reloadConfigNow();
            try {
                bannerHelper.resumeAds(this);
            } catch (Exception ignore){}

            setupWindow();
            updateMarginLabels();
            resumeView();
            registerReceivers();
            AppSettings.applyBrightness(this);
            AppSettings.resumeScreen(this);
            AppSettings.applyScreenState(this, wakeLock, rootLayout, FileType.IMAGE, true);
            startClockTimer();
            if(getViewImage() != null){ getViewImage().startAnimation();}
        }catch(Exception ignore){}
    }

    private void reloadConfigNow() {
    }

    /**
     * The handler is re-registered through initHandler, so AppSettings again posts to this screen.
     */
    private void resumeView() {
        try{
            if(getViewImage() != null) {
                getViewImage().multiTouch = false;
            }
            initHandler();
        }catch (Exception ignore){}

    }

    /**
     * Any running timer is cancelled first, so only one runs; the task fires at once and then
     * every 10000 ms until onPause cancels it.
     */
    private void startClockTimer() {
        try{
            stopTimerNow();
            loadTimer = new Timer();
            TimerTask clocktask = new TimerTask() {
                @Override
                public void run() {
                }};

            loadTimer.schedule(clocktask, 0, 10000);
        }catch (Exception ignore){}
    }

    /**
     * Reloads settings when the activity returns from the stopped state; resumeInit only reloads
     * once the first load has run.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        try{
            resumeInit();
        }catch (Exception ignore){}
    }

    /**
     * A new file from a relaunch is opened through 2021 after the view backs up its current name.
     * Any pending 2504 close is removed so it cannot end the viewer first. A name that does not
     * parse is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            setIntent(intent);
            AppSettings.removeMessage(2504);
            String filename = StorageHelper.getIntentFile(this);
            if (filename != null && !filename.isEmpty() && CatalogEntry.parse(filename) != null) {
                getViewImage().backupFileName();
                AppSettings.pendingFile = filename;
                sendDelayedMessage(2021, 0);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Handles request 30003 only, and only when the first result is granted (PERMISSION_GRANTED is
     * 0). The storage then switches to the default cloud: GDRIVE initializes and switches twice,
     * while both OneDrive kinds need API support and clear their cached file state after
     * switching.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            if (requestCode == 30003) {
                if(grantResults.length <= 0) {return;}
                if(grantResults[0] != 0) {return;}

                if(FileTransferManager.defaultStorage == ServerInfo.Protocol.GDRIVE){
                    StorageHelper.init(this);
                    StorageHelper.getManager().initFs(this);
                    StorageHelper.getManager().currentFsInstance().isRemoteAllowed(this);

                    final ServerInfo serverinfo = new ServerInfo();
                    serverinfo.setProtocol(ServerInfo.Protocol.GDRIVE);
                    StorageHelper.getManager().switchToEntry(this, serverinfo);

                    try{
                        StorageHelper.getManager().initFs(this);
                        StorageHelper.getManager().currentFsInstance().isRemoteAllowed(this);
                    } catch (Exception ignore) {}
                    StorageHelper.getManager().switchToEntry(this, serverinfo);
                }else if(FileTransferManager.defaultStorage == ServerInfo.Protocol.ONEDRIVE){
                    if(OneDriveProvider.isApiLevelSupported() == false){
                        FileUtils.showToastResource(this, R.string.msg_not_os_support);
                        return;
                    }

                    StorageHelper.init(this);

                    final ServerInfo serverinfo = new ServerInfo();
                    serverinfo.setProtocol(ServerInfo.Protocol.ONEDRIVE);
                    StorageHelper.getManager().switchToEntry(this, serverinfo);
                    StorageHelper.getManager().currentFsInstance().isRemoteAllowed(this);
                    StorageHelper.getManager().currentFsInstance().flagged = true;
                    StorageHelper.getManager().getOnedriveFs().clearAll();
                }else if(FileTransferManager.defaultStorage == ServerInfo.Protocol.ONEDRIVE_BIZ){
                    if(OneDriveProvider.isApiLevelSupported() == false){
                        FileUtils.showToastResource(this, R.string.msg_not_os_support);
                        return;
                    }

                    final ServerInfo serverinfo = new ServerInfo();
                    serverinfo.setProtocol(ServerInfo.Protocol.ONEDRIVE_BIZ);
                    StorageHelper.getManager().switchToEntry(this, serverinfo);
                    StorageHelper.getManager().currentFsInstance().isRemoteAllowed(this);
                    StorageHelper.getManager().currentFsInstance().flagged = true;
                    StorageHelper.getManager().getOnedriveFs().clearAll();
                }
            }
        }catch (Exception ignore) {}
    }


    /**
     * Acts only when the orientation actually changes. Split modes that depend on screen shape
     * reopen the file through 2022. WEB_TOON refits its pages in place: the pager updates its
     * items, or the single view fits its pages.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try{
            super.onConfigurationChanged(newConfig);

            if(isFinishing()){return;}

            if(getViewImage() == null){return;}

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AppSettings.getBottomNavigation(this);
            }
            if(orientation != newConfig.orientation){
                orientation = newConfig.orientation;

                AppSettings.applyScreenState(this, wakeLock, rootLayout, FileType.IMAGE, true);
                getViewImage().updateAutoTwoPage(newConfig.screenWidthDp, newConfig.screenHeightDp);

                // On the first change after onCreate, pendingFile still holds the file onCreate
                // queued, so it is kept; later changes take the current file. An empty pendingFile
                // posts nothing.
                if(getViewImage().getSplitMode() == ViewMode.AUTO_TWO_PAGE){
                    if(firstLaunch == false){
                        AppSettings.pendingFile = getCurrentFileName();
                    }else{
                        firstLaunch = false;
                    }

                    if(AppSettings.pendingFile.isEmpty() == false){
                        AppSettings.postMessage(2022, 0);
                    }
                }else if(getViewImage().getSplitMode() == ViewMode.WEB_TOON){
                    if(useListMode == true && imagePager != null){
                        imagePager.updateItems(true);
                    }else{
                        getViewImage().fitPages();
                        getViewImage().fitPages();
                    }
                }else{
                    // AUTO with more than one page split, and every other mode, take the same
                    // reopen path as AUTO_TWO_PAGE.
                    if(getViewImage().getSplitMode() == ViewMode.AUTO && AppSettings.getPageSplitCount() > 1){
                        if(firstLaunch == false){
                            AppSettings.pendingFile = getCurrentFileName();
                        }else{
                            firstLaunch = false;
                        }
                        if(AppSettings.pendingFile.isEmpty() == false){
                            AppSettings.postMessage(2022, 0);
                        }
                    }else{
                        if(firstLaunch == false){
                            AppSettings.pendingFile = getCurrentFileName();
                        }else{
                            firstLaunch = false;
                        }
                        if(AppSettings.pendingFile.isEmpty() == false){
                            AppSettings.postMessage(2022, 0);
                        }
                    }
                }
            }
        }catch (Exception ignore) {}
    }

    /**
     * The storage manager sees each result first; only results it does not consume reach the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            if(StorageHelper.getManager().onActivityResult(this, requestCode, resultCode, data)){return;}
            super.onActivityResult(requestCode, resultCode, data);
        }catch (Exception ignore) {}
    }

    /**
     * Regaining focus re-applies the cached background color, which other screens may have
     * changed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        try{
            super.onWindowFocusChanged(hasFocus);
            if(isFinishing()){return;}
            AppSettings.applyScreenState(this, wakeLock, rootLayout, FileType.IMAGE, true);
            AppSettings.updateScreenSize(this);
            try{
                if(getViewImage() != null) { getViewImage().getTextInfo(); }
            } catch(Exception er){}

            if(hasFocus){
                AppSettings.setWindowBackColor(this, backColorInt);
            }
        }catch (Exception ignore) {}
    }

    /**
     * Gesture callbacks for the recycler list, fed by the item touch listener in initRecycler.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if(touchListener != null){
                // A long press uses the same action lookup as taps, with LONG_PRESS as the gesture
                // type.
                ViewAction viewEvent = getTouchAction(TapGesture.LONG_PRESS, e);
                touchListener.onTouchDown(e, viewEvent);
            }else{
                super.onLongPress(e);
            }
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if(handleTap(e)){
                return true;
            }

            return super.onSingleTapUp(e);
        }

        /**
         * Zoom happens only in the central area: taps in the top or bottom two fifths or the left
         * or right two fifths are consumed without zooming. For a 1000 by 2000 list, only x from
         * 400 to 600 and y from 800 to 1200 zoom.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if(event.getPointerCount() > 1) {return true;}
            if (isTopTap(event)) { return true; }
            if (isBottomTap(event)) { return true; }
            if (isLeftTap(event)) { return true; }
            if (isRightTap(event)) { return true; }

            // Repeated double taps cycle 1 to 2 to 4 to 2.05 and back to 1. The 2.05 marks the
            // step down from 4, and the check within 0.01 of it sends the next tap to 1 instead of
            // back to 4.
            float targetScale = 2.0f;
            if(zoomScale >= 4.0f){
                targetScale = 2 + 0.05f;
            } else if(Math.abs(zoomScale - (2+0.05f)) < 0.01f){
                targetScale = 1.0f;
            } else if(zoomScale >= 2.0f){
                targetScale = 4.0f;
            }

            final ScaleAnimator scaleAnimator = new ScaleAnimator(recyclerView, zoomScale, targetScale);
            postOnDecor(scaleAnimator);

            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }

    /**
     * Turns a single tap on the list into a page move according to the page animation setting. In
     * direct two-page mode the direction pairs are swapped. Taps that moved at least the swipe
     * threshold, or that land in the middle band, return false. Other animations and any exception
     * reach the final return true, which marks the tap consumed.
     */
    private boolean handleTap(MotionEvent e) {
        try{
            if(e.getPointerCount() != 1){return false;}

            PageAnimation anim = PageAnimation.fromCode(AppSettings.getPageAnimation());
            if(isDirectTwoPage()){
                if(anim == PageAnimation.TOP_BOTTOM){
                    anim = PageAnimation.TOP_BOTTOM_REVERSE;
                }else if(anim == PageAnimation.TOP_BOTTOM_REVERSE){
                    anim = PageAnimation.TOP_BOTTOM;
                }else if(anim == PageAnimation.LEFT_RIGHT){
                    anim = PageAnimation.LEFT_RIGHT_REVERSE;
                }else if(anim == PageAnimation.LEFT_RIGHT_REVERSE){
                    anim = PageAnimation.LEFT_RIGHT;
                }
            }

            // 긴 거리를 움직인 탭은 페이지를 넘기지 않는다
            if(anim == PageAnimation.TOP_BOTTOM){
                if(touchTracker.getDistance() >= SwipeDetector.horzMaxDeviation) {return false;}
                if (isTopTap(e)){
                    movePage(false);
                } else if (isBottomTap(e)){
                    movePage(true);
                } else{
                    return false;
                }
            } else if(anim == PageAnimation.TOP_BOTTOM_REVERSE){
                if(touchTracker.getDistance() >= SwipeDetector.horzMaxDeviation) {return false;}
                if (isTopTap(e)){
                    movePage(true);
                } else if (isBottomTap(e)){
                    movePage(false);
                } else{
                    return false;
                }
            } else if(anim == PageAnimation.LEFT_RIGHT){
                if(touchTracker.getDistance() >= SwipeDetector.horzMaxDeviation) {return false;}
                if (isLeftTap(e)){
                    movePage(false);
                } else if (isRightTap(e)){
                    movePage(true);
                } else{
                    return false;
                }
            } else if(anim == PageAnimation.LEFT_RIGHT_REVERSE){
                if(touchTracker.getDistance() >= SwipeDetector.horzMaxDeviation) {return false;}
                if (isLeftTap(e)){
                    movePage(true);
                } else if (isRightTap(e)){
                    movePage(false);
                } else{
                    return false;
                }
            } else if(anim == PageAnimation.NEXT_PAGE){
                movePage(true);
            } else if(anim != PageAnimation.DRAG_VERT && anim != PageAnimation.DRAG_HORZ && anim == PageAnimation.USER_TOUCH){
                ViewAction viewEvent = getTouchAction(TapGesture.SINGLE_TAP, e);
                if(isDirectTwoPage()){
                    if(viewEvent == ViewAction.PAGE_PREV){
                        viewEvent = ViewAction.PAGE_NEXT;
                    }else if(viewEvent == ViewAction.PAGE_NEXT){
                        viewEvent = ViewAction.PAGE_PREV;
                    }
                }

                if(touchListener != null){
                    return touchListener.onPageTouch(viewEvent);
                }

                return false;
            }
        }catch (Exception ignore) {}

        return true;
    }

    private ViewAction getTouchAction(TapGesture flickType, MotionEvent event){
        if(getViewImage() == null){return ViewAction.NONE;}
        return resolveTouchAction(getViewImage().getViewType(), flickType, event);
    }

    /**
     * The touch action is resolved against the recycler's size, so regions scale with the list
     * view. With no recycler it is NONE.
     */
    protected ViewAction resolveTouchAction(FileType flickType, TapGesture tapType, MotionEvent me) {
        if(recyclerView == null){return ViewAction.NONE;}
        return AppSettings.getTouchAction(flickType, tapType, recyclerView.getWidth(), recyclerView.getHeight(), me);
    }

    /**
     * Taps swap direction only when both direct touch and view-direct are on.
     */
    private boolean isDirectTwoPage(){
        return AppSettings.isDirectTouch() && AppSettings.isViewDirect();
    }

    /**
     * Top means above two fifths of the list height; for a height of 1000, y below 400.
     */
    protected boolean isTopTap(MotionEvent dd) {
        if(recyclerView == null){ return false; }
        return dd.getY() < recyclerView.getHeight() * 2.0f / 5;
    }

    /**
     * Bottom means below three fifths of the height; for a height of 1000, y above 600.
     */
    protected boolean isBottomTap(MotionEvent dd) {
        if(recyclerView == null){ return false; }
        return dd.getY() > recyclerView.getHeight() * 3.0f / 5;
    }

    /**
     * Left means x below two fifths of the list width.
     */
    protected boolean isLeftTap(MotionEvent dd) {
        if(recyclerView == null){ return false; }
        return dd.getX() < recyclerView.getWidth() * 2.0f / 5;
    }

    /**
     * Right means x above three fifths of the list width.
     */
    protected boolean isRightTap(MotionEvent dd) {
        if(recyclerView == null){ return false; }
        return dd.getX() > recyclerView.getWidth() * 3.0f / 5;
    }

    /**
     * Runs keyboard shortcuts on key release from onKeyUp. It does nothing while a dialog or the
     * option panel is shown. Alt, Shift and Ctrl each have their own table, checked in that order,
     * and other modifier states return false. Plain keys turn pages, and TAB cycles the split
     * mode.
     */
    private boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (BaseDialog.hasDialogs() || isOptionLayerShown() || keyCode == 0) {
            return false;
        }
        try {
            int metaState = event.getMetaState();
            if (metaState != 0) {
                if ((metaState & (KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON)) != 0) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_B:
                            onBookmark_ListClick(null);
                            return true;
                        case KeyEvent.KEYCODE_E:
                            onFolderListClick(null);
                            return true;
                        case KeyEvent.KEYCODE_T:
                            onFileListClick(null);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            btnRotate_NoneClick(null);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            btnRotate_InverseClick(null);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            btnRotate_LeftClick(null);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            btnRotate_RightClick(null);
                            return true;
                        default:
                            return false;
                    }
                }
                if ((metaState & (KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON)) != 0) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_B:
                            onBookmark_ListClick(null);
                            return true;
                        case KeyEvent.KEYCODE_T:
                            onFileListClick(null);
                            return true;
                        case KeyEvent.KEYCODE_V:
                            setViewDirect(!AppSettings.isViewDirect());
                            return true;
                        case KeyEvent.KEYCODE_E:
                        case KeyEvent.KEYCODE_F:
                            onFolderListClick(null);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            // Shift or Ctrl with Up jumps to the first page, and Down jumps to the
                            // last, clamped at 0 when there are no pages.
                            setPageIndex(0);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN: {
                            int last = getPageCount() - 1;
                            setPageIndex(last < 0 ? 0 : last);
                            return true;
                        }
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            btnOptMarginWidthDecClick(null);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            btnOptMarginWidthIncClick(null);
                            return true;
                        default:
                            return false;
                    }
                }
                if ((metaState & (KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON)) != 0) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_PAGE_UP:
                            setPageIndex(0);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_PAGE_DOWN: {
                            int last = getPageCount() - 1;
                            setPageIndex(last < 0 ? 0 : last);
                            return true;
                        }
                        default:
                            return false;
                    }
                }
                return false;
            }

            // TAB is the only case that breaks out of the switch; it reaches the split-mode
            // cycling below.
            switch (keyCode) {
                case KeyEvent.KEYCODE_TAB:
                    break;
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                    movePage(true);
                    return true;
                case KeyEvent.KEYCODE_SETTINGS:
                    if (AppSettings.isScreenLocked()) {
                        return false;
                    }
                    if (!AppSettings.useViewMenu() && !isAutoScrolling()) {
                        openOptionView();
                    } else {
                        showMenuBars();
                    }
                    return true;
                case KeyEvent.KEYCODE_PAGE_UP:
                    movePage(false);
                    return true;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    movePage(true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    movePage(false);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    movePage(true);
                    return true;
                default:
                    return false;
            }
        } catch (Exception ignore) {
            return false;
        }

        // TAB: 분할 모드를 차례로 바꾼다
        try {
            // Moves to the next split mode and wraps to 0 at the end of the list. For example,
            // with 4 modes, code 3 becomes 4, which is not below 4, so it wraps to 0.
            int value = AppSettings.getImageSplitMode().getCode() + 1;
            changeSplitMode(value < FileUtils.getStringArray2(this, R.array.arrImageSplit).size() ? value : 0);
        } catch (Exception ignore) {
        }
        return true;
    }

    /**
     * Handles only the volume keys, throttled by keyThrottle. The media session gets them first,
     * then the actions stored for volume up and down. A NONE action, and every other key, falls to
     * the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            AppSettings.updateWakeState(activity, wakeLock, rootLayout, true);
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if(keyThrottle.active && !keyThrottle.isExpired()){ return true; }
                keyThrottle.active = true;
                keyThrottle.start();

                if(MediaSessionHelper.onKeyEvent(keyCode, event)){
                    return true;
                }

                if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
                    final ReadAction action = AppSettings.getImageVolKeyUp();
                    if(action != ReadAction.NONE){
                        handleAction(action);
                        return true;
                    }
                }else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
                    final ReadAction action = AppSettings.getImageVolKeyDown();
                    if(action != ReadAction.NONE){
                        handleAction(action);
                        return true;
                    }
                }
            }
        } catch (Exception ignore) {}

        return super.onKeyDown(keyCode, event);
    }

    /**
     * True while the option panel is visible; handleKeyEvent then leaves keys to the panel.
     */
    private boolean isOptionLayerShown() {
        final LinearLayout optionView = findViewById(R.id.layerImageViewOption);
        return FileUtils.isViewVisible(optionView);
    }

    private Timer loadTimer = null;

    /**
     * Resets the volume-key throttle on every release, then handles back and the keyboard
     * shortcuts.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        try{
            keyThrottle.reset();
            if(keyCode == KeyEvent.KEYCODE_BACK){
                FindCloseAction closeaction = AppSettings.getBackAction();
                // PAGE_LAST first jumps to the last page and lets back close only from there.
                // PAGE_LAST_FIRST jumps only from page 1 of a multi-page file. For example, page 1
                // of 10 jumps to index 9, while page 3 of 10, or page 1 of 1, closes instead.
                if(closeaction == FindCloseAction.PAGE_LAST){
                    if(getCurrentPage() +1 >= getPageCount()){
                        closeaction = FindCloseAction.CLOSE;
                    }
                }else if(closeaction == FindCloseAction.PAGE_LAST_FIRST){
                    int currentpage = getCurrentPage() +1;
                    int maxpage = getPageCount();
                    if(currentpage > 1 || currentpage >= maxpage){
                        closeaction = FindCloseAction.CLOSE;
                    }
                }

                // A closing back press first closes one overlay level or stops a slide show, and
                // only when nothing was open does it run the back-key mode.
                if(closeaction != FindCloseAction.PAGE_LAST && closeaction != FindCloseAction.PAGE_LAST_FIRST){
                    if(closeOverlays(true)){
                        return true;
                    }
                    handleBackPress();
                } else {
                    setPageIndex(getPageCount() -1);
                }
                return true;
            }

            if(handleKeyEvent(keyCode, event)){
                return true;
            }
        } catch (Exception ignore) {}

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Mode 0 closes at once and mode 1 asks first. Mode 2 needs two presses within 300 ms: presses
     * at 1000 and 1250 give 250, which closes, while any slower press only restarts the wait.
     * Other modes do nothing.
     */
    private void handleBackPress() {
        int mode = AppSettings.getBackKeyMode();
        long pressTime = System.currentTimeMillis();
        switch (mode) {
            case 0:
                finishViewer();
                break;
            case 1:
                showExitDialog(LaunchAction.VIEW_EXIT);
                break;
            case 2:
                if (pressTime - lastBackPressTime < 300) {
                    lastBackPressTime = 0;
                    finishViewer();
                } else {
                    lastBackPressTime = pressTime;
                }
                break;
        }
    }

    /**
     * Toggles the slide show; starting it also opens the quick menu so it can be stopped from
     * there.
     */
    public void btnImageView_Side_AutoScrollClick(View v){
        if(getViewImage() == null){return;}
        if(isAutoScrolling()){
            stopAutoScroll(); // 자동슬라이드 제거
        } else{
            showMenuBars();
            startAutoScroll(); // 자동슬라이드 시작
        }
    }

    /**
     * Opens the slide show settings; needs the quick menu to exist.
     */
    public void btnImageView_Side_AutoScroll_OptionClick(View v){
        if(quickMenu == null){return;}
        try{
            AutoScrollDialog dialog = new AutoScrollDialog(this, R.string.option_auto_slide, false, new AutoScrollDialog.AutoScrollListener(){
                @Override
                public boolean onValueAdjusted(AutoScrollDialog optionDialog, TextView targetView, int incdec) {
                    if(targetView != null) {
                        // The view stores the adjusted time and may change it, and the value read
                        // back from the view is what gets saved. The label shows whole seconds, so
                        // 5000 shows as 5. A running slide show is restarted so the new interval
                        // takes effect.
                        int newTime = AppSettings.getImageAutoTime() + incdec;
                        getViewImage().setAutoScrollTime(newTime);
                        AppSettings.setAutoScrollTime(getViewImage().getAutoScrollTime());
                        AppSettings.save(activity);
                        FileUtils.setTextIfChanged(targetView, AppSettings.getImageAutoTime()/1000 + " " +FileUtils.getStringRes(activity, R.string.time_sec));

                        try{
                            if(isAutoScrolling()) {
                                startAutoScroll();
                            }
                        } catch(Exception er){
                        }
                    }

                    return false;
                }

                @Override
                public boolean onTypeSelected(AutoScrollDialog optionDialog, TextView targetView, int index) {
                    // A negative index keeps the view's current type, but the type is still saved
                    // and shown.
                    if (index >= 0) {
                        try{
                            getViewImage().setAutoScrollType(MoveUnit.fromCode(index));
                        }catch (Exception ignore) {}
                    }
                    AppSettings.setAutoScrollType(getViewImage().getAutoScrollType());
                    AppSettings.save(activity);
                    FileUtils.setTextFromArray(activity, targetView, R.array.arrAutoScrollType, AppSettings.getImageAutoType().getCode());

                    return false;
                }

                @Override
                public void onClosed(AutoScrollDialog dlg) {
                }
            });

            dialog.show();
        }catch (Exception ignore) {}
    }

    /**
     * Registered in onCreate as the display listener. It resets the stored position and re-applies
     * screen rotation when the orientation check asks for it.
     */
    private void onDisplayChanged(int nWidth, int nHeight, int type) {
        try{
            if(getViewImage() != null){
                AppSettings.resetPosition();
                if(AppSettings.checkOrientation(this, true)) {
                    AppSettings.applyScreenRotation(this, getViewImage().getViewType());
                }
            }
        }catch (Exception ignore) {}
    }

    /**
     * Central dispatch for touch and zone actions. Page and file moves run at once, while menu,
     * rotate, delete, exit and slide-show actions are posted as messages. Returns false when the
     * active display is missing or the action is NONE, and true for any other action, including
     * ones with no effect here.
     */
    public boolean handleViewAction(ViewAction viewEvent) {
        try {
            if (!useListMode && getViewImage() == null) {
                return false;
            }
            if (useListMode && imagePager == null) {
                return false;
            }
            if (viewEvent == ViewAction.NONE) {
                return false;
            }
            if (viewEvent == ViewAction.PAGE_PREV) {
                movePage(false);
                return true;
            }
            if (viewEvent == ViewAction.PAGE_NEXT) {
                movePage(true);
                return true;
            }
            if (viewEvent == ViewAction.VIEW_OPTION) {
                sendMessage(2409);
                return true;
            }
            if (viewEvent == ViewAction.OPTION) {
                sendMessage(MSG_OPTION_VIEW);
                return true;
            }
            if (viewEvent == ViewAction.ROTATE_LEFT) {
                sendMessage(MSG_ROTATE_LEFT);
                return true;
            }
            if (viewEvent == ViewAction.ROTATE_RIGHT) {
                sendMessage(MSG_ROTATE_RIGHT);
                return true;
            }
            if (viewEvent == ViewAction.FILE_DELETE) {
                sendMessage(MSG_FILE_DELETE);
                return true;
            }
            if (viewEvent == ViewAction.APP_EXIT) {
                sendMessage(MSG_APP_EXIT);
                return true;
            }
            if (viewEvent == ViewAction.FILE_PREV) {
                moveFile(false);
                return true;
            }
            if (viewEvent == ViewAction.FILE_NEXT) {
                moveFile(true);
                return true;
            }
            if (viewEvent == ViewAction.AUTO_SCROLL) {
                sendMessage(2410);
                return true;
            }
            // SHUFFLE_ON_OFF is the only action that skips this block and reaches the shuffle
            // toggle below.
            if (viewEvent != ViewAction.SHUFFLE_ON_OFF) {
                if (viewEvent == ViewAction.TOC_LIST) {
                    onFileListClick(getViewImage());
                    return true;
                }
                if (viewEvent == ViewAction.FOLDER_LIST) {
                    onFolderListClick(getViewImage());
                    return true;
                }
                if (viewEvent == ViewAction.BOOKMARK) {
                    onBookmark_ListClick(getViewImage());
                    return true;
                }
                if (viewEvent == ViewAction.HISTORY) {
                    onHistory_ListClick(getViewImage());
                    return true;
                }
                // VIEW_CLOSE closes the viewer; every other unmatched action still returns true.
                if (viewEvent == ViewAction.VIEW_CLOSE) {
                    finishViewer();
                }
                return true;
            }
        } catch (Exception ignore) {
            return false;
        }

        // The view's shuffle is set to the opposite of the stored flag, and the message then
        // reports the stored flag as it reads afterwards.
        try {
            getViewImage().setShuffle(!AppSettings.isShuffle());
            if (AppSettings.isShuffle()) {
                FileUtils.showToastResource(activity, R.string.msg_shuffle_on);
            } else {
                FileUtils.showToastResource(activity, R.string.msg_shuffle_off);
            }
        } catch (Exception ignore) {}
        return true;
    }

    /**
     * Releases the wake lock, the media session, the shuffled list cache, storage connections, the
     * launcher, the pen remote and the view, then the banner in its own try, so a failure above
     * does not skip it. super.onDestroy always runs.
     */
    @Override
    public void onDestroy() {
        try {
            saveState();

            ListHelper.setFlag(true);
            AppSettings.clearOpenState();
            MediaSessionHelper.resetMode(viewType);

            ShuffledListCache.clear();
            StorageHelper.getManager().disconnectAll();
            if(resultLauncher != null){ resultLauncher.close();}
            releaseRemoteConnection();
            if(getViewImage() != null) {
                getViewImage().close();
            }
        } catch (Exception ignore) {
        }

        try {
            bannerHelper.close();
        } catch (Exception ignore) {
        }

        super.onDestroy();
    }

}
