/*
 * Main screen of a file browser: a tab bar and a horizontal pager over five list pages (folder,
 * storage, favourite files, favourites, search), a side list of local and network storage devices,
 * and the back-key, permission and lock checks that come before any file opens. Almost all work
 * goes through one main-looper Handler: other parts post integer codes, handleMessage acts on its
 * own codes, lets the page adapter claim others and passes the rest to handleAppCode, which acts
 * only on codes of 5000 and up. Startup runs onCreate, initAll and startupCheck, then the
 * fingerprint or password check, and message 2300 then builds the tabs and opens an intent file or
 * the last-used file. Shared state lives mostly in AppSettings statics such as selectedTab,
 * currentFolder, openFileName, pendingFile and appCreated, which the tab, navigation and open
 * methods read and write in turn. Storage devices are added, edited, reordered and removed through
 * dialogs and popup menus and are saved through AppSettings.
 */
package com.alvario.easyview;

import app.browse.AppInfo;
import app.browse.DeviceListAdapter;
import app.browse.DeviceListAdapter2;

import app.queue.ScreenUtil;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.dialog.AddDeviceDialog;
import com.alvario.easyview.dialog.AppPickDialog;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.ExitConfirmDialog;
import com.alvario.easyview.image.R;
import com.alvario.easyview.other.ListHelper;
import com.alvario.easyview.recyclerview.TreeSelectionController;
import com.google.android.material.tabs.TabLayout;

import activity.BaseActivity;

import app.filebrowser.FileListPanel;
import app.filebrowser.FavoritesPage;
import app.filebrowser.FavoriteFilesPage;
import app.filebrowser.FolderPage;
import app.filebrowser.SearchPage;
import app.filebrowser.StoragePage;
import app.filebrowser.PageAdapter;

import app.util.FileSearch;
import app.util.CatalogEntry;
import app.util.FileType;
import app.util.PermissionHelper;
import app.util.FileUtils;
import app.util.TextBuffer;
import app.util.ServerInfo;
import app.util.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.settings.AppSettings;
import app.settings.Analytics;
import app.settings.BannerAdManager;
import app.settings.DisplayType;
import app.settings.RecentItems;
import app.settings.FingerprintAuth;
import app.settings.FileOperation;
import app.settings.LaunchAction;
import app.settings.OpenAction;
import app.settings.PassLockDialog;
import app.settings.ReceiverHub;
import app.settings.StorageHelper;
import app.settings.StoragePaths;
import app.settings.TabRefresher;
import app.settings.ThemeHelper;
import app.settings.ViewType;

import app.onedrive.FileCache;
import app.onedrive.DropboxFileSystem;
import app.onedrive.FtpStorage;
import app.onedrive.GDriveCache;
import app.onedrive.OneDriveBizProvider;
import app.onedrive.OneDriveProvider;
import app.onedrive.SftpStorage;
import app.onedrive.SmbFileSystem;
import app.onedrive.WebDavTransfer;

public class actMain extends BaseActivity {

    /**
     * Self reference for the anonymous listeners, timer tasks and lambdas below, where a bare this
     * would mean the inner object rather than the activity.
     */
    private final actMain activity = this;

    /**
     * The five pages in tab order, filled in initTabs: index 0 is the folder page, 1 storage, 2
     * favourite files, 3 favourites and 4 search. The message codes 2041 to 2045, selectTab0 to
     * selectTab4 and the tab checks in handleMessage all rely on this order, so adding or moving a
     * page shifts every one of them.
     */
    private final ArrayList<FileListPanel> panels = new ArrayList<FileListPanel>();

    /**
     * Built with the activity but only initialized, given its container and told to load in
     * initBannerDelayed, which runs 100 ms after onCreate. Pause and resume forward to it, and
     * onDestroy closes it.
     */
    private final BannerAdManager bannerManager = new BannerAdManager(this);

    /**
     * Obtained once in onCreate and passed to AppSettings whenever screen or wake state is
     * applied; updateScreenLock releases it on pause and destroy.
     */
    private PowerManager.WakeLock wakeLock = null;

    private CoordinatorLayout mainLayout = null;

    private TabLayout tabLayout = null;

    private ViewPager2 viewPager = null;

    private PageAdapter pageAdapter = null;

    /**
     * Stays null when the layout has no lvDevice view, so every user checks it or runs inside a
     * try block.
     */
    private DeviceListAdapter deviceAdapter;

    /**
     * Position of the device last clicked or long-pressed, or -1 before any; refreshDevices resets
     * it to 0. The add and edit dialogs skip this index in their duplicate check, and the move
     * arrows swap adapter rows around it.
     */
    private int deviceIndex = -1;

    private PermissionHelper permissionHelper = null;

    private Handler handler = null;

    /**
     * Set when a file arrives through the launch intent or onNewIntent; openPath passes it on to
     * the storage manager as the open call's last argument.
     */
    private boolean fromIntent = false;

    /**
     * False until the first checkStorage call; after that further calls only recheck storage.
     * onRestart clears it so the next call makes a full check again.
     */
    private boolean storageChecking = false;

    /**
     * Time of the last toolbar reload; reloads within 500 ms of it are dropped.
     */
    private long lastReloadTime = 0;

    /**
     * Key code of the last key-down, or -1 after a pause or an unmatched key-up; a different key
     * restarts the repeat count.
     */
    private int lastKeyCode = -1;

    /**
     * Number of key-downs of the same key, each within 100 ms of the one before; handleKey uses it
     * to tell a double back press from a single one.
     */
    private int keyRepeatCount = 0;

    /**
     * Time of the last key-down in milliseconds, or 0 when tracking was reset.
     */
    private long lastKeyTime = 0;

    /**
     * Set on key-down and cleared on key-up, so a key-up whose key-down went elsewhere is passed
     * on untouched.
     */
    private boolean keyDownSeen = false;

    /**
     * Time of the last storage-root scan; refreshStorageDevices skips work within 10 000 ms of it,
     * and refreshUi sets it to 0 to force a rescan.
     */
    private long lastStorageScan = 0;

    /**
     * The bundle given to onCreate, kept so initTabs and handleStartup can tell a recreated screen
     * from a fresh launch.
     */
    private Bundle savedState;

    /**
     * Set in onResume, so the pause teardown runs after every resume (a pause before the first
     * resume has nothing to tear down).
     */
    private boolean resumedBefore = false;

    /**
     * False until the first focus change, so only a later regain of focus calls
     * AppSettings.onFocusRegained.
     */
    private boolean focusedBefore = false;

    /**
     * The running periodic timer, or null; startRefreshTimer cancels any old one first, so at most
     * one runs.
     */
    private Timer refreshTimer = null;

    // ==================== 입퇴장 ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;

        // Settings load first, and any failure is swallowed so the screen still builds from
        // whatever AppSettings already holds. appCreated is cleared here and set again by message
        // 2300 or handleStartup, so startup treats this as a fresh creation.
        try {
            AppSettings.loadSettings(this);
            AppSettings.init(this);
            AppSettings.appCreated = false;
        }
        catch (Exception ex) {
        }

        setContentView(R.layout.activity_main);

        if (wakeLock == null) {
            wakeLock = FileUtils.getWakeLock(this);
        }

        mainLayout = findViewById(R.id.layout_main);

        AppSettings.applyScreenOptions(this);

        // On recreation the saved tab comes back, but onSaveInstanceState always writes 0, so
        // selectedTab returns as the folder tab together with its saved list position.
        if (savedInstanceState != null) {
            AppSettings.selectedTab = savedInstanceState.getInt("sel_type");
            if (AppSettings.selectedTab == 0) {
                AppSettings.listPosition = savedInstanceState.getInt("sel_type_list_pos");
            }
            AppSettings.listPositionOf(activity, AppSettings.selectedTab);
        }

        initBannerDelayed();

        Analytics.logContentSelected(this);

        AppSettings.prepareActivity(this);
        AppSettings.prepareViews(this);

        // initAll must come before permissionsGranted, because it creates permissionHelper; with
        // the helper still null, permissionsGranted would report true at once.
        initAll();

        AppSettings.applyScreenState(this, wakeLock, mainLayout, FileType.NONE, false);

        // When permissions are still pending, startupCheck runs later from
        // onRequestPermissionsResult instead.
        if (permissionsGranted() == true) {
            startupCheck();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (isFinishing() == true) {
            return;
        }

        // The first focus after creation only sets the flag; every later regain of focus calls
        // onFocusRegained.
        if (focusedBefore == true && hasFocus == true) {
            AppSettings.onFocusRegained(this);
        }
        focusedBefore = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        currentTabIndex();
        int listPos = AppSettings.listPosition;
        String path = AppSettings.lastListPath;
        // If either lookup throws, the fallbacks read above stay in place; if only the path lookup
        // fails, the fresh list position is still used with the older lastListPath.
        try {
            listPos = AppSettings.listPositionOf(this, 0);
            path = AppSettings.currentList.path;
        }
        catch (Exception ex) {
        }

        // The folder tab is always recorded, whatever tab is showing, so a recreated screen
        // restores the folder list and its position.
        outState.putInt("sel_type", 0);
        outState.putInt("sel_type_list_pos", listPos);
        AppSettings.saveListState(this, 0, listPos, path);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls see this intent rather than the one that started
        // the activity; the posted 2504 then reads the file name from it.
        setIntent(intent);
        AppSettings.sendMessage(2504);
    }

    @Override
    public void onDestroy() {
        // The whole teardown sits in one try block, so a failure skips the remaining steps while
        // super.onDestroy still runs.
        try {

            updateScreenLock();

            ScreenUtil.end();

            RecentItems.reset();

            AppSettings.releaseResources();

            AppSettings.appCreated = false;
            // lastFileHandled is cleared only on a real finish, so after the screen is fully
            // closed the last file may be offered again on the next launch.
            if (isFinishing() == true) {
                AppSettings.lastFileHandled = false;
            }

            try {
                if (tabLayout != null) {
                    tabLayout.clearOnTabSelectedListeners();
                }
            }
            catch (Exception ex) {
            }

            try {
                if (handler != null) {
                    // Passing null drops every pending message and delayed runnable, including a
                    // back key posted with a 100 ms delay, so none of them runs against a
                    // destroyed activity.
                    handler.removeCallbacksAndMessages(null);
                }
            }
            catch (Exception ex) {
            }
            if (bannerManager != null) {
                bannerManager.close();
            }

            // Cache cleanup runs only when the activity is really finishing, not when it is
            // destroyed to be recreated.
            if (isFinishing() == true) {
                onFinishCleanup();
            }

            onPauseHook();
            StorageHelper.getManager().disconnectAll();
            AppSettings.onMainDestroyed();
            AppSettings.afterMainDestroyed();
        }
        catch (Exception ex) {
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // A pause before the first resume skips teardown; resumedBefore is set in onResume.
        if (resumedBefore == true) {
            // Each step here undoes one made in onResume: the timer, active flag, wake lock,
            // banner and broadcast receivers.
            cancelRefreshTimer();
            AppSettings.setActive(false);
            updateScreenLock();

            // Resetting the count makes a back key still waiting on its 100 ms delay do nothing,
            // since handleBackKey returns when keyRepeatCount is 0 or less.
            lastKeyCode = -1;
            keyRepeatCount = 0;
            lastKeyTime = 0;

            FileUtils.cancelToast();

            AppSettings.onMainPaused(this);
            StorageHelper.getManager().cancelPrefetch();
            BaseDialog.dismissAll();

            try {
                if (bannerManager != null) {
                    bannerManager.pauseAds(this);
                }
            }
            catch (Exception ex) {
            }

            closeOverlays();
            onPauseHook();
            // Receivers are tied to the resumed state; registerReceivers in onResume adds them
            // again.
            unregisterReceivers();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumedBefore = true;
        // Back from a viewer, whose handler took the messages meanwhile.
        AppSettings.setHandler(handler);

        // Resuming always has the storage roots found again before checking storage again.
        StoragePaths.initialized = false;

        try {
            // After onCreate the flag is already set, so this call only rechecks storage; after
            // onRestart it makes the full check once more.
            checkStorage();
        }
        catch (Exception ex) {
        }

        try {
            AppSettings.setActive(true);
            StorageHelper.getManager().onResumeActivity(activity);
        }
        catch (Exception ex) {

        }

        AppSettings.applyScreenOptions(this);

        // registerReceivers unregisters first, so the registrations from initAll and from this
        // call never stack.
        registerReceivers();
        onResumeHook();

        try {
            if (bannerManager != null) {
                bannerManager.resumeAds(this);
            }
        }
        catch (Exception ex) {
        }

        // refreshUi clears the storage scan throttle, so device buttons match mounts that changed
        // while paused.
        refreshUi();

        AppSettings.refreshSettings(this);
        AppSettings.applyScreenState(this, wakeLock, mainLayout, FileType.NONE, false);

        // Restarted here because onPause cancelled it.
        startRefreshTimer();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        try {
            // Clearing storageChecking and the checked flag makes this checkStorage do the full
            // check; the onResume that follows then only rechecks.
            StoragePaths.initialized = false;
            storageChecking = false;

            AppSettings.storageState().checked = false;
            checkStorage();
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

            if (isFinishing() == true) {
                return;
            }

            // Each page's list controller redraws for the new configuration; pages without a
            // controller are skipped.
            if (pageAdapter != null) {
                for (int i = 0; i < pageAdapter.getItemCount(); i++) {
                    TreeSelectionController ctrl = pageAdapter.getList(i);
                    if (ctrl != null) {
                        ctrl.refreshDisplay();
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        keyDownSeen = true;

        try {
            // Any key press counts as user activity for the screen-wake logic; failures are
            // ignored so key handling goes on.
            AppSettings.updateWakeState(activity, wakeLock, mainLayout, true);
        }
        catch (Exception ex) {
        }

        // Counting works like this: Back down, then Back down again 60 ms later, gives
        // keyRepeatCount 2; a gap over 100 ms, or a different key in between, starts again at 1.
        if (lastKeyCode != keyCode) {
            lastKeyCode = keyCode;
            keyRepeatCount = 0;
        }

        if (lastKeyTime > 0 && System.currentTimeMillis() - lastKeyTime > 100) {
            keyRepeatCount = 0;
        }
        lastKeyTime = System.currentTimeMillis();
        keyRepeatCount++;

        // With volume paging on, the key-down is consumed so the system volume does not change;
        // the paging itself happens on key-up.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (pageAdapter != null && AppSettings.isVolumeKeyPaging() == true) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A key-up without a matching key-down here (for example the down went to a dialog) resets
        // the tracking and is passed on.
        if (keyDownSeen == false) {
            lastKeyCode = -1;
            keyRepeatCount = 0;
            lastKeyTime = 0;

            return super.onKeyUp(keyCode, event);
        }
        keyDownSeen = false;

        // Back is handled 100 ms later through the handler, so a second press within that time can
        // raise keyRepeatCount before handleKey reads it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FileUtils.postDelayed(activity, handler, () -> {
                handleBackKey(keyCode, event);
            }, 100);
            return true;
        }

        // Volume up calls canScrollDown and volume down calls canScrollUp on the page adapter;
        // errors are ignored and the key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (pageAdapter != null && AppSettings.isVolumeKeyPaging() == true) {
                try {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        pageAdapter.canScrollDown();
                    }
                    else {
                        pageAdapter.canScrollUp();
                    }
                }
                catch (Exception ex) {
                }
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press first closes the download layer, then the device move layer, then the page
        // overlay, stopping at the first that closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AppSettings.closeDownloadLayer(this) == true) {
                return true;
            }
            if (hideDeviceMoveLayer() == true) {
                return true;
            }
            if (closeOverlays() == true) {
                return true;
            }

            // Modes 4 and 5 exit at once on a long press, modes 6 and 7 ask first through the exit
            // dialog; other modes fall back to the default long-press handling.
            int action = AppSettings.backKeyMode();
            if (action == 4 || action == 5) {
                finishOrGoBack(false);
                return true;
            }
            else if (action == 6 || action == 7) {
                finishOrGoBack(true);
                return true;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    private void handleBackKey(int keyCode, KeyEvent event) {
        // Runs from the delayed post; a count of 0 means onPause reset tracking in the meantime.
        if (keyRepeatCount <= 0) {
            return;
        }

        handleKey(keyCode, keyRepeatCount, event);
    }

    /**
     * Reads the keyRepeatCount field as it stands when the delayed post runs, and acts only on a
     * Back key-up. Returning true means the press was consumed.
     */
    public boolean handleKey(int keyCode, int repeatCount, KeyEvent event) {
        if (keyRepeatCount <= 0) {
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }

        // Open layers close one per press, in this order, before the back mode is looked at.
        if (AppSettings.closeDownloadLayer(this) == true) {
            return true;
        }
        if (hideDeviceMoveLayer() == true) {
            return true;
        }
        if (closeOverlays() == true) {
            return true;
        }

        // Back key behaviour depends on the configured mode
        switch (AppSettings.backKeyMode()) {
            // Mode 1: exit at once.
            case 1:
                finishOrGoBack(false);
                return true;
            // Mode 2: go up one folder on the folder tab, otherwise ask before exiting.
            case 2:
                if (navigateUp() == true) {
                    return true;
                }
                finishOrGoBack(true);
                return true;
            // Mode 3: two quick presses exit at once; a single press goes up a folder, or asks
            // before exiting when it cannot.
            case 3:
                if (keyRepeatCount >= 2) {
                    finishOrGoBack(false);
                    return true;
                }
                if (navigateUp() == true) {
                    return true;
                }
                finishOrGoBack(true);
                return true;
            // Mode 4: a short press does nothing; exiting is left to the long press.
            case 4:
                break;
            // Mode 5: go up a folder, otherwise exit without asking.
            case 5:
                if (navigateUp() == true) {
                    return true;
                }
                finishOrGoBack(false);
                break;
            // Mode 7: go up a folder, otherwise ask; it then falls through into mode 6's return.
            case 7:
                if (navigateUp() == true) {
                    return true;
                }
                finishOrGoBack(true);
            // Mode 6: a short press does nothing; the long press asks before exiting.
            case 6:
                return true;
            // Any other mode value asks before exiting.
            default:
                finishOrGoBack(true);
                return true;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The storage manager gets the first chance at every result, for instance its own
            // sign-in flows; when it claims one, nothing else runs.
            if (StorageHelper.getManager().onActivityResult(this, requestCode, resultCode, data) == true) {
                return;
            }

            ListHelper.setChanged(true);
            AppSettings.refreshSettings(this);

            // Request 42 passes a successful result with data to AppSettings.onSettingsResult.
            if (requestCode == 42) {
                if (resultCode == RESULT_OK) {
                    if (data == null) {
                        return;
                    }
                    AppSettings.onSettingsResult(this, data);
                }
            }
            else if (requestCode == 1013) {
                if (data == null) {
                    return;
                }
                // Request 1013 returns the chosen target folder in the "select_folder" extra; an
                // empty path after removing the trailing slash does nothing.
                String targetPath = data.getStringExtra("select_folder");
                targetPath = FileUtils.stripTrailingSlash(targetPath);
                if (targetPath.isEmpty() == false) {
                    // The result code chooses the operation: a code equal to FileOperation.COPY's
                    // value copies the folder page's selected files, any other code moves them.
                    if (resultCode == FileOperation.COPY.getValue()) {
                        StorageHelper.getManager().copyFiles(this, handler, targetPath, pageAdapter.getPage(0).selectedFiles());
                    }
                    else {
                        StorageHelper.getManager().moveFilesList(this, handler, targetPath, pageAdapter.getPage(0).selectedFiles());
                    }
                }
            }
            else {
                // Any other request code reapplies the theme by force, refreshes all pages and
                // posts 2001 to redraw the current list.
                applyTheme(true);
                try {
                    if (pageAdapter != null) {
                        pageAdapter.refreshAll();
                    }
                }
                catch (Exception ex) {
                }

                postMessage(2001);
            }

            // Reached only when no branch above returned early.
            super.onActivityResult(requestCode, resultCode, data);
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // Without a helper no permission request came from this screen, so the result is
            // ignored.
            if (permissionHelper == null) {
                return;
            }
            permissionHelper.onResult(this, requestCode, permissions, grantResults);

            // A single granted entry is enough to go on with startup; for example, storage denied
            // but network granted still calls startupCheck.
            boolean bGranted = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    bGranted = true;
                    break;
                }
            }
            if (bGranted == true) {
                startupCheck();
            }
        }
        catch (Exception ex) {
        }
    }

    // ==================== 초기화/리소스 ====================

    private void initBannerDelayed() {
        try {
            // The banner is set up 100 ms after onCreate on a Timer thread, and the work is moved
            // back to the UI thread because it touches views.
            TimerTask TT = new TimerTask() {
                @Override
                public void run() {
                    try {
                        activity.runOnUiThread(() -> {
                            try {
                                bannerManager.initialize(activity);
                                bannerManager.registerContainer((ViewGroup) findViewById(R.id.layoutBannerMain_Main));
                                bannerManager.loadPending(activity);
                            }
                            catch (Exception ex) {
                            }
                        });
                    }
                    catch (Exception ex) {
                    }
                }
            };
            new Timer().schedule(TT, 100);
        }
        catch (Exception ex) {
        }
    }

    private void initAll() {

        // Order matters: permissionHelper must exist before onCreate checks it, the handler must
        // exist before anything posts codes, and the device adapter before refreshUi fills it.
        requestPermissions();

        refreshStorageDevices();

        initHandler();
        initDeviceList();
        checkStorage();
        refreshUi();

        setCurrentPageVisible(AppSettings.isListVisible());

        startRefreshTimer();
        registerReceivers();
    }

    private void registerReceivers() {
        try {
            unregisterReceivers();
            // TIME_TICK updates the wake state; a mount or removal rescans the storage roots,
            // still subject to the 10 s throttle.
            ReceiverHub.register(this, new ReceiverHub.ActionHandler(ViewType.MAIN) {
                @Override
                public void onAction(Context context, String action, Intent intent) {
                    if (action == null) {
                        return;
                    }
                    try {
                        if (action.contains("android.intent.action.TIME_TICK")) {
                            AppSettings.updateWakeState(activity, wakeLock, mainLayout, false);
                        }
                        else if (action.contains("android.intent.action.MEDIA_MOUNTED")
                                || action.contains("android.intent.action.MEDIA_REMOVED")) {
                            refreshStorageDevices();
                        }
                    }
                    catch (Exception ex) {
                    }
                }
            });
        }
        catch (Exception ex) {
        }
    }

    private void unregisterReceivers() {
        try {
            ReceiverHub.unregister(this, ViewType.MAIN);
        }
        catch (Exception ex) {
        }
    }

    private void checkStorage() {
        try {
            // Only the first call after creation or restart does the full check, and only when
            // storage is not ready yet; later calls go to recheckStorage.
            if (storageChecking == true) {
                AppSettings.recheckStorage(this);
                return;
            }

            storageChecking = true;

            if (AppSettings.isStorageReady() == false) {
                AppSettings.checkStorageAccess(this);
            }
        }
        catch (Exception ex) {
        }
    }

    private void requestPermissions() {
        // Runs once per activity; later calls return at once because the helper exists.
        if (permissionHelper != null) {
            return;
        }

        permissionHelper = new PermissionHelper(this, R.string.msg_perm_title, R.string.msg_perm_msg);

        List<String> permissions = new ArrayList<String>();
        // The list depends on the API level: all-files access from 30 up, the launcher shortcut
        // permission from KitKat up, and Bluetooth only when the settings use it.
        if (Build.VERSION.SDK_INT >= 30) {
            permissions.add(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        }
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.INTERNET);
        permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissions.add(Manifest.permission.WAKE_LOCK);
        if (AppSettings.usesBluetooth() == true) {
            permissions.add(Manifest.permission.BLUETOOTH);
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        }
        permissions.add(Manifest.permission.VIBRATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            permissions.add("com.android.launcher.permission.INSTALL_SHORTCUT");
        }
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        permissionHelper.request(this, permissions);
    }

    private boolean permissionsGranted() {
        // With no helper the screen never asked for anything, so it counts as granted.
        if (permissionHelper == null) {
            return true;
        }
        return permissionHelper.isGranted();
    }

    private void initDeviceList() {
        // Runs before initTabs, so currentTabIndex falls back to AppSettings.selectedTab here and
        // the stored tab is written back unchanged.
        setTabIndex(currentTabIndex());

        RecyclerView deviceView = (RecyclerView) findViewById(R.id.lvDevice);
        if (deviceView == null) {
            return;
        }
        DeviceListAdapter2 adapter = new DeviceListAdapter2();
        deviceAdapter = new DeviceListAdapter(this, deviceView, adapter);
        // Clicks open or launch a device; long clicks open its edit, delete and move menu.
        deviceAdapter.setOnItemClickListener((view, index, path) -> onDeviceClick(view, index, path));
        deviceAdapter.setOnItemLongClickListener((view, index, path) -> onDeviceLongClick(view, index, path));
    }

    private void refreshDevices() {
        if (deviceAdapter != null) {

            // The list is rebuilt from AppSettings.devices() in order, so a row's position equals
            // its index there; deviceIndex is reset to 0 with it.
            deviceIndex = 0;

            deviceAdapter.clear();
            for (int i = 0; i < AppSettings.devices().size(); i++) {
                String text = AppSettings.devices().get(i).toString();
                deviceAdapter.addItem(text, false);
            }
            deviceAdapter.notifyChanged();
        }
    }

    // ==================== 상태/설정 헬퍼 ====================

    private void updateStorageVisibility() {
        LinearLayout storageBar = (LinearLayout) findViewById(R.id.id_main_storage);
        if (storageBar == null) {
            return;
        }
        if (AppSettings.isStorageBarVisible() == true) {
            FileUtils.showView(storageBar);
        }
        else {
            FileUtils.hideView(storageBar);
        }
    }

    private void toggleStorageBar() {
        LinearLayout storageBar = (LinearLayout) findViewById(R.id.id_main_storage);
        if (storageBar != null) {
            // Each toggle also saves the new visibility, so updateStorageVisibility later shows
            // the bar the same way.
            if (FileUtils.isViewVisible(storageBar) == true) {
                FileUtils.hideView(storageBar);
                AppSettings.setStorageBarVisible(false);
            }
            else {
                FileUtils.showView(storageBar);
                AppSettings.setStorageBarVisible(true);
            }
        }
    }


    // ==================== 핸들러 ====================

    private void initHandler() {

        // Runs on the main looper so every code handler may touch views; the callback's result
        // tells the Handler whether the message was consumed.
        handler = new Handler(Looper.getMainLooper(), (message) -> {
            return handleMessage(message);
        });
        // Registered globally so viewers and background tasks can post codes to this screen.
        AppSettings.setHandler(handler);
    }

    private boolean handleMessage(Message message) {
        try {

            // Re-registered on each message, so this screen gets the codes again even if a viewer
            // registered its own handler in the meantime.
            AppSettings.setHandler(handler);

            switch (message.what) {
                // Codes in this switch that do not return fall out of it, go to the page adapter
                // check and then to handleAppCode, which returns false for any code below 5000.
                case 1000 -> {
                    return true;
                }
                // 2020, 2022 and 2023 open a file as auto, image or text; 2022 reads pendingFile,
                // the others openFileName.
                case 2020 -> {
                    openFile(AppSettings.openFileName, DisplayType.AUTO);
                }
                case 2022 -> {
                    openFile(AppSettings.pendingFile, DisplayType.IMAGE);
                }
                case 2023 -> {
                    openFile(AppSettings.openFileName, DisplayType.TEXT);
                }
                // 2402 exits the app without asking.
                case 2402 -> {
                    finishOrGoBack(false);
                }
                case 2504 -> {
                    // onNewIntent: a file handed to the running app opens like one given at the
                    // start.
                    String fileName = StorageHelper.intentFile(this);
                    if ((fileName != null) && (fileName.isEmpty() == false)) {
                        fromIntent = true;
                        openPath(fileName);
                    }
                    return true;
                }
                // 2100 and 2101 report that the first or the last file of the list is already
                // open; openPreviousFile and openNextFile post them.
                case 2100 -> {
                    FileUtils.showToastResource(this, R.string.msg_file_open_first);
                }
                case 2101 -> {
                    FileUtils.showToastResource(this, R.string.msg_file_open_last);
                }
                case 2010 -> {
                    openNextFile();
                }
                case 2011 -> {
                    openPreviousFile();
                }
                case 2300 -> {
                    // 2300 is the end of startup checks: the tabs are built first, then
                    // startupTasks opens an intent or last file. A first creation hands that work
                    // to AppSettings.runAfterStart, a repeat runs it at once.
                    boolean alreadyCreated = AppSettings.appCreated;
                    AppSettings.appCreated = true;

                    initTabs();

                    Runnable work = () -> {
                        startupTasks();
                    };

                    if (alreadyCreated == false) {
                        AppSettings.runAfterStart(this, work);
                    }
                    else {
                        work.run();
                    }
                    return true;
                }
                case 30000 -> {
                    StorageHelper.getManager().onResumeActivity(this);
                    return true;
                }
                case 2700 -> {
                    AppSettings.loadSettings(this);
                    return true;
                }
                case 2701 -> {
                    applyTheme(false);
                    return true;
                }
                // 2041 opens currentFolder, or the root when it is empty, in the folder page and
                // switches to it; openDevicePath posts it from other tabs.
                case 2041 -> {
                    navigateTab(0, AppSettings.currentFolder);
                    selectPage(0, false);
                    return true;
                }
                // 2042 to 2045 switch to pages 1 to 4 without reloading them here.
                case 2042 -> {
                    selectPage(1, false);
                    return true;
                }
                case 2043 -> {
                    selectPage(2, false);
                    return true;
                }
                case 2044 -> {
                    selectPage(3, false);
                    return true;
                }
                case 2045 -> {
                    selectPage(4, false);
                    return true;
                }
                // 1999 reapplies changed settings: list flags, theme, screen state, swipe
                // permission and a refresh of all pages.
                case 1999 -> {
                    ListHelper.setChanged(true);
                    AppSettings.refreshSettings(this);
                    applyTheme(true);
                    AppSettings.applyScreenState(this, wakeLock, mainLayout, FileType.NONE, false);
                    if (viewPager != null) {
                        viewPager.setUserInputEnabled(AppSettings.isSwipeEnabled());
                    }

                    try {
                        pageAdapter.refreshAll();
                    }
                    catch (Exception ex) {
                    }
                    try {
                        pageAdapter.refreshAll();
                    }
                    catch (Exception ex) {
                    }

                    if (panels != null) {
                        bindPanels();

                        boolean refreshed = false;
                        for (int i = 0; i < panels.size(); i++) {
                            FileListPanel panel = panels.get(i);

                            // Only panels that keep their own view mode and now differ from the
                            // global one change: their selection is cleared and the new mode set;
                            // the current tab reloads, the others get setSelectMode(true).
                            if (panel.rememberViewMode == false) {
                                continue;
                            }
                            if (panel.viewMode() == AppSettings.viewMode()) {
                                continue;
                            }

                            panel.controller().clearAll();
                            panel.setViewMode(AppSettings.viewMode(), true);

                            if (currentTabIndex() == i) {
                                panel.reload();
                            }
                            else {
                                panel.setSelectMode(true);
                            }
                            refreshed = true;
                        }

                        // When some panel changed mode the reloads are enough, so 2001 is not
                        // posted.
                        if (refreshed == true) {
                            return true;
                        }
                    }

                    postMessage(2001);
                }
                // 2000 reloads the current page.
                case 2000 -> {
                    try {
                        pageAdapter.getPage(currentTabIndex()).reload();
                    }
                    catch (Exception ex) {
                    }
                }
                case 2001 -> {
                    try {
                        // 2001 fully refreshes tabs 1 to 3; the folder and search tabs only redraw
                        // their lists.
                        if ((currentTabIndex() == 1) || (currentTabIndex() == 2) || (currentTabIndex() == 3)) {
                            reloadPanel(false);
                        }
                        else if (currentController() != null) {
                            currentController().refreshDisplay();
                        }
                    }
                    catch (Exception ex) {
                    }
                }
                case 2002 -> {

                    // 2002 opens currentFolder in the folder tab, through a 2041 post when another
                    // tab is showing.
                    openDevicePath(AppSettings.currentFolder);
                }
                case 2003 -> {
                    try {
                        if (currentController() != null) {
                            currentController().refreshDisplay();
                        }
                    }
                    catch (Exception ex) {
                    }
                }
                // 2004 moves the folder page to the parent of pendingFile.
                case 2004 -> {
                    applyPendingFile(true);
                    return true;
                }
                case 2005 -> {
                    try {
                        if (currentController() != null) {
                            // 2005 selects targetFile in the current list.
                            currentController().selectPath(AppSettings.targetFile);
                        }
                    }
                    catch (Exception ex) {
                    }
                }
                case 2012 -> {
                    // 2012 asks before opening the next file; an unparsable name makes the message
                    // count as unhandled.
                    CatalogEntry entry = CatalogEntry.parse(AppSettings.openFileName);
                    if (entry == null) {
                        return false;
                    }

                    scheduleLaunch(LaunchAction.OPEN_NEXT, entry.getName());
                    return true;
                }
                // 2112 to 2115 clear, show or close the notice, or show the notice list.
                case 2112 -> {
                    AppSettings.clearNotice();
                }
                case 2113 -> {
                    AppSettings.showNotice(this);
                    return true;
                }
                case 2114 -> {
                    AppSettings.closeNotice();
                    return true;
                }
                case 2115 -> {
                    AppSettings.showNoticeList(this);
                    return true;
                }
                default -> {
                }
            }

            try {
                if (pageAdapter != null) {
                    // Page adapters may own codes of their own; a code they report is consumed
                    // here.
                    if (pageAdapter.containsItem(message.what) == true) {
                        return true;
                    }
                }
            }
            catch (Exception ex) {
            }

            // The rest goes to handleAppCode, so codes of 5000 and up reach it only when this
            // switch and the adapter did not return.
            return handleAppCode(message.what);
        }
        catch (Exception ex) {
        }
        return false;
    }

    private boolean handleAppCode(int code) {
        // Codes below 5000 are reported as unhandled. Codes of 5000 and up that no case names
        // still hide the waiting layer and close the download layer.
        if (code < 5000) {
            return false;
        }

        switch (code) {
            case 5000 -> {
                return true;
            }
            case 5001 -> {
                try {
                    FileUtils.cancelToast();
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
            case 5002 -> {
                try {
                    FileUtils.showToastResource(this, R.string.msg_wait_connect);
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
            case 5003 -> {
                try {
                    FileUtils.showToastResourceLength(this, R.string.msg_alarm_working, true);
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
            case 5009 -> {
                try {
                    refreshDevices();
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
            case 5030 -> {
                try {
                    AppSettings.finishFileTask(this);

                    // After a delete, every path in the manager's "file_list" is dropped from
                    // history and bookmarks; unparsable paths are skipped. The list then reloads
                    // and the delete toast shows.
                    List<String> list = StorageHelper.getManager().getStringList("file_list");
                    for (String path : list) {
                        CatalogEntry entry = CatalogEntry.parse(path);
                        if (entry == null) {
                            continue;
                        }

                        AppSettings.removeHistory(this, path, false);
                        AppSettings.removeBookmark(this, path, entry.isActive(), false);

                    }
                    reloadCurrent();
                    FileUtils.showToastResource(this, R.string.msg_file_del);
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
            case 5031, 5071 -> {
                try {
                    AppSettings.showFileTask(this);
                    // A delete or move has started: the waiting layer shows; the message still
                    // reports as unhandled.
                    return false;
                }
                catch (Exception ex) {
                    return false;
                }
            }
            // End codes of a file task: the waiting layer hides and the task is finished.
            case 5032, 5039, 5072, 5079 -> {
                try {
                    AppSettings.hideWaiting(this);
                    AppSettings.finishFileTask(this);
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
            // These codes show the file-task layer.
            case 5033, 5073 -> {
                try {
                    AppSettings.showFileTask(this);
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
            case 5040 -> {
                try {
                    AppSettings.closeDownloadLayer(this);

                    // A finished download whose intent names a parsable file is opened through
                    // 2020; without one the layer just closes.
                    String path = StorageHelper.getManager().intent().getStringExtra("file_name");
                    if ((path != null) && (path.isEmpty() == false)
                            && (CatalogEntry.parse(path) != null)) {
                        AppSettings.openFileName = path;
                        postMessage(2020);
                    }
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
            case 5041 -> {
                try {
                    // 5041 shows the partial-task state and 5043 the no-space state.
                    AppSettings.showTaskPartial(this);
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
            case 5042, 5048, 5049 -> {
                try {
                    AppSettings.hideWaiting(this);
                    AppSettings.closeDownloadLayer(this);
                    // The list redraws after the layers close; a failure here still reports the
                    // code as handled.
                    currentController().refreshDisplay();
                }
                catch (Exception ex) {
                }
                return true;
            }
            case 5043 -> {
                try {
                    AppSettings.showTaskNoSpace(this);
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
            // Copy finished: the copy task ends and the copy toast shows.
            case 5050, 5060 -> {
                try {
                    AppSettings.finishCopyTask(this);
                    FileUtils.showToastResource(this, R.string.msg_file_copy);
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
            case 5051, 5061 -> {
                try {
                    AppSettings.showFileTask(this);
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
            // These end a copy with the waiting layer hidden and the list redrawn; handled even
            // when a step fails.
            case 5052, 5059, 5062, 5069 -> {
                try {
                    AppSettings.hideWaiting(this);
                    AppSettings.finishCopyTask(this);
                    currentController().refreshDisplay();
                }
                catch (Exception ex) {
                }
                return true;
            }
            case 5053, 5063 -> {
                try {
                    AppSettings.showFileTask(this);
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
            // Move finished: move, copy and clipboard states are reset before the list reloads.
            case 5070 -> {
                try {
                    AppSettings.finishFileTask(this);
                    AppSettings.resetMoveState(this);
                    AppSettings.resetCopyState(this);
                    AppSettings.resetClipboard(this);
                    FileUtils.showToastResource(this, R.string.msg_file_move);

                    reloadCurrent();
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
            // Reloads the current page only when it has a list controller, then clears the waiting
            // and download layers.
            case 25039 -> {
                try {
                    if (currentController() != null) {
                        pageAdapter.getPage(currentTabIndex()).reload();
                    }
                    AppSettings.hideWaiting(this);
                    AppSettings.closeDownloadLayer(this);
                }
                catch (Exception ex) {
                }
                return true;
            }
            default -> {
                try {
                    AppSettings.hideWaiting(this);
                    AppSettings.closeDownloadLayer(this);
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
        }
    }

    private void postMessage(int what) {
        // All internal posts go through here to the activity's own handler.
        FileUtils.sendMessage(handler, what);
    }

    // ==================== 네비게이션 ====================

    private boolean navigateUp() {
        try {
            // Going up works only on the folder tab; false sends back handling on to its exit or
            // ask step.
            if (currentTabIndex() != 0) {
                return false;
            }

            String parentPath = FileUtils.stripTrailingSlash(FileUtils.getParentPath(AppSettings.currentFolder));
            // Prefetching is cancelled when the parent is a plain path, not a URI.
            if (StoragePaths.isUri(this, parentPath) == false) {
                StorageHelper.getManager().cancelPrefetch();
            }

            // The folder page reports whether it could go up; false at a root lets back fall
            // through.
            return pageAdapter.getPage(0).goUp();
        }
        catch (Exception ex) {
        }
        return false;
    }

    private boolean openDevicePath(String path) {
        try {
            // On the folder tab the path opens at once; from any other tab it is stored in
            // currentFolder and 2041 later opens it and switches tabs, so the call returns true
            // before the folder has opened.
            if (currentTabIndex() == 0) {
                return navigateTab(0, path);
            }
            else {

                AppSettings.currentFolder = path;
                postMessage(2041);
                return true;
            }
        }
        catch (Exception ex) {
        }
        return false;
    }

    private boolean navigateTab(int tabIndex, String path) {
        try {

            // A null or empty path opens the page's root instead.
            if ((path != null) && (path.isEmpty() == false)) {
                return pageAdapter.getPage(tabIndex).open(path);
            }
            else {
                return pageAdapter.getPage(tabIndex).openRoot();
            }
        }
        catch (Exception ex) {
        }
        return false;
    }

    private boolean refreshTab1() {
        // The refreshTab helpers pass an empty path, so the page reopens its root view.
        return navigateTab(1, "");
    }

    private boolean refreshTab2() {
        return navigateTab(2, "");
    }

    private boolean refreshTab3() {
        return navigateTab(3, "");
    }

    private boolean refreshTab4() {
        return navigateTab(4, "");
    }

    private boolean reloadPanel(boolean tail) {
        try {
            // tail is passed straight to the page's refresh; 2001 uses false, reloadCurrent and
            // tab switches use true.
            return pageAdapter.getPage(currentTabIndex()).refresh(tail);
        }
        catch (Exception ex) {
        }
        return false;
    }

    private boolean reloadCurrent() {
        return reloadPanel(true);
    }

    // ==================== 상태/설정 헬퍼 ====================

    private void refreshUi() {
        try {
            // The screen state is applied before the settings are refreshed, and the theme
            // afterwards, so colours use the fresh settings.
            AppSettings.applyScreenState(this, wakeLock, mainLayout, FileType.NONE, false);
            AppSettings.refreshSettings(this);

            applyTheme(false);

            // Zero bypasses the 10 s throttle so this scan always runs.
            lastStorageScan = 0;
            refreshStorageDevices();

            // The stored flag is set to visible before it is applied.
            AppSettings.setStorageBarVisible(true);
            updateStorageVisibility();

            refreshDevices();
        }
        catch (Exception ex) {
        }
    }

    private void applyTheme(boolean force) {
        TabLayout currentTabs;
        try {
            ThemeHelper.applyStoredTheme(this, force);
            // A forced call or any theme other than "black" restyles everything; the black theme
            // without force only reselects the tab and sets the tab text colours below.
            if (force == true || ThemeHelper.getThemeName().equalsIgnoreCase("black") == false) {
                ThemeColors colors = ThemeHelper.activeColors;
                String dialogColor = FileUtils.getStringRes(this, colors.dialogColorId);
                // Dialog and title colours come from string resources and are applied only when
                // the string is present.
                if ((dialogColor != null) && (dialogColor.isEmpty() == false)) {
                    ThemeHelper.setViewIdsBackgroundColor(this, false, Color.parseColor(dialogColor), R.id.layerDialog_Main);
                }
                String titleColor = FileUtils.getStringRes(this, colors.titleColorId);
                if ((titleColor != null) && (titleColor.isEmpty() == false)) {
                    ThemeHelper.setViewIdsBackgroundColor(this, false, Color.parseColor(titleColor), R.id.txtDialogAppName);
                }
                // Device labels, the tab bar and the tab views get a fully transparent background.
                ThemeHelper.setViewIdsBackgroundColor(this, true, Color.parseColor("#00000000"), R.id.txtMainDevice_SD,
                        R.id.txtMainDevice_ExtSD, R.id.txtMainDevice_USB, R.id.tabMain, R.id.tabSD,
                        R.id.tabHistory, R.id.tabFavor, R.id.tabBookmark, R.id.tabFind);
                if (tabLayout != null) {
                    // The same colour is used for normal and selected tab text.
                    int tabColor = Color.parseColor(colors.tabColor);
                    tabLayout.setTabTextColors(Color.parseColor(colors.tabColor), tabColor);
                }
                ThemeHelper.setBackgroundsByIds(this, "btn_rect_black2", true, R.id.btnFile_FindType, R.id.btnFile_Find);
                ThemeHelper.setBackgroundsByIds(this, "btn_rect_trans_device", true, R.id.layerMainDevice_SD,
                        R.id.layerMainDevice_ExtSD, R.id.layerMainDevice_USB, R.id.btnMainDevice_Add);
                ThemeHelper.setImageByViewId(this, R.id.imgMainDevice_SD, "ic_device_sd");
                ThemeHelper.setImageByViewId(this, R.id.imgMainDevice_ExtSD, "ic_device_sd_ext");
                ThemeHelper.setImageByViewId(this, R.id.imgMainDevice_USB, "ic_device_usb");
                TextView sdText = (TextView) findViewById(R.id.txtMainDevice_SD);
                if (sdText != null) {
                    // The SD label is shortened to a width of 12 so long volume names fit.
                    sdText.setText(FileUtils.truncateByWidth(sdText.getText().toString(), 12));
                }
                // selectTab refreshes every page, so a restyle also redraws the lists.
                selectTab(currentTabIndex());
                if (deviceAdapter != null) {
                    deviceAdapter.notifyChanged();
                }
                return;
            }
            currentTabs = tabLayout;
        }
        catch (Exception ex) {
            return;
        }

        if (currentTabs != null) {
            try {
                selectTab(currentTabIndex());
                ThemeColors colors = ThemeHelper.activeColors;
                int tabColor = Color.parseColor(colors.tabColor);
                tabLayout.setTabTextColors(Color.parseColor(colors.tabColor), tabColor);
                if (deviceAdapter != null) {
                    deviceAdapter.notifyChanged();
                }
            }
            catch (Exception ex) {
            }
        }
    }

    private void updateScreenLock() {
        // Releasing the wake lock and clearing keep-screen-on lets the display sleep again while
        // this screen is away.
        FileUtils.releaseWakeLock(wakeLock);
        FileUtils.setKeepScreenOn(activity, mainLayout, false);
    }

    private void startRefreshTimer() {
        try {
            // Cancelling first keeps a single timer alive across repeated resumes.
            cancelRefreshTimer();

            refreshTimer = new Timer();
            // Periodic tick; currently does no work
            TimerTask TT = new TimerTask() {
                @Override
                public void run() {
                }
            };

            // The task runs at once and then every 10 000 ms on the Timer's own thread.
            refreshTimer.schedule(TT, 0, 10000);
        }
        catch (Exception ex) {
        }
    }

    private void cancelRefreshTimer() {
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
        catch (Exception ex) {
        }
    }

    private void refreshStorageDevices() {
        try {

            // At most one scan per 10 000 ms; a call 4 s after the last one returns with nothing
            // changed.
            if ((System.currentTimeMillis() - lastStorageScan) < 10000) {
                return;
            }
            lastStorageScan = System.currentTimeMillis();

            FileUtils.refreshStoragePaths(this, true);

            // Placeholder tokens are resolved into real storage roots.
            String sdPath = FileUtils.resolveStoragePath(activity, "#SD");
            String extPath = FileUtils.resolveStoragePath(activity, "#EXT_SD");
            String usbPath = FileUtils.resolveStoragePath(activity, "#USB");

            // Duplicates are dropped: an external SD equal to the internal SD is hidden, and USB
            // is hidden when it equals either.
            if (extPath.isEmpty() || extPath.equalsIgnoreCase(sdPath)) {
                extPath = "";
            }
            if (usbPath.isEmpty() || usbPath.equalsIgnoreCase(sdPath) || usbPath.equalsIgnoreCase(extPath)) {
                usbPath = "";
            }

            // A stored path is kept only while it lies under the newly found root: with root
            // /storage/A, a stored /storage/A/Movies stays, a stored /storage/B/x is cleared and
            // then replaced by /storage/A. A missing root leaves the stored path untouched.
            if (extPath.isEmpty() == false) {
                if (AppSettings.extSdPath.isEmpty() == false) {
                    if (AppSettings.extSdPath.startsWith(extPath) == false) {
                        AppSettings.extSdPath = "";
                    }
                }
            }
            if (usbPath.isEmpty() == false) {
                if (AppSettings.usbPath.isEmpty() == false) {
                    if (AppSettings.usbPath.startsWith(usbPath) == false) {
                        AppSettings.usbPath = "";
                    }
                }
            }

            if (extPath.isEmpty() == false) {
                if (AppSettings.extSdPath.isEmpty() == true) {
                    AppSettings.extSdPath = extPath;
                }
            }
            if (usbPath.isEmpty() == false) {
                if (AppSettings.usbPath.isEmpty() == true) {
                    AppSettings.usbPath = usbPath;
                }
            }

            // The external SD and USB buttons show only when their root exists.
            if (extPath.isEmpty() == false) {
                FileUtils.showView(findViewById(R.id.layerMainDevice_ExtSD));
            }
            else {
                FileUtils.hideView(findViewById(R.id.layerMainDevice_ExtSD));
            }

            if (usbPath.isEmpty() == false) {
                FileUtils.showView(findViewById(R.id.layerMainDevice_USB));
            }
            else {
                FileUtils.hideView(findViewById(R.id.layerMainDevice_USB));
            }
        }
        catch (Exception ex) {
        }
    }

    private boolean applyPendingFile(boolean changePage) {
        // Unless the setting keeps it, pendingFile is dropped before use.
        if (AppSettings.keepPendingFile() == false) {
            AppSettings.pendingFile = "";
        }

        if ((AppSettings.pendingFile == null) || (AppSettings.pendingFile.isEmpty() == true)) {
            return false;
        }

        try {
            CatalogEntry entry = CatalogEntry.parse(AppSettings.pendingFile);
            // Cleared as soon as it is parsed, so one pending file is applied only once.
            AppSettings.pendingFile = "";
            if (entry == null) {
                return false;
            }

            // A pending file without a parent folder is ignored.
            String path = FileUtils.stripTrailingSlash(FileUtils.getParentPath(entry.getName()));
            if ((path == null) || (path.isEmpty() == true)) {
                return false;
            }

            // The entry is reloaded from currentFolder so the pending file's parent folder can be
            // compared with the folder showing now.
            entry.loadFrom(AppSettings.currentFolder);
            String oldPath = FileUtils.stripTrailingSlash(FileUtils.getParentPath(entry.getName()));
            if (path.equalsIgnoreCase(oldPath) == false) {

                // Only when the folders differ is currentFolder moved and the folder page
                // reloaded. The result is true only when the folder tab was showing; a matching
                // folder gives false.
                boolean folderTab = (currentTabIndex() == 0);

                AppSettings.currentFolder = path;

                FileListPanel panel = panels.get(0);
                if (panel != null) {
                    panel.setSelectMode(true);
                    if (changePage == true) {
                        panel.reload();
                    }
                }
                return folderTab;
            }
        }
        catch (Exception ex) {
        }
        return false;
    }

    private void startupTasks() {

        try {
            // Each step has its own try, so a failed start-file open still lets ScreenUtil.runNext
            // run.
            handleStartup();
        }
        catch (Exception ex) {
        }

        try {
            ScreenUtil.runNext();
        }
        catch (Exception ex) {
        }
    }

    private void onResumeHook() {
    }

    private void onPauseHook() {
    }

    // ==================== 탭 관리 ====================

    private void initTabs() {

        tabLayout = findViewById(R.id.tabMain);
        if (tabLayout != null) {
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    if (pageAdapter != null) {
                        pageAdapter.setSelectedIndex(tab.getPosition());
                    }
                    switchToPage(tab.getPosition(), true);
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (pageAdapter != null) {
                        pageAdapter.setSelectedIndex(tab.getPosition());
                    }

                    // Without a bound pager the page switches directly; if the pager shows another
                    // page it is moved and its onPageSelected does the switch; otherwise the
                    // switch happens here.
                    if ((viewPager == null) || (viewPager.getAdapter() == null)) {
                        switchToPage(tab.getPosition(), false);
                    }
                    else if (viewPager.getCurrentItem() != tab.getPosition()) {
                        viewPager.setCurrentItem(tab.getPosition(), false);
                    }
                    else {
                        switchToPage(tab.getPosition(), false);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }
            });
        }

        viewPager = findViewById(R.id.viewPager);
        if (viewPager != null) {

            panels.clear();

            // Three pages take the current view mode; the last two choose their own.
            panels.add(new FolderPage(this, AppSettings.viewMode()));
            panels.add(new StoragePage(this, AppSettings.viewMode()));
            panels.add(new FavoriteFilesPage(this, AppSettings.viewMode()));
            panels.add(new FavoritesPage(this));
            panels.add(new SearchPage(this));

            bindPanels();

            // The adapter shares the panel list and posts to the same handler; TabRefresher gets
            // it so other parts can refresh tabs.
            pageAdapter = new PageAdapter(this, panels, handler);
            pageAdapter.bindPager(viewPager);
            TabRefresher.tabController = pageAdapter;
            viewPager.setAdapter(pageAdapter);

            viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
            // The limit is above the page count, so every page stays alive offscreen and keeps its
            // list while hidden.
            viewPager.setOffscreenPageLimit(panels.size()+5);
            viewPager.setUserInputEnabled(AppSettings.isSwipeEnabled());

            ViewPager2.OnPageChangeCallback listener = new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {
                    super.onPageScrolled(position, offset, offsetPixels);

                    // Zero offsets mean the pager has settled on a page, so the tab bar is synced
                    // to it.
                    if ((offset == 0) && (offsetPixels == 0)) {
                        try {
                            if (pageAdapter != null) {
                                pageAdapter.setSelectedIndex(position);
                            }

                            selectPage(position, false);
                        }
                        catch (Exception ex) {
                        }
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);

                    switchToPage(position, false);
                }
            };

            viewPager.registerOnPageChangeCallback(listener);
        }

        try {

            int tabIndex = AppSettings.getStartPage();
            // A recreated screen keeps the tab its pager restored instead; the folder tab is then
            // opened here, as the pages load only the start tab when they are bound.
            if (savedState != null) {
                if ((viewPager != null) && (viewPager.getCurrentItem() == 0) && (tabIndex != 0)) {
                    postMessage(2041);
                }
                tabIndex = -1;
            }
            // Start pages 1 to 3 are selected through posts, after this setup ends; 0 needs
            // nothing and other values post nothing.
            if (tabIndex == 1) {
                postMessage(2042);
            }
            else if (tabIndex == 2) {
                postMessage(2043);
            }
            else if (tabIndex == 3) {
                postMessage(2044);
            }
        }
        catch (Exception ex) {
        }
    }

    private int currentTabIndex() {
        try {
            // The tab bar is asked first, then the adapter, then the stored value. TabLayout
            // returns -1 when no tab is selected.
            if (tabLayout != null) {
                return tabLayout.getSelectedTabPosition();
            }
            else if (pageAdapter != null) {
                return pageAdapter.getSelectedIndex();
            }
            return AppSettings.selectedTab;
        }
        catch (Exception ex) {
            return AppSettings.selectedTab;
        }
    }

    private void setTabIndex(int tabIndex) {
        AppSettings.selectedTab = tabIndex;
    }

    public void selectPage(int position, boolean forceSelect) {
        try {
            AppSettings.refreshLayoutState(this, wakeLock, mainLayout);

            if (pageAdapter != null) {
                pageAdapter.setSelectedIndex(position);
            }

            if (tabLayout == null) {
                return;
            }

            // Positions outside the tab bar are ignored.
            if ((position < 0) || (position >= tabLayout.getTabCount())) {
                return;
            }

            // Without force, nothing happens when the tab is already selected and the pager shows
            // the same page.
            if (forceSelect == false) {
                int tab = tabLayout.getSelectedTabPosition();
                if ((tab == position) && (tabLayout.getSelectedTabPosition() == viewPager.getCurrentItem())) {
                    return;
                }
            }

            TabLayout.Tab tab = tabLayout.getTabAt(position);
            // Selecting the tab fires onTabSelected, which moves the pager or switches the page.
            tab.select();
        }
        catch (Exception ex) {
        }
    }

    public void switchToPage(int position, boolean forceSelect) {
        try {
            AppSettings.refreshLayoutState(this, wakeLock, mainLayout);

            try {
                // A page already built only refreshes, and the stored tab is updated; forced
                // re-selection toggles the storage bar.
                if ((pageAdapter != null) && (pageAdapter.getSelectedIndex() != position)) {
                    pageAdapter.setSelectedIndex(position);
                    if (pageAdapter.isPageReady(position) == true) {
                        pageAdapter.getPage(position).refresh(true);
                        AppSettings.selectedTab = pageAdapter.getSelectedIndex();
                        if (forceSelect == true) {
                            toggleStorageBar();
                        }
                        return;
                    }
                }
            }
            catch (Exception ex) {
            }

            pageAdapter.setSelectedIndex(position);
            // Otherwise the matching selectTab method runs only when the stored tab differs. It
            // compares against the old stored tab, because the finally block updates selectedTab
            // only afterwards.
            if (AppSettings.selectedTab != position) {
                switch (position) {
                    case 0 -> selectTab0(forceSelect);
                    case 1 -> selectTab1(forceSelect);
                    case 2 -> selectTab2(forceSelect);
                    case 3 -> selectTab3(forceSelect);
                    case 4 -> selectTab4(forceSelect);
                    default -> {
                    }
                }
            }
            else if (forceSelect == true) {
                toggleStorageBar();
            }
        }
        catch (Exception ex) {
        }
        finally {
            // Keep the stored tab index in sync with the adapter
            if (pageAdapter != null) {
                try {
                    AppSettings.selectedTab = pageAdapter.getSelectedIndex();
                    setTabIndex(AppSettings.selectedTab);
                }
                catch (Exception ex) {
                }
            }
        }
    }

    private void selectTab(int position) {
        try {
            // A tab change hides the keyboard, resets the search-cancel and tab-changed flags,
            // stops prefetching and rescans storage before every page refreshes.
            FileUtils.hideKeyboardFor(this);

            setCurrentPageVisible(AppSettings.isListVisible());

            AppSettings.selectedTab = position;
            setTabIndex(AppSettings.selectedTab);

            FileSearch.clearCancelled();
            ListHelper.setTabChanged(true);
            StorageHelper.getManager().cancelPrefetch();
            refreshStorageDevices();

            pageAdapter.refreshAll();
        }
        catch (Exception ex) {
        }
    }

    private void setCurrentPageVisible(boolean visible) {
        try {
            // The visibility applies to the current tab's page only.
            pageAdapter.setPageVisible(currentTabIndex(), visible);
        }
        catch (Exception ex) {
        }
    }


    // ==================== 패널 바인딩 ====================

    private void bindPanels() {
        if (panels == null) {
            return;
        }
        for (int i = 0; i < panels.size(); i++) {
            // Each panel reports layout changes back here so screen state follows; the panels also
            // redraw at once. 1999 calls this again to re-bind.
            panels.get(i).setOnLayoutChanged(() -> updateLayoutState());

            TreeSelectionController MST = panels.get(i).controller();
            if (MST != null) {
                MST.refreshDisplay();
            }
        }
    }

    private TreeSelectionController currentController() {
        return controllerAt(currentTabIndex());
    }

    private TreeSelectionController controllerAt(int position) {
        try {
            if (pageAdapter != null) {
                // Null when the adapter is missing or the lookup throws, so callers check.
                return pageAdapter.getList(position);
            }
        }
        catch (Exception ex) {
        }
        return null;
    }

    private void updateLayoutState() {
        AppSettings.refreshLayoutState(activity, wakeLock, mainLayout);
    }

    // ==================== 다이얼로그 HOOK ====================

    private void addFtp() {
        try {
            // Each add method checks its protocol's platform support first and shows a toast
            // instead of the dialog when it is missing. A null server opens the dialog for a new
            // device.
            if (FtpStorage.isModernAndroid() == false) {
                FileUtils.showToastResource(this, R.string.msg_not_os_support);
                return;
            }
            showAddDevice(null, ServerInfo.Protocol.FTP);
        }
        catch (Exception ex) {
        }
    }

    private void addSftp() {
        try {
            if (SftpStorage.supportsKeyAgreement() == false) {
                FileUtils.showToastResource(this, R.string.msg_not_os_support);
                return;
            }
            showAddDevice(null, ServerInfo.Protocol.SFTP);
        }
        catch (Exception ex) {
        }
    }

    private void addSmb() {
        try {
            if (SmbFileSystem.isKitKatOrLater() == false) {
                FileUtils.showToastResource(this, R.string.msg_not_os_support);
                return;
            }
            showAddDevice(null, ServerInfo.Protocol.SMB);
        }
        catch (Exception ex) {
        }
    }

    private void addWebDav() {
        try {
            if (WebDavTransfer.isLollipopOrLater() == false) {
                FileUtils.showToastResource(this, R.string.msg_not_os_support);
                return;
            }
            showAddDevice(null, ServerInfo.Protocol.WEBDAV);
        }
        catch (Exception ex) {
        }
    }

    private void addOneDrive() {
        try {
            if (OneDriveProvider.isApiLevelSupported() == false) {
                FileUtils.showToastResource(this, R.string.msg_not_os_support);
                return;
            }

            // Cloud devices skip the dialog: prefetch stops, the provider is prepared, and an
            // entry with only the protocol set becomes the active storage before its root opens.
            StorageHelper.getManager().cancelPrefetch();
            StorageHelper.getManager().getOnedriveFs().isRemoteAllowed(this);
            StorageHelper.getManager().getOnedriveFs().requestPermission(this, ServerInfo.Protocol.ONEDRIVE);

            ServerInfo server = new ServerInfo();
            server.setProtocol(ServerInfo.Protocol.ONEDRIVE);
            StorageHelper.getManager().switchToEntry(this, server);
            StorageHelper.getManager().getOnedriveFs().isRemoteAllowed(this);

            StorageHelper.getManager().getOnedriveFs().flagged = true;
            StorageHelper.getManager().getOnedriveFs().clearAll();

            // The device's name and path are joined to form the folder that opens.
            String path = FileUtils.joinPath(server.getName(), server.getPath());
            openDevicePath(path);
        }
        catch (Exception ex) {
        }
    }

    private void addOneDriveBiz() {
        try {
            if (OneDriveBizProvider.isKitKatOrLater() == false) {
                FileUtils.showToastResource(this, R.string.msg_not_os_support);
                return;
            }

            StorageHelper.getManager().cancelPrefetch();
            StorageHelper.getManager().getOnedriveBizFs().isRemoteAllowed(this);
            StorageHelper.getManager().getOnedriveFs().requestPermission(this, ServerInfo.Protocol.ONEDRIVE_BIZ);

            ServerInfo server = new ServerInfo();
            server.setProtocol(ServerInfo.Protocol.ONEDRIVE_BIZ);
            StorageHelper.getManager().switchToEntry(this, server);
            StorageHelper.getManager().getGdriveFs().initDatabase();

            StorageHelper.getManager().getGdriveFs().flagged = true;
            StorageHelper.getManager().getOnedriveBizFs().clearAll();

            String path = FileUtils.joinPath(server.getName(), server.getPath());
            openDevicePath(path);
        }
        catch (Exception ex) {
        }
    }

    private void addDropbox() {
        try {
            if (DropboxFileSystem.isSupportedPlatform() == false) {
                FileUtils.showToastResource(this, R.string.msg_not_os_support);
                return;
            }
            StorageHelper.getManager().cancelPrefetch();
            StorageHelper.getManager().getOnedriveFs().requestPermission(this, ServerInfo.Protocol.ONEDRIVE);

            ServerInfo server = new ServerInfo();
            server.setProtocol(ServerInfo.Protocol.DROPBOX);

            StorageHelper.getManager().switchToEntry(this, server);
            StorageHelper.getManager().getDropboxFs().initDatabase();
            StorageHelper.getManager().getDropboxFs().flagged = true;

            String path = FileUtils.joinPath(server.getName(), server.getPath());
            openDevicePath(path);
        }
        catch (Exception ex) {
        }
    }

    private void addGDrive() {
        try {
            if (GDriveCache.isKitKatOrLater() == false) {
                FileUtils.showToastResource(this, R.string.msg_not_os_support);
                return;
            }
            StorageHelper.getManager().cancelPrefetch();
            StorageHelper.getManager().clearFs(this);
            StorageHelper.getManager().getGdriveFs().initDatabase();
            StorageHelper.getManager().getOnedriveFs().requestPermission(this, ServerInfo.Protocol.ONEDRIVE);

            ServerInfo server = new ServerInfo();
            server.setProtocol(ServerInfo.Protocol.GDRIVE);
            StorageHelper.getManager().switchToEntry(this, server);

            try {
                StorageHelper.getManager().clearFs(this);
                StorageHelper.getManager().getGdriveFs().initDatabase();
            }
            catch (Exception ex) {
            }

            StorageHelper.getManager().switchToEntry(this, server);

            // Here the name and path are concatenated directly rather than joined.
            openDevicePath(server.getName() + server.getPath());
        }
        catch (Exception ex) {
        }
    }

    private void addAppDevice(ServerInfo previous) {
        try {

            AppPickDialog dialog = new AppPickDialog(this, new AppPickDialog.AppPickListener() {
                @Override
                public boolean onAppSelected(AppPickDialog dialog, AppInfo info) {
                    ServerInfo server = new ServerInfo();
                    server.setProtocol(ServerInfo.Protocol.APP);
                    // App devices are named "app_" plus the package name after the TextBuffer
                    // replace of '.' with '_'; the package is the URL and the label the host.
                    String name = "app_" + info.getPackage();

                    TextBuffer sb = new TextBuffer(name);
                    sb.replace(0, '.', '_', false);
                    server.setName(sb.text());

                    server.setUrl(info.getPackage());
                    server.setHost(info.getLabel());

                    List<ServerInfo> list = AppSettings.devices();
                    if (list != null) {
                        // The entry at deviceIndex is skipped so an edited device is not compared
                        // with itself; any other match with the same connection rejects the save
                        // and keeps the dialog's result false.
                        for (int i = 0; i < list.size(); i++) {
                            if (i == deviceIndex) {
                                continue;
                            }
                            ServerInfo dev = list.get(i);
                            if (dev != null) {
                                if (dev.isSameConnection(server) == true) {
                                    FileUtils.showToastResource(activity, R.string.msg_device_ftp_data_exist);
                                    return false;
                                }
                            }
                        }
                    }

                    // When editing, the old entry is deleted before the new one is added.
                    if (previous != null) {
                        AppSettings.deleteDevice(activity, previous);
                    }

                    if (AppSettings.addDevice(activity, server, true) == true) {
                        refreshDevices();
                        return true;
                    }
                    return false;
                }

                @Override
                public void onCancel(AppPickDialog dialog) {
                }
            });
            dialog.show();
        }
        catch (Exception ex) {
        }
    }

    private void openFile(String fileName, DisplayType imageOrText) {

        // The handler is re-registered and the page overlay closed before the empty-name check, so
        // they happen even when nothing opens.
        AppSettings.setHandler(handler);
        closeOverlays();
        if ((fileName == null) || (fileName.isEmpty() == true)) {
            return;
        }

        // The list's display size is stored for viewers; a missing method on old platforms raises
        // NoSuchMethodError, which is caught.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                if (currentController().getRecyclerView().getDisplay() != null) {
                    Point size = new Point();
                    currentController().getRecyclerView().getDisplay().getSize(size);

                    AppSettings.screenSize.x = size.x;
                    AppSettings.screenSize.y = size.y;
                }
            }
            catch (NoSuchMethodError ex) {
            }
            catch (Exception ex) {
            }
        }

        if (pageAdapter != null) {
            try {
                // The storage page is put into select mode before the viewer opens.
                pageAdapter.setPageSelectMode(1, true);
            }
            catch (Exception ex) {
            }
        }

        try {

            // The resolved type picks the viewer; an unknown type asks whether to open the file as
            // text.
            DisplayType type = AppSettings.resolveDisplayType(this, fileName, imageOrText);
            if (type == DisplayType.IMAGE) {
                AppSettings.openImageViewer(this, AppSettings.launchMode(), fileName);
            }
            else if (type == DisplayType.TEXT) {
                AppSettings.openTextViewer(this, AppSettings.launchMode(), fileName);
            }
            else {
                scheduleLaunch(LaunchAction.OPEN_TEXT_SELECT, fileName);
            }
        }
        catch (Exception ex) {
            // Failures show the exception message as a toast.
            FileUtils.showToastMessage(this, ex.getMessage());
        }
    }

    private void onFinishCleanup() {

        // The running flag is cleared and old cached files are removed.
        AppSettings.setRunning(this, false);

        FileCache.clearOld(this);
        // Downloaded files older than the download cache setting ("cache_time_down") go too.
        FileUtils.getCacheSize(this, 0, AppSettings.getCacheLifetime(AppSettings.getCacheTimeDown()), false);
    }

    private void openNextFile() {
        if (AppSettings.hasFileList() == true) {

            // The next file comes from the current file list; none left posts the "last file"
            // toast.
            CatalogEntry entry = AppSettings.findAdjacentFile(this, true, "", false);
            if (entry == null) {
                postMessage(2101);
                return;
            }

            AppSettings.openFileName = entry.toString();

            // With the confirm option 2012 asks first; otherwise 2020 opens the file at once.
            if (AppSettings.nextOpenAction() == OpenAction.CONFIRM) {
                postMessage(2012);
            }
            else {
                postMessage(2020);
            }
        }
    }

    private void openPreviousFile() {
        if (AppSettings.hasFileList() == true) {

            // Same as openNextFile but backwards; at the start of the list the "first file" toast
            // is posted.
            CatalogEntry entry = AppSettings.findAdjacentFile(this, false, "", false);
            if (entry == null) {
                postMessage(2100);
                return;
            }

            AppSettings.openFileName = entry.toString();

            if (AppSettings.nextOpenAction() == OpenAction.CONFIRM) {
                postMessage(2012);
            }
            else {
                postMessage(2020);
            }
        }
    }

    private boolean closeOverlays() {
        if (pageAdapter != null) {
            try {
                // True only when hideView reports it hid the current page's overlay, which the
                // page then forgets; back handling uses this to close one layer per press.
                if (FileUtils.hideView(pageAdapter.getPageView(currentTabIndex()))) {
                    pageAdapter.getPage(currentTabIndex()).setOverlay(null);
                    return true;
                }
            }
            catch (Exception ex) {
            }
        }
        return false;
    }

    private boolean hideDeviceMoveLayer() {
        FileUtils.hideKeyboardFor(this);
        // The keyboard hides first; the result tells whether the device move layer was hidden.
        return FileUtils.hideView((LinearLayout) findViewById(R.id.layerDeviceFtp_Move));
    }

    private void scheduleLaunch(LaunchAction action, String fileName) {
        try {
            TimerTask TT = new TimerTask() {
                // The dialog opens 100 ms later on the UI thread, after any current dialog or
                // touch handling ends.
                private void launch(LaunchAction actionToRun, String pathToRun) {
                    try {
                        showLaunchDialog(actionToRun, pathToRun);
                    }
                    catch (Exception ex) {
                    }
                }

                @Override
                public void run() {
                    try {
                        activity.runOnUiThread(() -> {
                            launch(action, fileName);
                        });
                    }
                    catch (Exception ex) {
                    }
                }
            };
            new Timer().schedule(TT, 100);
        }
        catch (Exception ex) {
        }
    }

    private void confirmAction(LaunchAction action) {
        // Confirmation dialogs carry no preset text.
        scheduleLaunch(action, "");
    }

    private void showLaunchDialog(LaunchAction action, String preset) {
        try {
            String message = "";
            if (action == LaunchAction.APP_EXIT) {
                message = getString(R.string.dlg_app_exit);
            }
            else if (action == LaunchAction.OPEN_LAST) {
                message = getString(R.string.dlg_open_last);
            }
            else if (action == LaunchAction.OPEN_NEXT) {
                message = getString(R.string.dlg_open_next);
            }
            else if (action == LaunchAction.OPEN_TEXT_SELECT) {
                message = getString(R.string.dlg_open_text_select);
            }

            // Other dialogs are dismissed so only this one shows.
            BaseDialog.dismissAll();
            ExitConfirmDialog dialog = new ExitConfirmDialog(this, "", message, preset, new ExitConfirmDialog.MessageDialogListener() {
                @Override
                public void onConfirm(ExitConfirmDialog dialog, String text) {
                    // Confirming the exit dialog exits; "open as text?" opens the file as text;
                    // for other actions the dialog text is opened as a path.
                    if (action == LaunchAction.APP_EXIT) {
                        finishOrGoBack(false);
                        return;
                    }
                    // "Open as text?" forces text (2023), so an unknown kind is not asked again.
                    if (action == LaunchAction.OPEN_TEXT_SELECT) {
                        AppSettings.openFileName = text;
                        postMessage(2023);
                        return;
                    }
                    openPath(text);
                }

                @Override
                public void onCancel(ExitConfirmDialog dialog) {
                }
            });
            dialog.show();
        }
        catch (Exception ex) {
        }
    }

    private static void onDialogDismiss(DialogInterface dialog) {
    }

    private void onDeviceMenuDismissed(PopupMenu menu) {
        // Both dismiss listeners do nothing beyond the empty click handler.
        onNoActionClick(null);
    }

    private void onAddMenuDismissed(PopupMenu menu) {
        onNoActionClick(null);
    }

    // ==================== UI 반응 HOOK ====================

    private boolean onDeviceClick(View view, int position, String data) {
        try {
            // An unparsable entry does nothing; otherwise its position becomes deviceIndex for
            // later edits and moves.
            ServerInfo server = ServerInfo.parse(data);
            if (server == null) {
                return false;
            }
            deviceIndex = position;

            StorageHelper.getManager().cancelPrefetch();

            // App devices launch the package named in their URL instead of opening a folder.
            if (server.getProtocol() == ServerInfo.Protocol.APP) {
                FileUtils.launchApp(this, server.getUrl());
                return true;
            }

            StorageHelper.getManager().switchToEntry(this, server);

            String path = FileUtils.joinPath(server.getName(), server.getPath());
            // SMB devices open at their share name only.
            if ((server.getProtocol() == ServerInfo.Protocol.SMB) || (server.getProtocol() == ServerInfo.Protocol.SMB2)) {
                path = server.getName();
            }

            String selectedPath = StorageHelper.getManager().getListPath();
            if (selectedPath.isEmpty() == false) {

                // If the manager's current path lies inside this device, for example
                // "nas/photos/trip" for device "nas", that folder opens again instead of the root.
                String compare = server.getName() + "/";
                if (selectedPath.startsWith(compare) == true) {
                    path = selectedPath;
                }
            }

            openDevicePath(path);
        }
        catch (Exception ex) {
        }
        // Folder opens also end with false here; only an app launch returns true.
        return false;
    }

    private boolean onDeviceLongClick(View view, int position, String data) {
        ServerInfo server = ServerInfo.parse(data);
        if (server == null) {
            return false;
        }

        deviceIndex = position;

        PopupMenu popup = new PopupMenu(this, view);
        Menu menu = popup.getMenu();

        // Only OneDrive devices offer the account switch.
        if ((server.getProtocol() == ServerInfo.Protocol.ONEDRIVE) || (server.getProtocol() == ServerInfo.Protocol.ONEDRIVE_BIZ)) {
            menu.add(1, 17, 0, FileUtils.getStringArrayItem(this, R.array.arrPopupFtp, 0));
        }
        // Cloud devices have no edit item; every device gets delete and move.
        if (((server.getProtocol() != ServerInfo.Protocol.GDRIVE) && (server.getProtocol() != ServerInfo.Protocol.DROPBOX) && (server.getProtocol() != ServerInfo.Protocol.ONEDRIVE) && (server.getProtocol() != ServerInfo.Protocol.ONEDRIVE_BIZ))) {
            menu.add(1, 13, 0, FileUtils.getStringArrayItem(this, R.array.arrPopupFtp, 1));
        }
        menu.add(1, 14, 0, FileUtils.getStringArrayItem(this, R.array.arrPopupFtp, 2));
        menu.add(1, 16, 0, FileUtils.getStringArrayItem(this, R.array.arrPopupFtp, 3));
        popup.setOnMenuItemClickListener((MenuItem item) -> {
            return onDeviceMenuItem(server, item);
        });
        popup.setOnDismissListener((PopupMenu menuView) -> {
            onDeviceMenuDismissed(menuView);
        });
        popup.show();

        return true;
    }

    private boolean onDeviceMenuItem(ServerInfo server, MenuItem item) {
        switch (item.getItemId()) {
            // Item 17 builds the account-switch confirmation and passes it to
            // ThemeHelper.styleDialog.
            case 17 -> {
                AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
                builder.setTitle(R.string.dlg_ftp_switch_account_title)
                        .setMessage(R.string.dlg_ftp_switch_account)
                        .setPositiveButton(FileUtils.getStringRes(this, R.string.btn_ok), (dialog, which) -> {
                            switchOneDriveAccount(server, dialog, which);
                        })
                        .setNegativeButton(FileUtils.getStringRes(this, R.string.btn_cancel), null);
                ThemeHelper.styleDialog(builder);
            }
            case 13 -> {
                // Item 13 edits: app devices reopen the app picker, others the add dialog filled
                // with the device.
                if (server.getProtocol() == ServerInfo.Protocol.APP) {
                    addAppDevice(server);
                }
                else {
                    showAddDevice(server, server.getProtocol());
                }
            }
            case 14 -> {
                // Item 14 builds the delete confirmation, which calls removeDevice on OK.
                AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
                builder.setTitle(FileUtils.getStringRes(this, R.string.file_del_list))
                        .setMessage(R.string.dlg_file_del_list)
                        .setPositiveButton(FileUtils.getStringRes(this, R.string.btn_ok), (dialog, which) -> {
                            removeDevice(server, dialog, which);
                        })
                        .setNegativeButton(FileUtils.getStringRes(this, R.string.btn_cancel), null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    builder.setOnDismissListener(dialog -> {
                        onDialogDismiss(dialog);
                    });
                }
                ThemeHelper.styleDialog(builder);
            }
            case 16 -> {
                // Item 16 shows the left and right arrows for reordering.
                showMoveLayer(server);
            }
            default -> {
            }
        }
        return true;
    }

    private boolean onAddMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            // Menu ids map to device kinds as built in btnMainDevice_AddClick.
            case 48 -> {
                addAppDevice(null);
                return true;
            }
            case 40 -> {
                addFtp();
                return true;
            }
            case 41 -> {
                addSftp();
                return true;
            }
            case 42 -> {
                addSmb();
                return true;
            }
            case 45 -> {
                addWebDav();
                return true;
            }
            case 46 -> {
                addOneDrive();
                return true;
            }
            case 47 -> {
                addOneDriveBiz();
                return true;
            }
            case 44 -> {
                addDropbox();
                return true;
            }
            case 43 -> {
                addGDrive();
                return true;
            }
        }
        return true;
    }

    private void switchOneDriveAccount(ServerInfo server, DialogInterface dialog, int which) {
        try {

            ServerInfo.Protocol type = server.getProtocol();
            // The cache of the matching OneDrive kind is picked.
            FileCache fs = (type == ServerInfo.Protocol.ONEDRIVE_BIZ) ? StorageHelper.getManager().getOnedriveBizFs() : StorageHelper.getManager().getOnedriveFs();

            fs.isRemoteAllowed(this);
            StorageHelper.getManager().cancelPrefetch();

            // The cache is cleared and the device removed and saved before the entry is reset, so
            // the next sign-in starts from empty.
            fs.clearAll();
            AppSettings.deleteDevice(this, server);
            AppSettings.saveDevices(this);
            refreshDevices();

            // After reset only the protocol and a fixed account id are set again, so a new sign-in
            // is needed.
            server.reset();

            String id = (type == ServerInfo.Protocol.ONEDRIVE_BIZ) ? "onebiz" : "onedrive";
            server.setProtocol(type);
            server.setAccount(id);

            StorageHelper.getManager().switchToEntry(this, server);

            String path = FileUtils.joinPath(server.getName(), server.getPath());
            if ((server.getProtocol() == ServerInfo.Protocol.SMB) || (server.getProtocol() == ServerInfo.Protocol.SMB2)) {
                path = server.getName();
            }

            // The OneDrive cache gets the new path before it opens.
            StorageHelper.getManager().getOnedriveFs().setCurrentPath(path);
            openDevicePath(path);
        }
        catch (Exception ex) {
        }
    }

    private void removeDevice(ServerInfo server, DialogInterface dialog, int which) {
        AppSettings.deleteDevice(this, server);
        AppSettings.saveDevices(this);
        refreshDevices();

        // The storage and favourite-files tabs list devices, so they reload after a delete.
        if ((currentTabIndex() == 1) || (currentTabIndex() == 2)) {
            reloadCurrent();
        }
    }

    private void showAddDevice(ServerInfo oldServer, ServerInfo.Protocol type) {
        try {

            // deviceIndex tells the dialog which entry is being edited.
            AddDeviceDialog dialog = new AddDeviceDialog(this, oldServer, type, deviceIndex, new AddDeviceDialog.AddDeviceListener() {
                @Override
                public boolean onSave(AddDeviceDialog dialog, ServerInfo server) {
                    List<ServerInfo> list = AppSettings.devices();
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            // The entry at deviceIndex is skipped so an edit does not clash with
                            // itself; any other matching connection rejects the save.
                            if (i == deviceIndex) {
                                continue;
                            }
                            ServerInfo dev = list.get(i);
                            if (dev != null) {
                                if (dev.isSameConnection(server) == true) {
                                    FileUtils.showToastResource(activity, R.string.msg_device_ftp_data_exist);
                                    return false;
                                }
                            }
                        }
                    }

                    if (AppSettings.addDevice(activity, server, true) == true) {

                        refreshDevices();

                        // A URI folder reloads the current page directly; a plain folder reloads
                        // through 2000.
                        if (StoragePaths.isUri(activity, AppSettings.currentFolder) == true) {
                            reloadCurrent();
                        }
                        else {
                            postMessage(2000);
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public void onCancel(AddDeviceDialog dialog) {
                }
            });
            dialog.show();
        }
        catch (Exception ex) {
        }
    }

    private void showMoveLayer(ServerInfo para) {
        try {

            FileUtils.hideKeyboardFor(this);

            if (para == null) {
                return;
            }

            LinearLayout layout = (LinearLayout) findViewById(R.id.layerDeviceFtp_Move);
            if (layout == null) {
                return;
            }

            // The arrows find the device by its name, which the layer keeps while it is open.
            String path = para.getName();
            FileUtils.setTextIfChanged(layout.findViewById(R.id.txtDevice_Name), para.getHost());

            ServerInfo.Protocol protocol = para.getProtocol();
            ImageView fileImageView = (ImageView) layout.findViewById(R.id.imgDevice);
            if (fileImageView != null) {
                // App devices show the app's own icon, others the theme's protocol icon.
                if (para.getProtocol() == ServerInfo.Protocol.APP) {
                    fileImageView.setImageDrawable(FileUtils.getAppIcon(this, para.getUrl()));
                }
                else {
                    fileImageView.setImageResource(ThemeHelper.getDrawableIdForTheme(this, AppSettings.getProtocolIconName(protocol), "dark"));
                }
            }

            ImageView leftArrow = (ImageView) layout.findViewById(R.id.imgDeviceMoveLeft);
            ImageView rightArrow = (ImageView) layout.findViewById(R.id.imgDeviceMoveRight);
            if ((leftArrow == null) || (rightArrow == null)) {
                return;
            }

            // Listeners are set again on each show, so they always point at the device shown.
            leftArrow.setOnClickListener((View v) -> {
                moveDeviceLeft(path, v);
            });
            rightArrow.setOnClickListener((View v) -> {
                moveDeviceRight(path, v);
            });

            FileUtils.showView(layout);
        }
        catch (Exception ex) {
        }
    }

    private void moveDeviceLeft(String path, View v) {
        int seq = -1;
        try {
            // Example: devices [A, B, C] with C long-pressed (deviceIndex 2): seq is 2, the list
            // becomes [A, C, B], adapter rows 1 and 2 swap, and deviceIndex drops to 1, so a
            // second press moves C again.
            for (int i = 0; i < AppSettings.devices().size(); i++) {
                if (AppSettings.devices().get(i).getName().equals(path) == true) {
                    seq = i;
                    break;
                }
            }
            if (seq <= 0) {
                return;
            }

            // The two entries are swapped as fresh copies.
            ServerInfo temp1 = new ServerInfo();
            ServerInfo temp2 = new ServerInfo();
            temp1.copyFrom(AppSettings.devices().get(seq-1), true);
            temp2.copyFrom(AppSettings.devices().get(seq), true);
            AppSettings.devices().set(seq-1, temp2);
            AppSettings.devices().set(seq, temp1);

            // The adapter is swapped by deviceIndex, not seq, so the two only agree while
            // deviceIndex still points at this device.
            deviceAdapter.swap(deviceIndex-1, deviceIndex);

            if (deviceIndex > 0) {
                deviceIndex--;
            }
            // The list scrolls when the moved row reaches or passes the first visible one.
            if (deviceIndex <= deviceAdapter.firstVisiblePosition()) {
                deviceAdapter.scrollTo(deviceIndex);
            }

            AppSettings.saveDevices(this);
        }
        catch (Exception ex) {
        }
    }

    private void moveDeviceRight(String path, View v) {
        int seq = -1;
        try {
            for (int i = 0; i < AppSettings.devices().size(); i++) {
                if (AppSettings.devices().get(i).getName().equals(path) == true) {
                    seq = i;
                    break;
                }
            }
            // A device already last, or not found, does not move.
            if ((seq < 0) || (seq >= (AppSettings.devices().size()-1))) {
                return;
            }

            ServerInfo temp1 = new ServerInfo();
            ServerInfo temp2 = new ServerInfo();
            temp1.copyFrom(AppSettings.devices().get(seq), true);
            temp2.copyFrom(AppSettings.devices().get(seq+1), true);
            AppSettings.devices().set(seq, temp2);
            AppSettings.devices().set(seq+1, temp1);

            // For [A, B, C] with A at deviceIndex 0: the list becomes [B, A, C] and deviceIndex
            // rises to 1, staying below the last row.
            deviceAdapter.swap(deviceIndex, deviceIndex+1);

            if (deviceIndex >= 0 && deviceIndex < (deviceAdapter.getModel().devices.size() - 1)) {
                deviceIndex++;
            }
            // The list scrolls when the moved row reaches the last visible one.
            if (deviceIndex >= deviceAdapter.lastVisiblePosition()) {
                deviceAdapter.scrollTo(deviceIndex);
            }

            AppSettings.saveDevices(this);
        }
        catch (Exception ex) {
        }
    }

    private void checkFingerprint() {
        try {
            String passWord = AppSettings.password(this);
            // Without fingerprint enabled or without a password the password check runs instead.
            if ((AppSettings.isFingerprintEnabled() == false) || (passWord.isEmpty() == true)) {
                checkPassLock();
                return;
            }

            FingerprintAuth FA = new FingerprintAuth();
            FA.authenticate(activity, new FingerprintAuth.AuthCallback() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    try {
                        // An error hides the whole window and exits, so nothing shows without the
                        // lock.
                        FileUtils.hideView(activity.getWindow().getDecorView());
                    }
                    catch (Exception ex) {
                    }
                    finishOrGoBack(false);
                }

                @Override
                public void onSuccess() {
                    postMessage(2300);
                }

                @Override
                public void onFailure(int helpMsgId, String helpString) {
                    // A failed fingerprint falls back to the password.
                    checkPassLock();
                }
            });
        }
        catch (Exception ex) {
            // If the check cannot run, startup goes on without it.
            postMessage(2300);
        }
    }

    private void checkPassLock() {
        try {
            String passWord = AppSettings.password(this);

            // A repeated startup or an empty password skips the dialog.
            if (AppSettings.appCreated == true || passWord.isEmpty() == true) {
                postMessage(2300);
            }
            else {
                // Cancelling the password dialog hides the window and exits.
                PassLockDialog.showWithListener(this, AppSettings.launchMode(), PassLockDialog.PassMode.CHECK_EXIT, new PassLockDialog.PassListener() {

                    @Override
                    public void onSuccess() {
                        postMessage(2300);
                    }

                    @Override
                    public void onCancel() {
                        try {
                            FileUtils.hideView(activity.getWindow().getDecorView());
                        }
                        catch (Exception ex) {
                        }
                        finishOrGoBack(false);
                    }
                });
            }
        }
        catch (Exception ex) {
            postMessage(2300);
        }
    }

    private void startupCheck() {
        // An already created app skips the lock checks and posts 2300 straight away.
        if (AppSettings.appCreated == true) {
            postMessage(2300);
        }
        else {
            try {
                checkFingerprint();
            }
            catch (Exception ex) {
                postMessage(2300);
            }
        }
    }

    private void handleStartup() {
        try {
            // appCreated is set here as well, since this can run through runAfterStart after 2300
            // already set it.
            AppSettings.appCreated = true;

            // A recreated screen opens no file, so a rotation does not reopen the start file.
            if (savedState != null) {
                return;
            }

            // An intent file takes priority over the last opened file.
            String fileName = StorageHelper.intentFile(this);
            if ((fileName != null) && (fileName.isEmpty() == false)) {
                fromIntent = true;

                ScreenUtil.runNext();
                openPath(fileName);
                return;
            }

            // The last file is offered once per process until the screen is finished.
            if (AppSettings.lastFileHandled == true) {
                return;
            }

            CatalogEntry entry = AppSettings.lastOpenedFile(this);
            if (entry == null) {
                return;
            }
            fileName = entry.toString();
            // The formatted form of the entry is used when the setting asks for it.
            if (AppSettings.isLastFileFormatted() == true) {
                entry.loadFrom(fileName);
                fileName = entry.getFormattedValues();
            }

            // Marked handled before the mode is read, so even mode 0 ends the offer.
            AppSettings.lastFileHandled = true;

            // Option 1 asks before opening the last file, option 2 opens it at once, any other
            // value does nothing.
            int option = AppSettings.startupOpenMode();
            if (option == 1) {
                scheduleLaunch(LaunchAction.OPEN_LAST, fileName);
            }
            else if (option == 2) {
                ScreenUtil.runNext();
                openPath(fileName);
            }
        }
        catch (Exception ex) {
        }
    }

    private void openPath(String path) {
        try {

            closeOverlays();
            if ((path == null) || (path.isEmpty() == true)) {
                return;
            }
            // Only names that CatalogEntry can parse are opened.
            if (CatalogEntry.parse(path) == null) {
                return;
            }

            AppSettings.selectedPath = path;

            // The previous flag goes to the open call while the field reads false, and the finally
            // block restores it, so the field ends unchanged.
            boolean fromIntentPrev = fromIntent;
            try {
                fromIntent = false;
                StorageHelper.getManager().openWithMode(this, handler, path, DisplayType.AUTO, fromIntentPrev);
            }
            finally {
                fromIntent = fromIntentPrev;
            }
        }
        catch (Exception ex) {
        }
    }

    private void finishOrGoBack(boolean longPress) {
        // true asks first through the exit dialog; false exits without asking.
        if (longPress == true) {
            confirmAction(LaunchAction.APP_EXIT);
        }
        else {
            AppSettings.exitApp(this);
        }
    }

    // ==================== 클릭 HOOK ====================

    public void selectTab0(boolean fromPage0) {
        try {
            // Storage roots are rescanned before a fallback to the SD root is chosen.
            refreshStorageDevices();

            // Leaving another tab resets the storage path state. Returning to the folder tab
            // reopens the current folder, or the saved, start or SD root folder when none is open.
            if (AppSettings.selectedTab != 0) {
                StoragePaths.clearPending();
            }

            if (AppSettings.selectedTab != 0) {
                AppSettings.selectedTab = pageAdapter.getSelectedIndex();
                setTabIndex(AppSettings.selectedTab);

                String currentPath = AppSettings.currentFolder;
                // No folder opened yet (another start tab): the saved last folder, then the start
                // folder, before the SD root.
                if (currentPath.isEmpty() == true) {
                    currentPath = AppSettings.getLastPath(activity);
                }
                if (currentPath.isEmpty() == true) {
                    currentPath = AppSettings.defaultPath;
                }
                if (currentPath.isEmpty() == true) {
                    currentPath = FileUtils.resolveStoragePath(activity, "#SD");
                }
                openDevicePath(currentPath);
            }
            else {
                AppSettings.selectedTab = pageAdapter.getSelectedIndex();
                if (fromPage0 == true) {
                    toggleStorageBar();
                }
            }
        }
        catch (Exception ex) {
        }
    }

    public void selectTab1(boolean fromPage1) {
        try {
            // Switching to the tab clears pending storage state and reopens its root; re-selecting
            // only toggles the storage bar when asked.
            if (AppSettings.selectedTab != 1) {
                StoragePaths.clearPending();

                AppSettings.selectedTab = pageAdapter.getSelectedIndex();
                setTabIndex(AppSettings.selectedTab);

                refreshTab1();
            }
            else {
                AppSettings.selectedTab = pageAdapter.getSelectedIndex();
                if (fromPage1 == true) {
                    toggleStorageBar();
                }
            }
        }
        catch (Exception ex) {
        }
    }

    public void selectTab2(boolean fromPage2) {
        try {
            if (AppSettings.selectedTab != 2) {
                StoragePaths.clearPending();
            }

            if (AppSettings.selectedTab != 2) {
                AppSettings.selectedTab = pageAdapter.getSelectedIndex();
                setTabIndex(AppSettings.selectedTab);

                refreshTab2();
            }
            else {
                AppSettings.selectedTab = pageAdapter.getSelectedIndex();
                if (fromPage2 == true) {
                    toggleStorageBar();
                }
            }
        }
        catch (Exception ex) {
        }
    }

    public void selectTab3(boolean fromPage3) {
        try {
            if (AppSettings.selectedTab != 3) {
                StoragePaths.clearPending();
            }

            if (AppSettings.selectedTab != 3) {
                AppSettings.selectedTab = pageAdapter.getSelectedIndex();
                setTabIndex(AppSettings.selectedTab);

                refreshTab3();
            }
            else {
                AppSettings.selectedTab = pageAdapter.getSelectedIndex();
                if (fromPage3 == true) {
                    toggleStorageBar();
                }
            }
        }
        catch (Exception ex) {
        }
    }

    public void selectTab4(boolean fromPage4) {
        try {
            if (AppSettings.selectedTab != 4) {
                StoragePaths.clearPending();
            }

            // A search page that already has results only redraws, so switching back does not run
            // the search again.
            try {
                if (controllerAt(4) != null) {
                    TreeSelectionController MST = controllerAt(4);
                    if (MST.getCount() > 0) {
                        AppSettings.selectedTab = pageAdapter.getSelectedIndex();
                        setTabIndex(AppSettings.selectedTab);

                        controllerAt(4).refreshDisplay();
                        return;
                    }
                }
            }
            catch (Exception ex) {
            }

            // With no results the search page reopens its root; re-selecting only toggles the
            // storage bar when asked.
            if (AppSettings.selectedTab != 4) {
                AppSettings.selectedTab = pageAdapter.getSelectedIndex();
                setTabIndex(AppSettings.selectedTab);

                refreshTab4();
            }
            else {
                AppSettings.selectedTab = pageAdapter.getSelectedIndex();

                if (fromPage4 == true) {
                    toggleStorageBar();
                }
            }
        }
        catch (Exception ex) {
        }
    }

    public void onNoActionClick(View view) {
        // Intentionally empty.
    }

    public void onCloseDlalogAll(View view) {
        // All three layers close together.
        AppSettings.closeDownloadLayer(this);
        hideDeviceMoveLayer();
        closeOverlays();
    }

    public void onOption(View view) {
        try {
            // Options belong to the page the pager shows, not the stored tab.
            pageAdapter.getPage(viewPager.getCurrentItem()).showOptions(view);
        }
        catch (Exception ex) {
        }
    }

    public void btnMainDevice_AddClick(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        Menu menu = popup.getMenu();

        // Ids 40 to 48 go to onAddMenuItem; the Dropbox and Google Drive items take array entries
        // 5 and 4, out of index order.
        MenuItem item_onefile_local = menu.add(1, 48, 0, FileUtils.getStringArrayItem(this, R.array.arrPopupFtpAdd, 0));
        MenuItem item_onefile_ftp = menu.add(1, 40, 0, FileUtils.getStringArrayItem(this, R.array.arrPopupFtpAdd, 1));
        MenuItem item_onefile_sftp = menu.add(1, 41, 0, FileUtils.getStringArrayItem(this, R.array.arrPopupFtpAdd, 2));
        MenuItem item_onefile_smb = menu.add(1, 42, 0, FileUtils.getStringArrayItem(this, R.array.arrPopupFtpAdd, 3));
        MenuItem item_onefile_dropbox = menu.add(1, 44, 0, FileUtils.getStringArrayItem(this, R.array.arrPopupFtpAdd, 5));
        MenuItem item_onefile_gdrive = menu.add(1, 43, 0, FileUtils.getStringArrayItem(this, R.array.arrPopupFtpAdd, 4));
        MenuItem item_onefile_webdav = menu.add(1, 45, 0, FileUtils.getStringArrayItem(this, R.array.arrPopupFtpAdd, 6));
        MenuItem item_onefile_onedrive = menu.add(1, 46, 0, FileUtils.getStringArrayItem(this, R.array.arrPopupFtpAdd, 7));
        MenuItem item_onefile_onedrivebiz = menu.add(1, 47, 0, FileUtils.getStringArrayItem(this, R.array.arrPopupFtpAdd, 8));

        // Each item is enabled by the same support check that its add method makes again.
        item_onefile_local.setEnabled(true);
        item_onefile_ftp.setEnabled(FtpStorage.isModernAndroid());
        item_onefile_sftp.setEnabled(SftpStorage.supportsKeyAgreement());
        item_onefile_smb.setEnabled(SmbFileSystem.isKitKatOrLater());
        item_onefile_dropbox.setEnabled(DropboxFileSystem.isSupportedPlatform());
        item_onefile_gdrive.setEnabled(GDriveCache.isKitKatOrLater());
        item_onefile_webdav.setEnabled(WebDavTransfer.isLollipopOrLater());
        item_onefile_onedrive.setEnabled(OneDriveProvider.isApiLevelSupported());
        item_onefile_onedrivebiz.setEnabled(OneDriveBizProvider.isKitKatOrLater());

        popup.setOnMenuItemClickListener((MenuItem item) -> {
            return onAddMenuItem(item);
        });
        popup.setOnDismissListener((PopupMenu menuDismiss) -> {
            onAddMenuDismissed(menuDismiss);
        });
        popup.show();
    }

    public void btnDevice_USB_Click(View v) {
        try {
            refreshStorageDevices();

            // The stored USB path opens unless it is empty or a URI; then the USB root is resolved
            // again.
            String newPath = AppSettings.usbPath;
            if (newPath.isEmpty() || StoragePaths.isUri(activity, newPath)) {
                newPath = FileUtils.resolveStoragePath(activity, "#USB");
            }

            openDevicePath(newPath);
        }
        catch (Exception ex) {
        }
    }

    public void btnDevice_SD_Click(View v) {
        try {
            refreshStorageDevices();

            // The SD button works the same way, with the stored SD path and the SD root.
            String newPath = AppSettings.sdPath;
            if (newPath.isEmpty() || StoragePaths.isUri(activity, newPath)) {
                newPath = FileUtils.resolveStoragePath(activity, "#SD");
            }

            openDevicePath(newPath);
        }
        catch (Exception ex) {
        }
    }

    public void btnDevice_ExtSD_Click(View v) {
        try {
            refreshStorageDevices();

            // The external SD button works the same way, with its stored path and root.
            String newPath = AppSettings.extSdPath;
            if (newPath.isEmpty() || StoragePaths.isUri(activity, newPath)) {
                newPath = FileUtils.resolveStoragePath(activity, "#EXT_SD");
            }

            openDevicePath(newPath);
        }
        catch (Exception ex) {
        }
    }

    public void btnFileDown_CancelClick(View v) {
        // The running transfer is flagged only when the download layer was actually open and now
        // closed.
        if (AppSettings.closeDownloadLayer(activity) == true) {
            StorageHelper.getManager().flag(true);
        }
    }

    public void btnToolBar_ReloadClick(View v) {
        // Taps within 500 ms of the last reload are ignored.
        if ((System.currentTimeMillis() - lastReloadTime) < 500) {
            return;
        }
        lastReloadTime = System.currentTimeMillis();

        reloadCurrent();
    }

    public void btnToolBar_FolderUpClick(View v) {
        // The result is ignored; off the folder tab nothing happens.
        navigateUp();
    }

    public void onMyBannerClick(View view) {
        // The banner link is opened through AppSettings.
        AppSettings.openBannerLink(this);
    }

}
