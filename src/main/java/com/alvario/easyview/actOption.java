/*
 * Settings screen activity that reads every option from AppSettings into its views and writes each
 * user change straight back with AppSettings.save. onCreate loads the settings, inflates the
 * layout, starts the banner and calls applyVisibility, which themes the views, fills them through
 * updateSettingsViews and hides sections that are not available. The main menu opens sub-panels
 * through showSection, which records them newest-first in panelStack; the back key and the close
 * button call popSection to return to the main menu, and only when that fails does the close
 * button finish the activity. Most options follow one pattern: a click handler builds an
 * AlertDialog of choices, and a paired on...Selected method stores the chosen index, refreshes the
 * row and dismisses the dialog, while switches save on every click. Config backup and restore,
 * password setup, touch options, title-bar options and the start folder are handed to dedicated
 * dialogs whose listeners are defined inline here.
 */
package com.alvario.easyview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.dialog.AppTitleOptionDialog;
import com.alvario.easyview.dialog.BackupDialog;
import com.alvario.easyview.dialog.BackupOptionDialog;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.BaseListDialog;
import com.alvario.easyview.dialog.FileSelectDialog;
import com.alvario.easyview.dialog.RestoreDialog;
import com.alvario.easyview.dialog.TouchOptionDialog;
import com.alvario.easyview.ezview.FindCloseAction;
import com.alvario.easyview.ezview.BackgroundFit;
import com.alvario.easyview.ezview.IgnoreCharMode;
import com.alvario.easyview.ezview.PageAnimation;
import com.alvario.easyview.ezview.TapGesture;
import com.alvario.easyview.image.R;

import activity.BaseActivity;

import app.onedrive.FileCache;

import app.settings.AppSettings;
import app.settings.BannerAdManager;
import app.settings.Corner;
import app.settings.CacheRetention;
import app.settings.DisplayFlags;
import app.settings.FileIconType;
import app.settings.FolderIconType;
import app.settings.OpenAction;
import app.settings.PassLockDialog;
import app.settings.ReadAction;
import app.settings.PageAction;
import app.settings.StoragePaths;
import app.settings.ThemeHelper;
import app.settings.TextSize;
import app.settings.TransitionType;
import app.settings.ListMode;

import app.util.ActivityLauncher;
import app.util.BookNavigator;
import app.util.CatalogEntry;
import app.util.FileType;
import app.util.FileUtils;
import app.util.LanguageManager;
import app.util.ServerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Public click handlers in this class take a single View and return void, which is the form
 * Android's layout onClick attribute requires; private on...Checked and on...Selected methods are
 * reached only through listeners attached in code.
 */
public class actOption extends BaseActivity {
    /**
     * Sub-panels opened from the main menu, newest at index 0. showSection inserts at the front
     * and popSection reads index 0 to hide it; the entry is read, not removed, so the list keeps
     * every panel opened during this activity's life.
     */
    private final List<View> panelStack = new ArrayList<>();

    /**
     * Points at this activity so anonymous listener classes can pass it where a Context or
     * Activity is needed, since a bare this inside them would mean the listener object.
     */
    private final actOption activity = this;
    /**
     * Created with the activity; initBanner registers its container and initializes it, onPause
     * and onResume pause and resume the ads, and onDestroy closes it. Every one of these calls
     * sits in its own try block, so an ad failure never stops the settings screen.
     */
    private final BannerAdManager bannerAdManager = new BannerAdManager(this);
    /**
     * Handed to PassLockDialog by showPassRegister and showPassDelete so the password screens can
     * be started from this activity.
     */
    private final ActivityLauncher launcher = new ActivityLauncher(this);

    /**
     * Opens the backup-options dialog. The confirmed DisplayFlags are stored and saved as the new
     * backup flags before any file is written, so the selection persists even when the write then
     * fails. Any exception while building or showing the dialog is swallowed.
     */
    public void ConfigFile_Backup(View v) {
        try {
            BackupOptionDialog dialog = new BackupOptionDialog(this,
                new BackupOptionDialog.BackupListener() {
                    @Override
                    public boolean onConfirm(BackupOptionDialog dialog, DisplayFlags flags) {
                        AppSettings.setBackupFlags(flags);
                        AppSettings.save(activity);

                        // Both storage roots get a trailing slash so the file name below can be
                        // appended directly to either of them.
                        String sdRoot = FileUtils.addTrailingSlash(FileUtils.resolveStoragePath(activity, "#SD"));
                        String esRoot = FileUtils.addTrailingSlash(FileUtils.resolveStoragePath(activity, "#EXT_SD"));
                        // Matching roots, compared without case, would mean writing to the same
                        // place twice, so the second root is blanked.
                        if (esRoot.equalsIgnoreCase(sdRoot)) {
                            esRoot = "";
                        }

                        String path;
                        // Picks the first target and keeps the fallback in sdRoot. Example: roots
                        // "/a/" and "/a/" make esRoot empty, so the file goes to "/a/" and sdRoot
                        // is cleared, leaving no fallback; roots "/a/" and "/b/" send the file to
                        // "/b/" first with "/a/" kept for a retry.
                        if (esRoot.isEmpty()) {
                            path = sdRoot;
                            sdRoot = "";
                        }
                        else {
                            path = esRoot;
                        }

                        // The name is the English app name, an underscore, the current local time
                        // in the yyyyMMdd_HHmmss pattern and the .ezvcfg extension; the same name
                        // is reused for the fallback write.
                        String name = FileUtils.getStringRes(activity, R.string.app_name_eng) + "_"
                                  + FileUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".ezvcfg";

                        // backupConfig reports success as a boolean; the full target is the chosen
                        // root plus the generated name.
                        boolean fResult = AppSettings.backupConfig(activity, path + name);

                        // The second attempt runs only when the first write failed and a distinct
                        // second root survived the checks above.
                        if (!fResult && !sdRoot.isEmpty()) {
                            fResult = AppSettings.backupConfig(activity, sdRoot + name);
                        }

                        // The result goes back to BackupOptionDialog as well as to the user
                        // through a toast, one message for success and one for failure.
                        if (fResult) {
                            FileUtils.showToastResource(activity, R.string.msg_cfg_backup_ok);
                            return true;
                        }
                        else {
                            FileUtils.showToastResource(activity, R.string.msg_cfg_backup_error);
                            return false;
                        }
                    }

                    @Override
                    public void onDismiss(BackupOptionDialog dialog) {
                    }
                });
            dialog.show();
        }
        catch (Exception ignore) { }
    }

    /**
     * Lists saved config backups and restores the one the user picks. The chain is: BackupDialog
     * chooses a file, RestoreDialog chooses what to restore, restoreConfig applies it, and a final
     * alert closes this activity. Exceptions anywhere in setup are swallowed.
     */
    public void ConfigFile_Restore(View v) {
        try {
            // The file list is used here only to decide whether any backup exists; a null or empty
            // result shows the not-found toast instead of opening the picker.
            List<File> files = AppSettings.getBackupFiles(this);

            if (files != null && files.size() > 0) {
                BackupDialog resBackup = new BackupDialog(this,
                    new BaseListDialog.OptionDialogListener() {
                        @Override
                        public boolean onPathChosen(BaseListDialog dialog, String path) {
                            // The chosen path is parsed into a CatalogEntry; if parsing yields
                            // null, false is returned to BackupDialog and no restore dialog opens.
                            CatalogEntry entry = CatalogEntry.parse(path);

                            if (entry != null) {
                                // Copied into a final local so the nested RestoreDialog listener
                                // can still read it after onPathChosen has returned.
                                final String configName = entry.getName();
                                try {
                                    RestoreDialog resRestore = new RestoreDialog(activity,
                                        new RestoreDialog.RestoreListener() {
                                            @Override
                                            public boolean onRestore(RestoreDialog dialog, DisplayFlags flags) {
                                                try {
                                                    // restoreConfig gets the entry's name, the literal
                                                    // true and the flags picked in RestoreDialog; on
                                                    // failure a toast shows and false goes back to
                                                    // RestoreDialog, so nothing else below runs.
                                                    boolean fResult = AppSettings.restoreConfig(activity, configName, true, flags);

                                                    if (!fResult) {
                                                        FileUtils.showToastResource(activity, R.string.msg_cfg_restore_error);
                                                        return false;
                                                    }

                                                    // After a good restore the in-memory settings are
                                                    // reloaded and the stored theme reapplied without
                                                    // forcing, before the confirmation alert is built.
                                                    AppSettings.reloadSettings(activity);
                                                    ThemeHelper.applyStoredTheme(activity, false);

                                                    // AlertBox
                                                    String title = FileUtils.getStringRes(activity, R.string.option_view_cfg_backup);
                                                    // Title and message both come from string resources
                                                    // and are prepared the same way before display.
                                                    String message = FileUtils.getStringRes(activity, R.string.msg_cfg_restore_ok);
                                                    // A '|' in either resource string is turned into a
                                                    // line break, so translators can split lines with
                                                    // that character.
                                                    title = title.replace('|', '\n');
                                                    message = message.replace('|', '\n');
                                                    AlertDialog.Builder builder = FileUtils.createDialogBuilder(activity);
                                                    builder.setTitle(title)
                                                        .setMessage(message)
                                                        .setIcon(android.R.drawable.ic_dialog_info)
                                                        .setPositiveButton(android.R.string.ok,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            }
                                                        );

                                                    // The alert is created rather than shown by the
                                                    // builder so the dismiss listener can be attached
                                                    // before it appears.
                                                    AlertDialog alert = builder.create();
                                                    // finish runs from the dismiss listener, not from
                                                    // the OK button, so any way the alert closes also
                                                    // ends this settings activity.
                                                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            activity.finish();
                                                        }
                                                    });
                                                    // Shown through FileUtils.showDialogWithColor with a
                                                    // fixed colour parsed from a hex string, the same
                                                    // colour used by the fingerprint alert.
                                                    FileUtils.showDialogWithColor(alert, Color.parseColor("#FF212121"));
                                                }
                                                catch (Exception ignore) {
                                                    // An exception after restoreConfig has succeeded
                                                    // still returns false to RestoreDialog, although the
                                                    // restore itself has already been applied.
                                                    return false;
                                                }
                                                return true;
                                            }

                                            @Override
                                            public void onCancel(RestoreDialog dialog) {
                                            }
                                        });
                                    resRestore.show();
                                }
                                catch (Exception ignore) { }

                                // true is returned for every path that parses, even when building
                                // or showing RestoreDialog threw.
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onDismissed(BaseListDialog dialog) {
                            // Closing the backup list reapplies the stored theme without forcing,
                            // whether or not a restore took place.
                            ThemeHelper.applyStoredTheme(activity, false);
                        }
                    });
                // Shown only when at least one backup file was found.
                resBackup.show();
            }
            else {
                FileUtils.showToastResource(this, R.string.msg_file_not_found);
            }
        }
        catch (Exception ignore) { }
    }

    /**
     * Pushes every stored option into its view. Each switch gets setChecked before its listener,
     * and because the handlers are OnClickListeners rather than checked-change listeners, this and
     * any later programmatic setChecked never write back to AppSettings. Every view lookup is
     * null-checked or goes through helpers, so a layout without a given view just skips that
     * option.
     */
    private void updateSettingsViews() {
        // App-version + language
        try {
            // versionName is read from the package manager; NameNotFoundException only prints a
            // stack trace and the version text stays unset.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView v = findViewById(R.id.txtAppVer);
            if (v != null) {
                // The version row shows the option_ver_app string, a space and the version name.
                v.setText(FileUtils.getStringRes(this, R.string.option_ver_app) + " " + pi.versionName);
            }
        }
        catch (PackageManager.NameNotFoundException ne) {
            ne.printStackTrace();
        }

        // Load the saved language
        String appStr = AppSettings.getLanguageName(this, new LanguageManager(this, R.array.arrLang).getSavedLanguage());
        // The label shows the display name of the saved language code, looked up through
        // AppSettings.getLanguageName with a LanguageManager built on arrLang.
        TextView txtViewLang = findViewById(R.id.txtViewLang);
        if (txtViewLang != null) txtViewLang.setText(appStr);

        // The theme row index comes from ThemeHelper.themeToIndex, while txtAppThemeClick computes
        // its own index with a name chain; both have to agree with the order of arrAppTheme.
        FileUtils.setPaddingById(this, R.id.txtAppTheme, R.array.arrAppTheme, ThemeHelper.themeToIndex(AppSettings.getAppTheme()));

        // Each setPaddingById call pairs a row's view id with the string array its dialog offers
        // and the stored index. The same triple is repeated in the matching on...Selected handler
        // after a change, so a new list option needs both places updated.
        FileUtils.setPaddingById(this, R.id.txtScreenRotate, R.array.arrScreenRotate, AppSettings.getScreenRotate());
        FileUtils.setPaddingById(this, R.id.txtFullScreen, R.array.arrFullScreen, AppSettings.getFullScreen());
        FileUtils.setPaddingById(this, R.id.txtKeepScreen, R.array.arrKeepScreen, AppSettings.getKeepScreen());
        FileUtils.setPaddingById(this, R.id.txtBackKey, R.array.arrBackKey, AppSettings.getBackKey());
        // Enum-backed options pass getCode or getValue so the index lines up with the position in
        // the resource array; the handlers convert back with fromCode or fromValue.
        FileUtils.setPaddingById(this, R.id.txtOpenNext, R.array.arrOpenNext, AppSettings.getOpenNext().getCode());
        FileUtils.setPaddingById(this, R.id.txtReadDone, R.array.arrReadDone, AppSettings.getReadDone().getValue());
        FileUtils.setPaddingById(this, R.id.txtOpenStart, R.array.arrOpenStart, AppSettings.getOpenStart());
        // updateMenuTabStart both writes the tab name and shows or hides the start-path row, so it
        // is used here instead of setPaddingById.
        updateMenuTabStart(R.id.txtMenuTabStart, AppSettings.getMenuTabStart());

        // Start path and title-bar summary are derived from several stored values and have their
        // own refresh methods, also called after their dialogs change them.
        updateInitPath();

        updateTitleBar();

        // Each switch block below follows the same order: look up, null-check, set the stored
        // state, then attach the click handler that saves the new state.
        SwitchCompat chkFileFolderSame = findViewById(R.id.chkFileFolderSame);
        if (chkFileFolderSame != null) {
            chkFileFolderSame.setChecked(AppSettings.isFileFolderSame());
            // The lambda captures the switch so the handler reads isChecked from it at click time;
            // the View argument is passed along unused by the handler.
            chkFileFolderSame.setOnClickListener(v -> onFileFolderSameChecked(chkFileFolderSame, v));
        }

        SwitchCompat chkAppPass_FingerPrint = findViewById(R.id.chkAppPass_FingerPrint);
        if (chkAppPass_FingerPrint != null) {
            chkAppPass_FingerPrint.setChecked(AppSettings.isFingerPrintLock());
            chkAppPass_FingerPrint.setOnClickListener(v -> onFingerPrintChecked(chkAppPass_FingerPrint, v));
        }

        SwitchCompat chkModeReader = findViewById(R.id.chkModeReader);
        if (chkModeReader != null) {
            chkModeReader.setChecked(AppSettings.isModeReader());
            chkModeReader.setOnClickListener(v -> onModeReaderChecked(chkModeReader, v));
        }

        SwitchCompat chkSwipeMenuTab = findViewById(R.id.chkSwipeMenuTab);
        if (chkSwipeMenuTab != null) {
            chkSwipeMenuTab.setChecked(AppSettings.isSwipeMenuTab());
            chkSwipeMenuTab.setOnClickListener(v -> onSwipeMenuTabChecked(chkSwipeMenuTab, v));
        }

        SwitchCompat chkFileHighLight = findViewById(R.id.chkFileHighLight);
        if (chkFileHighLight != null) {
            chkFileHighLight.setChecked(AppSettings.isFileHighLight());
            chkFileHighLight.setOnClickListener(v -> onFileHighLightChecked(chkFileHighLight, v));
        }

        SwitchCompat chkFileHighLight_Old = findViewById(R.id.chkFileHighLight_Old);
        if (chkFileHighLight_Old != null) {
            chkFileHighLight_Old.setChecked(AppSettings.isFileHighLightOld());
            chkFileHighLight_Old.setOnClickListener(v -> onFileHighLightOldChecked(chkFileHighLight_Old,  v));
        }

        SwitchCompat chkFileHighLight_Done = findViewById(R.id.chkFileHighLight_Done);
        if (chkFileHighLight_Done != null) {
            chkFileHighLight_Done.setChecked(AppSettings.isFileHighLightDone());
            chkFileHighLight_Done.setOnClickListener(v -> onFileHighLightDoneChecked(chkFileHighLight_Done,  v));
        }

        SwitchCompat chkView_Gesture_Bright = findViewById(R.id.chkView_Gesture_Bright);
        if (chkView_Gesture_Bright != null) {
            chkView_Gesture_Bright.setChecked(AppSettings.isGestureBright());
            chkView_Gesture_Bright.setOnClickListener(v -> onGestureBrightChecked(chkView_Gesture_Bright, v));
        }

        SwitchCompat chkView_Gesture_List = findViewById(R.id.chkView_Gesture_List);
        if (chkView_Gesture_List != null) {
            chkView_Gesture_List.setChecked(AppSettings.isGestureList());
            chkView_Gesture_List.setOnClickListener(v -> onGestureListChecked(chkView_Gesture_List, v));
        }

        // Screen brightness toggle
        boolean fUse = AppSettings.isBrightUse();

        // fUse is read once and used only for this switch's initial state; the brightness bar
        // below is filled regardless of it.
        SwitchCompat chkBrightUse = findViewById(R.id.chkBrightUse);
        if (chkBrightUse != null) {
            chkBrightUse.setChecked(fUse);
            chkBrightUse.setOnClickListener(v -> onBrightUseChecked(chkBrightUse, v));
        }

        // Screen brightness
        SeekBar seekBright = findViewById(R.id.seekScreenBright);
        // The bar is configured only when the layout has it.
        if (seekBright != null) {
            // Range 0 to 100; the stored brightness is set before the listener is attached, so
            // this initial fill does not reach onProgressChanged at all.
            seekBright.setMax(100);
            seekBright.setProgress(AppSettings.getBrightness(this));
            seekBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Change the brightness only when the user actually drags the SeekBar
                    if (fromUser) {
                        // Every drag step stores, saves and applies the value at once, so the
                        // window brightness follows the thumb and no confirm step is needed.
                        AppSettings.setBrightness(activity, progress);
                        AppSettings.save(activity);
                        AppSettings.applyBrightness(activity);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
        }

        SwitchCompat chkFileSortAI = findViewById(R.id.chkFileSortAI);
        if (chkFileSortAI != null) {
            chkFileSortAI.setChecked(AppSettings.isFileSortAI());
            chkFileSortAI.setOnClickListener(v -> onFileSortAiChecked(chkFileSortAI, v));
        }

        SwitchCompat chkShowEpubInfo = findViewById(R.id.chkShowEpubInfo);
        if (chkShowEpubInfo != null) {
            chkShowEpubInfo.setChecked(AppSettings.isShowEpubInfo());
            chkShowEpubInfo.setOnClickListener(v -> onShowEpubInfoChecked(chkShowEpubInfo, v));
        }

        SwitchCompat chkFileSavePos_Never = findViewById(R.id.chkFileSavePos_Never);
        if (chkFileSavePos_Never != null) {
            chkFileSavePos_Never.setChecked(AppSettings.isFileSavePosNever());
            chkFileSavePos_Never.setOnClickListener(v -> onFileSavePosNeverChecked(chkFileSavePos_Never, v));
        }

        SwitchCompat chkFileVolKey = findViewById(R.id.chkFileVolKey);
        if (chkFileVolKey != null) {
            chkFileVolKey.setChecked(AppSettings.isFileVolKey());
            chkFileVolKey.setOnClickListener(v -> onFileVolKeyChecked(chkFileVolKey, v));
        }

        SwitchCompat chkFileSharePos = findViewById(R.id.chkFileSharePos);
        if (chkFileSharePos != null) {
            chkFileSharePos.setChecked(AppSettings.isFileSharePos());
            chkFileSharePos.setOnClickListener(v -> onFileSharePosChecked(chkFileSharePos, v));
        }

        SwitchCompat chkSPen_Use = findViewById(R.id.chkSPen_Use);
        if (chkSPen_Use != null) {
            chkSPen_Use.setChecked(AppSettings.isSPenUse());
            chkSPen_Use.setOnClickListener(v -> onSPenUseChecked(chkSPen_Use, v));
        }

        SwitchCompat chkShowProcessMsg = findViewById(R.id.chkShowProcessMsg);
        if (chkShowProcessMsg != null) {
            chkShowProcessMsg.setChecked(AppSettings.isShowProcessMsg());
            chkShowProcessMsg.setOnClickListener(v -> onShowProcessMsgChecked(chkShowProcessMsg, v));
        }

        SwitchCompat chkMuteTouchSound = findViewById(R.id.chkMuteTouchSound);
        if (chkMuteTouchSound != null) {
            chkMuteTouchSound.setChecked(AppSettings.isMuteTouchSound());
            chkMuteTouchSound.setOnClickListener(v -> onMuteTouchSoundChecked(chkMuteTouchSound, v));
        }

        // Network
        SwitchCompat chkNetwork_List_Wifi = findViewById(R.id.chkNetwork_List_Wifi);
        if (chkNetwork_List_Wifi != null) {
            chkNetwork_List_Wifi.setChecked(AppSettings.isNetworkListWifi());
            chkNetwork_List_Wifi.setOnClickListener(v -> onNetworkListWifiChecked(chkNetwork_List_Wifi, v));
        }

        SwitchCompat chkNetwork_Down_Wifi = findViewById(R.id.chkNetwork_Down_Wifi);
        if (chkNetwork_Down_Wifi != null) {
            chkNetwork_Down_Wifi.setChecked(AppSettings.isNetworkDownWifi());
            chkNetwork_Down_Wifi.setOnClickListener(v -> onNetworkDownWifiChecked(chkNetwork_Down_Wifi, v));
        }

        SwitchCompat chkNetwork_FileDownAll = findViewById(R.id.chkNetwork_FileDownAll);
        if (chkNetwork_FileDownAll != null) {
            chkNetwork_FileDownAll.setChecked(AppSettings.isNetworkFileDownAll());
            chkNetwork_FileDownAll.setOnClickListener(v -> onNetworkFileDownAllChecked(chkNetwork_FileDownAll, v));
        }

        // cache
        FileUtils.setPaddingById(this, R.id.txtCacheTimeDown, R.array.arrCacheTime, AppSettings.getCacheTimeDown().getValue());
        // Download cache and general cache times share arrCacheTime, so both rows use the same set
        // of choices with separate stored values.
        FileUtils.setPaddingById(this, R.id.txtCacheTime, R.array.arrCacheTime, AppSettings.getCacheTime().getValue());

        // B&W mode
        FileUtils.setPaddingById(this, R.id.txtModeBW, R.array.arrModeBW, AppSettings.getModeBW());

        // software key colour
        FileUtils.setPaddingById(this, R.id.txtSoftKeyColor, R.array.arrSoftKeyColor, AppSettings.getSoftKeyColor());

        // File list
        FileUtils.setPaddingById(this, R.id.txtFileIconType, R.array.arrFileIconType, AppSettings.getFileIconType().getValue());
        // Icon size uses arrThumbSize together with a TextSize-valued setting, read back through
        // getValue.
        FileUtils.setPaddingById(this, R.id.txtFileIconSize, R.array.arrThumbSize, AppSettings.getFileIconSize().getValue());
        FileUtils.setPaddingById(this, R.id.txtFolderIconType, R.array.arrFolderIconType, AppSettings.getFolderIconType().getValue());
        FileUtils.setPaddingById(this, R.id.txtZipFile_Folder, R.array.arrZipFile_Folder, AppSettings.getZipFileFolder().getValue());

        FileUtils.setPaddingById(this, R.id.txtFileCloseConfirm, R.array.arrFileClose, AppSettings.getFileCloseConfirm());
        // History max has its own helper that writes to the view, because it is not displayed as
        // an array index.
        AppSettings.showHistoryMax(this, findViewById(R.id.txtHistoryMax));
        FileUtils.setPaddingById(this, R.id.txtFileOverWrite, R.array.arrFileOverWrite, AppSettings.getFileOverWrite());
        FileUtils.setPaddingById(this, R.id.txtViewFileSort, R.array.arrViewFileSort, AppSettings.getViewFileSort());

        // Option button
        FileUtils.setPaddingById(this, R.id.txtOptionButton_Position, R.array.arrButtonPosition, AppSettings.getButtonPosition().getValue());
        FileUtils.setPaddingById(this, R.id.txtOptionButton_Transparent, R.array.arrButtonTransparency, AppSettings.getButtonTransparency());

        // File animation
        FileUtils.setPaddingById(this, R.id.txtView_FileAni, R.array.arrPageAni, AppSettings.getFileAni().getValue());

        // S Pen
        FileUtils.setPaddingById(this, R.id.txtSPen_Button, R.array.arrSPenType, AppSettings.getSPenButton().getValue());
        // The S Pen button and both air-action rows share arrSPenType, each with its own stored
        // PageAction.
        FileUtils.setPaddingById(this, R.id.txtSPen_AirVert, R.array.arrSPenType, AppSettings.getSPenAirVert().getValue());
        FileUtils.setPaddingById(this, R.id.txtSPen_AirHorz, R.array.arrSPenType, AppSettings.getSPenAirHorz().getValue());

        // Text view
        FileUtils.setPaddingById(this, R.id.txtTextView_PageMove, R.array.arrTextView_PageMove, AppSettings.getTextPageMove());
        // Text viewer page animation uses the same arrPageAni list as the file animation and the
        // image viewer animation.
        FileUtils.setPaddingById(this, R.id.txtTextView_Ani, R.array.arrPageAni, AppSettings.getTextPageAni().getValue());
        // TTS ignore-character mode is stored as an IgnoreCharMode and shown by its value.
        FileUtils.setPaddingById(this, R.id.txtTextView_TTS_IgnoreChar, R.array.arrTTS_IgnoreChar, AppSettings.getTtsIgnoreChar().getValue());

        // text view - Bluetooth
        FileUtils.setPaddingById(this, R.id.txtTextView_BT_PlayPause, R.array.arrBT_ButtonType, AppSettings.getTextBtPlayPause().getValue());
        // All Bluetooth and volume-key rows, for text and for images, share arrBT_ButtonType with
        // separate ReadAction settings.
        FileUtils.setPaddingById(this, R.id.txtTextView_BT_Prev, R.array.arrBT_ButtonType, AppSettings.getTextBtPrev().getValue());
        FileUtils.setPaddingById(this, R.id.txtTextView_BT_Next, R.array.arrBT_ButtonType, AppSettings.getTextBtNext().getValue());

        FileUtils.setPaddingById(this, R.id.txtTextView_VolKey_Up, R.array.arrBT_ButtonType, AppSettings.getTextVolKeyUp().getValue());
        FileUtils.setPaddingById(this, R.id.txtTextView_VolKey_Down, R.array.arrBT_ButtonType, AppSettings.getTextVolKeyDown().getValue());

        // The viewer back-key rows use arrBackKey_Viewer and a FindCloseAction read back through
        // getCode.
        FileUtils.setPaddingById(this, R.id.txtTextView_BackKey, R.array.arrBackKey_Viewer, AppSettings.getTextBackKey().getCode());
        // Viewer screen-rotate rows take their names from AppSettings.getScreenRotateNames rather
        // than a resource array, through updateScreenRotate.
        updateScreenRotate(R.id.txtTextView_ScreenRotate, AppSettings.getTextScreenRotate());

        // image view
        updateScreenRotate(R.id.txtImageView_ScreenRotate, AppSettings.getImageScreenRotate());

        // image view - bluetooth
        FileUtils.setPaddingById(this, R.id.txtImageView_BT_PlayPause, R.array.arrBT_ButtonType, AppSettings.getImageBtPlayPause().getValue());
        // Image viewer Bluetooth rows mirror the text viewer rows above with their own stored
        // values.
        FileUtils.setPaddingById(this, R.id.txtImageView_BT_Prev, R.array.arrBT_ButtonType, AppSettings.getImageBtPrev().getValue());
        FileUtils.setPaddingById(this, R.id.txtImageView_BT_Next, R.array.arrBT_ButtonType, AppSettings.getImageBtNext().getValue());

        FileUtils.setPaddingById(this, R.id.txtImageView_VolKey_Up, R.array.arrBT_ButtonType, AppSettings.getImageVolKeyUp().getValue());
        FileUtils.setPaddingById(this, R.id.txtImageView_VolKey_Down, R.array.arrBT_ButtonType, AppSettings.getImageVolKeyDown().getValue());

        // Image viewer back key and background colour follow the same index pattern as the text
        // viewer rows.
        FileUtils.setPaddingById(this, R.id.txtImageView_BackKey, R.array.arrBackKey_Viewer, AppSettings.getImageBackKey().getCode());
        FileUtils.setPaddingById(this, R.id.txtImageView_BackColor, R.array.arrBackColor, AppSettings.getImageBackColor());

        // image view - Gesture
        FileUtils.setPaddingById(this, R.id.txtImageView_PageMove, R.array.arrImageView_PageMove, AppSettings.getImagePageMove());
        // Image horizontal swipe and page-move rows store plain int indices.
        FileUtils.setPaddingById(this, R.id.txtImageView_PageHorz, R.array.arrImageView_Swipe_Horz, AppSettings.getImagePageHorz());
        FileUtils.setPaddingById(this, R.id.txtImageView_Ani, R.array.arrPageAni, AppSettings.getImagePageAni().getValue());

        //TTS
        SwitchCompat chkTTS_LangSelect = findViewById(R.id.chkTextView_TTS_LangSelect);
        // TTS switches follow the same set-then-listen order as the rest.
        if (chkTTS_LangSelect != null) {
            chkTTS_LangSelect.setChecked(AppSettings.isTtsLangSelect());
            chkTTS_LangSelect.setOnClickListener(v -> onTtsLangSelectChecked(chkTTS_LangSelect, v));
        }

        SwitchCompat chkTTS_TelStop = findViewById(R.id.chkTextView_TTS_TelStop);
        if (chkTTS_TelStop != null) {
            chkTTS_TelStop.setChecked(AppSettings.isTtsTelStop());
            chkTTS_TelStop.setOnClickListener(v -> onTtsTelStopChecked(chkTTS_TelStop, v));
        }

        SwitchCompat chkTTS_Noti = findViewById(R.id.chkTextView_TTS_Noti);
        if (chkTTS_Noti != null) {
            chkTTS_Noti.setChecked(AppSettings.isTtsNoti());
            chkTTS_Noti.setOnClickListener(v -> onTtsNotiChecked(chkTTS_Noti, v));
        }

        // text view - text file
        SwitchCompat chkTextView_ImgUse = findViewById(R.id.chkTextView_ImgUse);
        // Text-image use is the one switch whose handler also clears files, see
        // onTextImgUseChecked.
        if (chkTextView_ImgUse != null) {
            chkTextView_ImgUse.setChecked(AppSettings.isTextImageUse());
            chkTextView_ImgUse.setOnClickListener(v -> onTextImgUseChecked(chkTextView_ImgUse, v));
        }

        SwitchCompat chkTextView_EpubFontUse = findViewById(R.id.chkTextView_EpubFontUse);
        if (chkTextView_EpubFontUse != null) {
            chkTextView_EpubFontUse.setChecked(AppSettings.isEpubFontUse());
            chkTextView_EpubFontUse.setOnClickListener(v -> onEpubFontUseChecked(chkTextView_EpubFontUse, v));
        }

        SwitchCompat chkTextView_EpubLinkUse = findViewById(R.id.chkTextView_EpubLinkUse);
        if (chkTextView_EpubLinkUse != null) {
            chkTextView_EpubLinkUse.setChecked(AppSettings.isEpubLinkUse());
            chkTextView_EpubLinkUse.setOnClickListener(v -> onEpubLinkUseChecked(chkTextView_EpubLinkUse, v));
        }

        // text view - bluetooth
        SwitchCompat chkTextView_BT_Use = findViewById(R.id.chkTextView_BT_Use);
        // Text viewer Bluetooth switches; the keep-connect one is blocked for non-pro installs in
        // its handler, not here.
        if (chkTextView_BT_Use != null) {
            chkTextView_BT_Use.setChecked(AppSettings.isTextBtUse());
            chkTextView_BT_Use.setOnClickListener(v -> onTextBtUseChecked(chkTextView_BT_Use, v));
        }

        SwitchCompat chkTextView_BT_KeepConnect = findViewById(R.id.chkTextView_BT_KeepConnect);
        if (chkTextView_BT_KeepConnect != null) {
            chkTextView_BT_KeepConnect.setChecked(AppSettings.isTextBtKeepConnect());
            chkTextView_BT_KeepConnect.setOnClickListener(v -> onTextBtKeepConnectChecked(chkTextView_BT_KeepConnect, v));
        }

        SwitchCompat chkTextView_TouchReverse = findViewById(R.id.chkTextView_TouchReverse);
        if (chkTextView_TouchReverse != null) {
            chkTextView_TouchReverse.setChecked(AppSettings.isTextTouchReverse());
            chkTextView_TouchReverse.setOnClickListener(v -> onTextTouchReverseChecked(chkTextView_TouchReverse, v));
        }

        SwitchCompat chkTextView_ScrollSmooth = findViewById(R.id.chkTextView_ScrollSmooth);
        if (chkTextView_ScrollSmooth != null) {
            chkTextView_ScrollSmooth.setChecked(AppSettings.isTextScrollSmooth());
            chkTextView_ScrollSmooth.setOnClickListener(v -> onTextScrollSmoothChecked(chkTextView_ScrollSmooth, v));
        }

        SwitchCompat chkTextView_PagePrevLine = findViewById(R.id.chkTextView_PagePrevLine);
        if (chkTextView_PagePrevLine != null) {
            chkTextView_PagePrevLine.setChecked(AppSettings.isTextPagePrevLine());
            chkTextView_PagePrevLine.setOnClickListener(v -> onTextPagePrevLineChecked(chkTextView_PagePrevLine, v));
        }

        // text view - Gesture
        SwitchCompat chkTextView_DragPage = findViewById(R.id.chkTextView_DragPage);
        // Text viewer gesture switches, each saving its own flag on click.
        if (chkTextView_DragPage != null) {
            chkTextView_DragPage.setChecked(AppSettings.isTextDragPage());
            chkTextView_DragPage.setOnClickListener(v -> onTextDragPageChecked(chkTextView_DragPage, v));
        }

        SwitchCompat chkTextView_PageHorz = findViewById(R.id.chkTextView_PageHorz);
        if (chkTextView_PageHorz != null) {
            chkTextView_PageHorz.setChecked(AppSettings.isTextPageHorz());
            chkTextView_PageHorz.setOnClickListener(v -> onTextPageHorzChecked(chkTextView_PageHorz, v));
        }

        SwitchCompat chkTextView_ZoomVert = findViewById(R.id.chkTextView_ZoomVert);
        if (chkTextView_ZoomVert != null) {
            chkTextView_ZoomVert.setChecked(AppSettings.isTextZoomVert());
            chkTextView_ZoomVert.setOnClickListener(v -> onTextZoomVertChecked(chkTextView_ZoomVert, v));
        }

        SwitchCompat chkTextView_ZoomHorz = findViewById(R.id.chkTextView_ZoomHorz);
        if (chkTextView_ZoomHorz != null) {
            chkTextView_ZoomHorz.setChecked(AppSettings.isTextZoomHorz());
            chkTextView_ZoomHorz.setOnClickListener(v -> onTextZoomHorzChecked(chkTextView_ZoomHorz, v));
        }

        // Check box
        SwitchCompat chkImageTouchReverse = findViewById(R.id.chkImageView_TouchReverse);
        // Image viewer switches mirror the text viewer ones, with their own stored flags.
        if (chkImageTouchReverse != null) {
            chkImageTouchReverse.setChecked(AppSettings.isImageTouchReverse());
            chkImageTouchReverse.setOnClickListener(v -> onImageTouchReverseChecked(chkImageTouchReverse, v));
        }

        SwitchCompat chkImageBtUse = findViewById(R.id.chkImageView_BT_Use);
        if (chkImageBtUse != null) {
            chkImageBtUse.setChecked(AppSettings.isImageBtUse());
            chkImageBtUse.setOnClickListener(v -> onImageBtUseChecked(chkImageBtUse, v));
        }

        SwitchCompat chkImageBtKeepConnect = findViewById(R.id.chkImageView_BT_KeepConnect);
        if (chkImageBtKeepConnect != null) {
            chkImageBtKeepConnect.setChecked(AppSettings.isImageBtKeepConnect());
            chkImageBtKeepConnect.setOnClickListener(v -> onImageBtKeepConnectChecked(chkImageBtKeepConnect, v));
        }

        SwitchCompat chkImageDragPage = findViewById(R.id.chkImageView_DragPage);
        if (chkImageDragPage != null) {
            chkImageDragPage.setChecked(AppSettings.isImageDragPage());
            chkImageDragPage.setOnClickListener(v -> onImageDragPageChecked(chkImageDragPage, v));
        }

        SwitchCompat chkImageZoomKeep = findViewById(R.id.chkImageView_ZoomKeep);
        if (chkImageZoomKeep != null) {
            chkImageZoomKeep.setChecked(AppSettings.isImageZoomKeep());
            chkImageZoomKeep.setOnClickListener(v -> onImageZoomKeepChecked(chkImageZoomKeep, v));
        }

        SwitchCompat chkImagePageMoveZoomIgnore = findViewById(R.id.chkImageView_PageMove_ZoomIgnore);
        if (chkImagePageMoveZoomIgnore != null) {
            chkImagePageMoveZoomIgnore.setChecked(AppSettings.isImagePageMoveZoomIgnore());
            chkImagePageMoveZoomIgnore.setOnClickListener(v -> onImagePageMoveZoomIgnoreChecked(chkImagePageMoveZoomIgnore, v));
        }
    }

    /**
     * Touch sound is applied first, then the theme is forced, then values are filled and
     * unavailable sections hidden. Sections are only hidden here, and nothing in this activity
     * shows them again.
     */
    private void applyVisibility() {
        AppSettings.applyTouchSound(activity);

        applyTheme(true);

        // apply the configuration set
        updateSettingsViews();

        // hide the purchase entry
        if (AppSettings.isProPurchased()) {
            // Both the purchase row and its separator line are hidden once the pro purchase is
            // recorded.
            FileUtils.hideView(findViewById(R.id.layout_ProBuy));
            FileUtils.hideView(findViewById(R.id.line_ProBuy));
        }

        // hide the text viewer options when not available
        if (!AppSettings.isTextViewerEnabled()) {
            // When the text viewer is not enabled its whole options block is hidden.
            FileUtils.hideView(findViewById(R.id.layout_TextView));
        }

        // hide the image viewer options when not available
        if (!AppSettings.isImageViewerEnabled()) {
            // Same rule for the image viewer block.
            FileUtils.hideView(findViewById(R.id.layout_ImageView));
        }

        // hide the Bluetooth options when not available
        if (!AppSettings.isBluetoothEnabled()) {
            // When Bluetooth is not enabled the Bluetooth subsections of both viewers are hidden,
            // leaving the rest of their blocks visible.
            FileUtils.hideView(findViewById(R.id.layoutOption_Text_BT));
            FileUtils.hideView(findViewById(R.id.layoutOption_Image_BT));
        }
    }

    /**
     * Returns true only when a sub-panel was hidden and the main menu restored; callers use false
     * to fall through, the back key to the default handling and the close button to finish.
     */
    private boolean popSection() {
        boolean result = false;

        try {
            // An empty list means no sub-panel was opened, so false is returned straight away.
            if (panelStack == null || panelStack.size() <= 0) {
                return result;
            }

            // Index 0 holds the newest panel because showSection inserts at the front.
            View prev = panelStack.get(0);
            // If hideView reports false, the title and the main menu stay as they are and false is
            // returned.
            if (!FileUtils.hideView(prev)) {
                return result;
            }

            // restore the main menu title
            FileUtils.setTextRes(findViewById(R.id.txtOptionTitle), R.string.option);
            // The main-menu title is reset before the main layout is shown again, undoing both
            // steps of showSection.
            FileUtils.showView(findViewById(R.id.layoutOption_Main));
            result = true;
        }
        catch(Exception ignore) { }
        // Any exception leaves result false, so the caller falls through as if nothing was open.
        return result;
    }

    /**
     * Opens a sub-panel in place of the main menu and records it for popSection.
     */
    private void showSection(int titleResId, View newView) {
        // A null view, as when the layout lacks the id, is ignored so no entry is recorded.
        if (newView == null) {
            return;
        }

        try {
            // Both branches put the new panel at index 0; on an empty list add and add(0, view)
            // give the same result.
            if (panelStack.size() == 0) {
                panelStack.add(newView);
            }
            else {
                panelStack.add(0, newView);
            }

            // Main menu hidden, title switched to the section's string, then the panel shown;
            // popSection undoes the first two.
            FileUtils.hideView(findViewById(R.id.layoutOption_Main));
            FileUtils.setTextRes(findViewById(R.id.txtOptionTitle), titleResId);
            FileUtils.showView(newView);
        }
        catch(Exception ignore) { }
    }

    /**
     * Applies the stored theme and recolours the option screen's titles, backgrounds, icons and
     * texts by view id.
     */
    private void applyTheme(boolean bForce) {
        ThemeHelper.applyStoredTheme(this, bForce);

        // Without force, the black theme stops after applyStoredTheme; every call in this activity
        // passes true, so everything below always runs from here.
        if (!bForce && ThemeHelper.getThemeName().equalsIgnoreCase("black")) {
            return;
        }

        // Each recolouring step has its own try block so a failure in one leaves the later steps
        // running.
        try { getWindow().setBackgroundDrawableResource(ThemeHelper.activeColors.backgroundRes); }
        catch(Exception ignore) { }

        // Section title views get the btn_round_black background by name.
        try { ThemeHelper.setBackgroundsByIds(this, "btn_round_black", false,
                                              R.id.txtOptionTitle_Design,
                                              R.id.txtOptionTitle_App,
                                              R.id.txtOptionTitle_Network,
                                              R.id.txtOptionTitle_TextView,
                                              R.id.txtOptionTitle_ImageView,
                                              R.id.txtOptionTitle_Pass,
                                              R.id.txtTitle_Option_QA,
                                              R.id.txtTitle_Option_Lic);
        }
        catch(Exception ignore) { }

        // The close button image is set by drawable name, so the theme helper can pick the themed
        // variant.
        ThemeHelper.setImageByViewId(this, R.id.btnOptionClose, "ic_btn_back_close");

        // The background colour is read as a string from the theme's background resource and
        // parsed; a parse failure only skips this step.
        try { ThemeHelper.setViewIdsBackgroundColor(this, true, Color.parseColor(FileUtils.getStringRes(this, ThemeHelper.activeColors.backgroundRes)),
                                              R.id.layoutOption_App,
                                              R.id.layoutOption_Main,
                                              R.id.layoutOption_Design,
                                              R.id.layoutOption_Network,
                                              R.id.layoutOption_Text,
                                              R.id.layoutOption_Image);
        }
        catch(Exception ignore) { }

        // Main-menu labels and the screen title get the white text colour.
        ThemeHelper.setTextColorsById(this, R.color.color_white, R.id.txtOptionTitle,
                                      R.id.txtOption_Design,
                                      R.id.txtOption_App,
                                      R.id.txtOption_Network,
                                      R.id.txtOption_TextView,
                                      R.id.txtOption_ImageView,
                                      R.id.txtOption_ConfigBackup,
                                      R.id.txtOption_PermSD,
                                      R.id.txtOption_ProBuy,
                                      R.id.txtOption_AppDown_Win,
                                      R.id.txtOption_QA,
                                      R.id.txtOption_Lic);

        // Main-menu info lines get the help text colour.
        ThemeHelper.setTextColorsById(this, R.color.color_white_help, R.id.txtOption_Design_Info,
                                      R.id.txtOption_Network_Info,
                                      R.id.txtOption_ConfigBackup_Info,
                                      R.id.txtOption_PermSD_Info);

        // Menu icons are all assigned by drawable name through ThemeHelper.setImageByViewId.
        ThemeHelper.setImageByViewId(this, R.id.imgOption_Design, "ic_device_sd");
        ThemeHelper.setImageByViewId(this, R.id.imgOption_App, "ic_file_folder");
        ThemeHelper.setImageByViewId(this, R.id.imgOption_Network, "ic_device_ftp");
        ThemeHelper.setImageByViewId(this, R.id.imgOption_TextView, "ic_file_txt");
        ThemeHelper.setImageByViewId(this, R.id.imgOption_ImageView, "ic_file_img");
        ThemeHelper.setImageByViewId(this, R.id.imgOption_PermSD, "ic_btn_sd_usb");

        // Promotion settings
        ThemeHelper.setImageByViewId(this, R.id.imgOption_ProBuy, "ic_app_pro");

        ThemeHelper.setImageByViewId(this, R.id.imgOption_QA, "ic_btn_chat");
        ThemeHelper.setImageByViewId(this, R.id.imgOption_Lic, "ic_btn_lic");

        // Every label, switch and value view in the sub-panels is listed here; a view added to the
        // layout gets no themed text colour unless it is added to this list or to the help-colour
        // list below.
        ThemeHelper.setTextColorsById(this, R.color.color_white,
            R.id.txtDialogAppName, R.id.txtAppVer, R.id.txtViewLangInfo, R.id.txtViewLang,
            R.id.txtAppTheme_Info, R.id.txtAppTheme, R.id.txtOption_ConfigBackup,
            R.id.txtCacheDeleteInfo, R.id.txtIconCacheDeleteInfo, R.id.txtDownCacheDeleteInfo,
            R.id.txtOption_PermSD, R.id.txtScreenRotateInfo, R.id.txtScreenRotate,
            R.id.txtFullScreenInfo, R.id.txtFullScreen, R.id.txtKeepScreenInfo,
            R.id.txtKeepScreen, R.id.txtViewTitleBarInfo, R.id.txtViewTitleBar,
            R.id.txtBackKeyInfo, R.id.txtBackKey, R.id.txtOpenNextInfo, R.id.txtOpenNext,
            R.id.txtReadDoneInfo, R.id.txtReadDone, R.id.chkFileFolderSame,
            R.id.txtView_FileAni_Name, R.id.txtView_FileAni,
            R.id.txtAppStartInfo, R.id.txtOpenStartInfo, R.id.txtOpenStart,
            R.id.txtMenuTabStartInfo, R.id.txtMenuTabStart, R.id.txtInitPath_Info,
            R.id.txtInitPath, R.id.txtAppPassword, R.id.txtAppPass, R.id.chkAppPass_FingerPrint,
            R.id.txtView_Etc, R.id.txtModeBW_Name, R.id.txtModeBW, R.id.chkModeReader,
            R.id.txtSoftKeyColor_Name, R.id.txtSoftKeyColor,
            R.id.txtView_OptionButton, R.id.txtOptionButton_Position_Name, R.id.txtOptionButton_Position,
            R.id.txtOptionButton_Transparent_Name, R.id.txtOptionButton_Transparent,
            R.id.txtFileIconTypeInfo, R.id.txtFileIconType,
            R.id.txtFileIconSizeInfo, R.id.txtFileIconSize,
            R.id.txtFolderIconType_Name, R.id.txtFolderIconType,
            R.id.txtZipFile_Folder_Name, R.id.txtZipFile_Folder,
            R.id.chkFileSavePos_Never,  R.id.chkFileVolKey, R.id.chkSPen_Use,
            R.id.txtSPen_Button_Name,  R.id.txtSPen_Button, R.id.txtSPen_AirVert_Name,
            R.id.txtSPen_AirVert, R.id.txtSPen_AirHorz_Name, R.id.txtSPen_AirHorz,
            R.id.chkFileSharePos, R.id.txtFileCloseConfirmInfo, R.id.txtFileCloseConfirm,
            R.id.txtHistoryMax_Info, R.id.txtHistoryMax, R.id.txtView_Gesture,
            R.id.chkView_Gesture_Bright, R.id.chkView_Gesture_List, R.id.txtView_Gesture_Bright_Vert,
            R.id.txtView_Gesture_Bright_Horz, R.id.txtBrightUse, R.id.chkBrightUse,
            R.id.txtView_FileList, R.id.chkSwipeMenuTab,
            R.id.chkFileHighLight, R.id.chkFileHighLight_Old, R.id.chkFileHighLight_Done,
            R.id.txtViewFileSort_Name, R.id.txtViewFileSort, R.id.chkFileSortAI,
            R.id.chkShowProcessMsg, R.id.txtTextView_PageMove_Name,
            R.id.chkShowEpubInfo, R.id.txtFileManagerTitle, R.id.txtFileOverWriteInfo,
            R.id.txtFileOverWrite,  R.id.txtView_Network, R.id.chkNetworkType,
            R.id.chkNetwork_List_Wifi, R.id.chkNetwork_Down_Wifi, R.id.chkNetwork_FileDownAll,
            R.id.txtCacheOption, R.id.txtCacheTimeDownInfo, R.id.txtCacheTimeDown,
            R.id.txtCacheTimeInfo, R.id.txtCacheTime,
            R.id.txtTextView_PageMove, R.id.txtTextView_Touch, R.id.txtTextView_TouchEtc,
            R.id.txtTextView_Ani_Name, R.id.txtTextView_Ani, R.id.txtTextView_TTS,
            R.id.chkTextView_TTS_LangSelect, R.id.chkTextView_TTS_TelStop, R.id.chkTextView_TTS_Noti,
            R.id.txtTextView_TTS_IgnoreChar_Name, R.id.txtTextView_TTS_IgnoreChar, R.id.chkTextView_TTS_SpecIgnore,
            R.id.txtTextView_ImgUse_Title, R.id.chkTextView_ImgUse, R.id.txtTextView_EpubFontUse_Title,
            R.id.chkTextView_EpubFontUse,  R.id.chkTextView_EpubLinkUse,
            R.id.txtTextView_BT, R.id.chkTextView_BT_Use, R.id.chkTextView_BT_KeepConnect,
            R.id.txtTextView_BT_PlayPause, R.id.txtTextView_BT_PlayPause_info,
            R.id.txtTextView_BT_Prev, R.id.txtTextView_BT_Prev_info,
            R.id.txtTextView_BT_Next, R.id.txtTextView_BT_Next_info,
            R.id.txtTextView_VolKey_Up, R.id.txtTextView_VolKey_Up_info,
            R.id.txtTextView_VolKey_Down, R.id.txtTextView_VolKey_Down_info,
            R.id.txtTextView_BackKey, R.id.txtTextView_BackKey_info,
            R.id.txtTextView_Etc, R.id.chkTextView_TouchReverse,
            R.id.chkTextView_ScrollSmooth, R.id.chkTextView_PagePrevLine, R.id.txtTextView_ScreenRotateInfo,
            R.id.txtTextView_ScreenRotate, R.id.chkTextView_DragPage, R.id.chkTextView_PageHorz,
            R.id.chkTextView_ZoomVert, R.id.chkTextView_ZoomHorz,
            R.id.txtImageView_PageMove_Name, R.id.txtImageView_PageMove,
            R.id.txtView_Gesture_Text_Vert, R.id.txtView_Gesture_Text_Horz,
            R.id.txtImageView_Touch, R.id.txtImageView_Ani_Name, R.id.txtImageView_Ani,
            R.id.txtImageView_BT, R.id.chkImageView_BT_Use, R.id.txtImageView_BT_Info, R.id.chkImageView_BT_KeepConnect,
            R.id.txtImageView_BT_PlayPause, R.id.txtImageView_BT_PlayPause_info,
            R.id.txtImageView_BT_Prev, R.id.txtImageView_BT_Prev_info,
            R.id.txtImageView_BT_Next, R.id.txtImageView_BT_Next_info,
            R.id.txtImageView_VolKey_Up, R.id.txtImageView_VolKey_Up_info,
            R.id.txtImageView_VolKey_Down, R.id.txtImageView_VolKey_Down_info,
            R.id.txtImageView_BackKey, R.id.txtImageView_BackKey_info,
            R.id.txtImageView_Etc, R.id.chkImageView_TouchReverse, R.id.txtImageView_ScreenRotateInfo,
            R.id.txtImageView_ScreenRotate, R.id.txtImageView_BackColor_Name, R.id.txtImageView_BackColor,
            R.id.chkImageView_DragPage, R.id.txtImageView_PageHorz_Name, R.id.txtImageView_PageHorz,
            R.id.chkImageView_ZoomKeep, R.id.chkImageView_PageMove_ZoomIgnore, R.id.txtImageView_EtcInfo,
            R.id.txtBoardQA, R.id.txtOptionTerm, R.id.chkMuteTouchSound);

        // Help and info texts in the sub-panels get the help colour.
        ThemeHelper.setTextColorsById(this, R.color.color_white_help, R.id.txtAppUpdate_Help,
            R.id.txtViewLang2, R.id.txtAppTheme_Help, R.id.txtOption_ConfigBackup_Info,
            R.id.txtCacheDelete_help, R.id.txtIconCacheDelete_help, R.id.txtDownCacheDelete_help,
            R.id.txtOption_PermSD_Info, R.id.txtScreenRotate_help, R.id.txtFullScreen_help,
            R.id.txtKeepScreen_help, R.id.txtViewTitleBar_help, R.id.txtBackKey_help,
            R.id.txtOpenNext_help, R.id.txtReadDone_help, R.id.txtView_FileAni_Help,
            R.id.txtFileFolderSame_Info, R.id.txtInitPath_help, R.id.txtAppPass_Help, R.id.txtAppPass_FingerPrint_Help,
            R.id.txtModeBW_Info, R.id.txtModeReader_Info, R.id.txtSwipeMenuTab_Help,
            R.id.txtViewFileSort_Info, R.id.txtFileSortAI_Info, R.id.txtShowProcessMsg_Info,
            R.id.txtView_Gesture_Bright_Info, R.id.txtView_Gesture_List_Info,
            R.id.txtTextView_ImgUse_Info, R.id.txtTextView_BT_Info,
            R.id.txtTextView_TTS_TelStop_Help, R.id.txtTextView_TTS_Noti_Help,
            R.id.txtTextView_PageMoveInfo, R.id.txtTextView_TouchInfo, R.id.txtTextView_TouchEtcInfo,
            R.id.txtTextView_AniInfo, R.id.txtImageView_PageMoveInfo,
            R.id.txtImageView_TouchInfo, R.id.txtImageView_AniInfo,
            R.id.txtTextView_TouchReverse_Info, R.id.txtImageView_TouchReverse_Info,
            R.id.txtOption_ConfigBackup_Info, R.id.txtMuteTouchSound_Info,
            R.id.txtNetwork_Down_Wifi_Info, R.id.txtNetwork_FileDownAll_Info);
    }    

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Activity class events
    /////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any exception from the base class is swallowed, and nothing else here reacts to the new
        // configuration.
        try {
            super.onConfigurationChanged(newConfig);
        }
        catch (Exception ignore) { }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: settings are loaded before any view is filled, and the content view
        // is set before initBanner and applyVisibility look views up by id.
        super.onCreate(savedInstanceState);

        // prepareActivity runs right after super.onCreate and before the settings are loaded.
        AppSettings.prepareActivity(this);

        // initialize app settings
        AppSettings.loadSettings(this);

        // System UI is applied with no file type, since this is not a viewer screen.
        AppSettings.applySystemUi(this, null, null, FileType.NONE);
        
        // The layout must exist before anything that calls findViewById.
        setContentView(R.layout.activity_option);

        // Screen settings are applied again on every resume.
        AppSettings.applyScreenSettings(this);

        // initialize the banner viewer
        initBanner();

        // initLayout and prepareLayout run after the banner and before the views are filled and
        // coloured.
        AppSettings.initLayout(this);

        AppSettings.prepareLayout(this);

        // apply the visibility
        applyVisibility();

        // RESULT_CANCELED is the default result; onThemeSelected and onImageBackColorSelected
        // replace it with 1011, which the caller receives when this activity finishes.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        try {
            // The banner is closed before the layout is hidden and before super.onDestroy runs.
            bannerAdManager.close();
        }
        catch(Exception ignore) { }

        // hide the option window
        hideOptionLayout();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open sub-panel; only when popSection returns false does the key
        // reach the default handling, which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popSection()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onPause() {

        // Pending toasts are cancelled and every BaseDialog is dismissed when leaving, so none
        // survives into the next screen.
        FileUtils.cancelToast();

        // AppSettings.pauseActivity runs before dialogs are dismissed and ads paused.
        AppSettings.pauseActivity(this);

        // Only BaseDialog subclasses are dismissed here; plain AlertDialogs built in this class
        // are not part of that call.
        BaseDialog.dismissAll();

        // stop the banner ads
        try {
            // Ads are paused in their own try block so a failure there still lets the layout hide
            // and super.onPause run.
            bannerAdManager.pauseAds(this);
        }
        catch(Exception ignore) { }

        // hide the option window
        hideOptionLayout();
        
        super.onPause();
    }
    
    @Override
    public void onRestart() {
        // The option layout is shown again after a stop; onResume shows it as well.
        super.onRestart();

        // show the option window
        showOptionLayout();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only the base class state is restored; all option values come from AppSettings instead.
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        // Every resume resets storage state and reapplies screen, brightness and touch-sound
        // settings, so the window matches the stored values after returning from another screen.
        super.onResume();

        // Cleared on every resume, so code that checks this flag treats the storage paths as not
        // yet set up.
        StoragePaths.initialized = false;

        AppSettings.applyScreenSettings(this);

        // show the option window
        showOptionLayout();

        // apply the changed settings
        AppSettings.applyBrightness(this);
        // Touch sound is applied here as well as in applyVisibility and after the mute switch
        // changes.
        AppSettings.applyTouchSound(this);

        // resume the banner ads
        try {
            // Ads resume in a try block so an ad failure does not break the resume.
            bannerAdManager.resumeAds(this);
        }
        catch(Exception ignore) { }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the base class state is saved.
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onStop() {
        // hide the option window
        hideOptionLayout();
        
        // The layout is hidden before super.onStop, under the same isHideOnLeave rule as in
        // onPause.
        super.onStop();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Activity class events End
    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes are ignored once the activity is finishing.
        super.onWindowFocusChanged(hasFocus);

        if (isFinishing()) {
            return;
        }
     
        // System UI is reapplied on every focus change, gained or lost.
        AppSettings.applySystemUi(this, null, null, FileType.NONE);

        if (hasFocus) {
            // The soft key colour is applied only when focus is gained.
            AppSettings.applySoftKeyColor(this);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Option window settings
    /////////////////////////////////////////////////////////////////////////////////////////////
    // Show the option window
    private void showOptionLayout() {
        // show the option window
        FileUtils.showView(findViewById(R.id.layoutOption));
    }

    // hide the option window
    private void hideOptionLayout() {
        // The option layout is hidden on leave only when isHideOnLeave is set; otherwise it stays
        // visible.
        if (!AppSettings.isHideOnLeave()) {
            return;
        }

        // Hidden by id; showOptionLayout shows the same view again.
        FileUtils.hideView(findViewById(R.id.layoutOption));
    }

    // initialize the banner viewer.
    private void initBanner() {
        // The ad-free flag is set before the container is registered and the manager initialized;
        // any failure leaves the screen without a banner.
        try {
            bannerAdManager.setSuppressed(AppSettings.isAdFree());
            LinearLayout bannerContainer = findViewById(R.id.layoutBannerMain_Main);
            bannerAdManager.registerContainer(bannerContainer);
            bannerAdManager.initialize(this);
        }
        catch(Exception ignore) { }
    }

    /**
     * Opens the new-password flow; btnAppPassRegClick passes null, and the fingerprint flow passes
     * a listener that updates the switch.
     */
    private void showPassRegister(PassLockDialog.PassListener listener) {
        PassLockDialog.showWithListener(this, launcher, PassLockDialog.PassMode.NEW, listener);
    }

    /**
     * Opens the password-delete flow without a listener.
     */
    private void showPassDelete() {
        PassLockDialog.show(this, launcher, PassLockDialog.PassMode.DEL);
    }

    // click handler that does nothing
    public void onNoActionClick(View v) { }

    // Design setting button
    public void layout_DesignClick(View v) {
        // Each section button opens its panel with a title string; if the layout lacks the panel,
        // showSection ignores the null.
        showSection(R.string.option_title_design, findViewById(R.id.layoutOption_Design));
    }

    //  Application setting button
    public void layout_AppClick(View v) {
        showSection(R.string.option_title_app, findViewById(R.id.layoutOption_App));
    }

    // Network setting button
    public void layout_NetworkClick(View v) {
        showSection(R.string.option_title_network, findViewById(R.id.layoutOption_Network));
    }

    // Button for setting the text viewer
    public void layout_TextViewClick(View v) {
        showSection(R.string.option_title_text, findViewById(R.id.layoutOption_Text));
    }

    // Button to set the image viewer
    public void layout_ImageViewClick(View v) {
        showSection(R.string.option_title_image, findViewById(R.id.layoutOption_Image));
    }

    //  Password setup button
    public void layout_PassClick(View v) {
        showSection(R.string.option_title_privacy, findViewById(R.id.layoutOption_Pass));
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Option window default settings
    /////////////////////////////////////////////////////////////////////////////////////////////
    // close button
    public void btnOptionCloseClick(View v) {
        // The close button backs out of an open sub-panel first and finishes only when nothing
        // could be popped.
        if (!popSection()) {
            finish();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Design setting
    /////////////////////////////////////////////////////////////////////////////////////////////

    // display language settings
    public void txtViewLangClick(View v) {
        // onNoActionClick does nothing with its argument.
        onNoActionClick(v);

        LanguageManager languageManager = AppSettings.getLanguageManager(activity);

        // Nothing opens without a LanguageManager or a saved language.
        if (languageManager == null) {
            return;
        }

        // get language settings
        String saveLang = null;

        // An exception while reading the saved language leaves it null, which also ends the method
        // below.
        try {
            saveLang = languageManager.getSavedLanguage();
        }
        catch(Exception ignore) { }

        if (saveLang == null) {
            return;
        }

        // arrLang holds the language codes; an empty list ends the method.
        List<String> arrLang = FileUtils.getStringArray2(activity, R.array.arrLang);

        if (arrLang.size() <= 0) {
            return;
        }

        // read language settings
        final String[] arrLangName = new String[arrLang.size()];
        // Stays 0 if the saved code is not in the list, so the first entry is preselected.
        int nLangIndex = 0;

        // Builds display names in code order and finds the saved code, case ignored. Example:
        // codes A, B, C with saved b give names for A, B, C and index 1.
        for (int i = 0; i < arrLang.size(); i++) {
        // fill in the language name
            arrLangName[i] = AppSettings.getLanguageName(this, arrLang.get(i));

            if (arrLang.get(i).equalsIgnoreCase(saveLang)) {
                nLangIndex = i;
            }
        }

        // current language
        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        // Single-choice list with the saved language preselected; the choice goes to
        // onLanguageSelected with both arrays.
        builder.setTitle(FileUtils.getStringRes(activity, R.string.language_setting_info))
               .setSingleChoiceItems(arrLangName, nLangIndex, (dialog, which) -> onLanguageSelected(arrLangName, arrLang, dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Stores and saves the chosen code, reloads the language, updates the label and asks for an
     * app restart; the dialog is dismissed in finally even when a step throws.
     */
    private void onLanguageSelected(String[] arrLangName, List<String> arrLang, DialogInterface dialog, int which) {
        try {
            // An index outside the names array returns early, and the finally block still
            // dismisses the dialog.
            if (arrLangName.length <= which) {
                return;
            }

            String lang = arrLang.get(which);
            AppSettings.setLanguage(this, lang);
            AppSettings.save(this);
            // reloadLanguage runs after save, then the label is rewritten with the new code's
            // display name.
            AppSettings.reloadLanguage();

            String langName = AppSettings.getLanguageName(this, lang);
            TextView txtViewLang = findViewById(R.id.txtViewLang);
            if (txtViewLang != null) {
                txtViewLang.setText(langName);
            }

            // The restart toast shows on every successful selection, even when the same language
            // was picked again.
            FileUtils.showToastResource(this, R.string.msg_app_restart_req);
        }
        catch (Exception ignore) { }
        finally {
            dialog.dismiss();
        }
    }
    
    // app theme
    public void txtAppThemeClick(View v) {
        // onNoActionClick is a no-op here as in the other handlers.
        onNoActionClick(v);

        String themeName = AppSettings.getAppTheme();
        // Maps the stored theme name, case ignored, to its position in arrAppTheme: dark 1, light
        // 2, pink 3, brown 4, blue 5. An empty name or any other name, black included, leaves 0.
        int nIndex = 0;

        if (!themeName.isEmpty()) {
            if (themeName.equalsIgnoreCase("dark")) {
                nIndex = 1;
            }
            else if (themeName.equalsIgnoreCase("light")) {
                nIndex = 2;
            }
            else if (themeName.equalsIgnoreCase("pink")) {
                nIndex = 3;
            }
            else if (themeName.equalsIgnoreCase("brown")) {
                nIndex = 4;
            }
            else if (themeName.equalsIgnoreCase("blue")) {
                nIndex = 5;
            }
        }

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        // The theme list comes straight from arrAppTheme with the computed index preselected.
        builder.setTitle(FileUtils.getStringRes(activity, R.string.option_theme))
               .setSingleChoiceItems(R.array.arrAppTheme, nIndex, (dialog, which) -> onThemeSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Reverses the table in txtAppThemeClick: 1 dark, 2 light, 3 pink, 4 brown, 5 blue, and 0 or
     * any other index black. The dialog is dismissed in finally; exceptions are not caught here.
     */
    private void onThemeSelected(DialogInterface dialog, int which) {
        try {
            String themeName;
            switch (which) {
                case 1: themeName = "dark"; break;
                case 2: themeName = "light"; break;
                case 3: themeName = "pink"; break;
                case 4: themeName = "brown"; break;
                case 5: themeName = "blue"; break;
                default: themeName = "black"; break;
            }
            // The name is stored and saved before the theme is applied, so applyTheme reads the
            // new value.
            AppSettings.setAppTheme(themeName);
            AppSettings.save(this);

            // applyTheme(true) recolours this screen at once, then reloadTheme runs.
            applyTheme(true);
            AppSettings.reloadTheme();

            // The row shows the selected index directly rather than reading the setting back.
            FileUtils.setPaddingById(this, R.id.txtAppTheme, R.array.arrAppTheme, which);
            // Result 1011 replaces RESULT_CANCELED, and a restart toast is shown.
            setResult(1011);
            FileUtils.showToastResource(this, R.string.msg_app_restart_req);
        }
        finally {
            dialog.dismiss();
        }
    }
    
    // screen rotation 
    public void txtScreenRotateClick(View v) {
        // Screen rotation uses setItems, so the list marks no current choice; a tap selects and
        // AlertDialog closes the list.
        try {
            onNoActionClick(v);
        
            AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
            builder.setTitle(FileUtils.getStringRes(activity, R.string.option_screen_rotate))
                   .setItems(R.array.arrScreenRotate, (dialog, which) -> onScreenRotateSelected(dialog, which));
            ThemeHelper.styleDialog(builder);
        }
        catch(Exception ignore) { }
    }

    /**
     * Stores and saves the choice, refreshes the row from the stored value and applies the
     * rotation to this screen at once with FileType.NONE.
     */
    private void onScreenRotateSelected(DialogInterface dialog, int which) {
        AppSettings.setScreenRotate(which);
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtScreenRotate, R.array.arrScreenRotate, AppSettings.getScreenRotate());
        AppSettings.applyScreenRotate(this, FileType.NONE);
        dialog.dismiss();
    }
    
    // full screen
    public void txtFullScreenClick(View v) {
        try {
            onNoActionClick(v);

            AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
            // Full screen uses a single-choice list with the stored index preselected.
            builder.setTitle(FileUtils.getStringRes(activity, R.string.option_full_screen))
                   .setSingleChoiceItems(R.array.arrFullScreen, AppSettings.getFullScreen(), (dialog, which) -> onFullScreenSelected(dialog, which));
            ThemeHelper.styleDialog(builder);
        }
        catch(Exception ignore) { }
    }

    /**
     * The choice is stored with false as the third argument, saved and shown.
     */
    private void onFullScreenSelected(DialogInterface dialog, int which) {
        AppSettings.setFullScreen(this, which, false);
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtFullScreen, R.array.arrFullScreen, AppSettings.getFullScreen());

        // Indices 3 and up get a not-supported toast below API level 28, but the choice has
        // already been stored and saved; for example, picking 3 on API 26 saves 3 and then warns.
        if (which >= 3 && Build.VERSION.SDK_INT < 28) {
            FileUtils.showToastResource(this, R.string.msg_not_os_support);
        }
        dialog.dismiss();
    }
    
    // keep the screen on
    public void txtKeepScreenClick(View v) {
        try {
            onNoActionClick(v);

            AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
            // Keep-screen uses a single-choice list with the stored index preselected.
            builder.setTitle(FileUtils.getStringRes(activity, R.string.option_keep_screen))
                   .setSingleChoiceItems(R.array.arrKeepScreen, AppSettings.getKeepScreen(), (dialog, which) -> onKeepScreenSelected(dialog, which));
            ThemeHelper.styleDialog(builder);
        }
        catch(Exception ignore) { }
    }

    private void onKeepScreenSelected(DialogInterface dialog, int which) {
        // On API 30 and later a notice is shown first, then the selection is still stored, saved
        // and applied.
        if (Build.VERSION.SDK_INT >= 30) {
            FileUtils.showToastResource(this, R.string.msg_not_os_support_11);
        }

        AppSettings.setKeepScreen(this, which);
        AppSettings.save(this);
        // applyKeepScreen gets this activity, null and the option layout view, and runs before the
        // row is refreshed.
        AppSettings.applyKeepScreen(this, null, findViewById(R.id.layoutOption));
        FileUtils.setPaddingById(this, R.id.txtKeepScreen, R.array.arrKeepScreen, AppSettings.getKeepScreen());
        dialog.dismiss();
    }
    
    // back key
    public void txtBackKeyClick(View v) {
        try {
            onNoActionClick(v);
        
            AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
            // Back-key choice uses the stored index as preselection.
            builder.setTitle(FileUtils.getStringRes(activity, R.string.option_back_key))
                   .setSingleChoiceItems(R.array.arrBackKey, AppSettings.getBackKey(), (dialog, which) -> onBackKeySelected(dialog, which));
            ThemeHelper.styleDialog(builder);
        }
        catch(Exception ignore) { }
    }

    /**
     * Stores, saves and redisplays; single-choice lists stay open after a tap, which is why every
     * handler of that kind calls dismiss itself.
     */
    private void onBackKeySelected(DialogInterface dialog, int which) {
        AppSettings.setBackKey(which);
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtBackKey, R.array.arrBackKey, AppSettings.getBackKey());
        dialog.dismiss();
    }

    // Open the next file
    public void txtOpenNextClick(View v) {
        try {
            onNoActionClick(v);

            AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
            // The preselection is the stored OpenAction's code.
            builder.setTitle(FileUtils.getStringRes(activity, R.string.option_open_next))
                       .setSingleChoiceItems(R.array.arrOpenNext, AppSettings.getOpenNext().getCode(), (dialog, which) -> onOpenNextSelected(dialog, which));
            ThemeHelper.styleDialog(builder);
        }
        catch(Exception ignore) { }
    }

    /**
     * The index is turned into an OpenAction with fromCode and read back with getCode for display,
     * so the array order must match the codes.
     */
    private void onOpenNextSelected(DialogInterface dialog, int which) {
        AppSettings.setOpenNext(OpenAction.fromCode(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtOpenNext, R.array.arrOpenNext, AppSettings.getOpenNext().getCode());
        dialog.dismiss();
    }

    // action when reading is done
    public void txtReadDoneClick(View v) {
        try {
            onNoActionClick(v);

            AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
            // The preselection is the stored ReadAction's value.
            builder.setTitle(FileUtils.getStringRes(activity, R.string.option_read_done))
                       .setSingleChoiceItems(R.array.arrReadDone, AppSettings.getReadDone().getValue(), (dialog, which) -> onReadDoneSelected(dialog, which));
            ThemeHelper.styleDialog(builder);
        }
        catch(Exception ignore) { }
    }

    /**
     * The index is turned into a ReadAction with fromValue and shown through getValue.
     */
    private void onReadDoneSelected(DialogInterface dialog, int which) {
        AppSettings.setReadDone(ReadAction.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtReadDone, R.array.arrReadDone, AppSettings.getReadDone().getValue());
        dialog.dismiss();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Application settings
    /////////////////////////////////////////////////////////////////////////////////////////////
    
    // same folder configuration 
    private void onFileFolderSameChecked(SwitchCompat chkFileFolderSame, View v) {
        // Saved on every click with the switch's current state.
        AppSettings.setFileFolderSame(chkFileFolderSame.isChecked());
        AppSettings.save(this);
    }

    // fingerprint lock
    private void onFingerPrintChecked(SwitchCompat chkAppPass_FingerPrint, View v) {
        // Turning the fingerprint lock on while no app password exists does not store anything
        // yet; the user is asked to register a password first, and the switch state is settled by
        // the alert's callbacks.
        if (chkAppPass_FingerPrint.isChecked() && AppSettings.getAppPassword(this).isEmpty()) {
            // no password yet: ask to register one first
            AlertDialog alert = FileUtils.createDialogBuilder(activity).setTitle(R.string.password_setting)
                .setMessage(R.string.password_fingerprint_info).setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onFingerPrintPassConfirmed(chkAppPass_FingerPrint, dialog, which))
                .create();
            // Dismissal also follows an OK press, right after the registration flow is started; if
            // no password exists at that moment the switch drops to off and false is saved, and a
            // later onSuccess from the registration listener turns it back on.
            alert.setOnDismissListener(dialog -> onFingerPrintPassDismissed(chkAppPass_FingerPrint, dialog));
            // Shown with the same fixed colour as the restore confirmation.
            FileUtils.showDialogWithColor(alert, Color.parseColor("#FF212121"));
            return;
        }

        // Reached when turning the lock off, or on when a password already exists; the switch
        // state is stored as is.
        AppSettings.setFingerPrintLock(chkAppPass_FingerPrint.isChecked());
        AppSettings.save(this);
    }

    /**
     * OK press in the fingerprint alert: starts password registration with a listener that settles
     * the switch.
     */
    private void onFingerPrintPassConfirmed(SwitchCompat chkAppPass_FingerPrint, DialogInterface dialog, int which) {
        showPassRegister(new PassLockDialog.PassListener() {
            @Override
            public void onSuccess() {
                // Success forces the switch on and stores that state.
                chkAppPass_FingerPrint.setChecked(true);
                AppSettings.setFingerPrintLock(chkAppPass_FingerPrint.isChecked());
                AppSettings.save(activity);
            }

            @Override
            public void onCancel() {
                // Cancel forces the switch off and stores that state, so the lock cannot stay on
                // without a password.
                chkAppPass_FingerPrint.setChecked(false);
                AppSettings.setFingerPrintLock(chkAppPass_FingerPrint.isChecked());
                AppSettings.save(activity);
            }
        });
    }

    /**
     * Runs whenever the alert closes; with a password in place it changes nothing.
     */
    private void onFingerPrintPassDismissed(SwitchCompat chkAppPass_FingerPrint, DialogInterface dialog) {
        if (AppSettings.getAppPassword(activity).isEmpty()) {
            chkAppPass_FingerPrint.setChecked(false);
            AppSettings.setFingerPrintLock(chkAppPass_FingerPrint.isChecked());
            AppSettings.save(activity);
        }
    }

    // app password delete settings
    public void btnAppPassDelClick(View v) {
        // Opens the delete flow; the fingerprint switch is not updated here.
        showPassDelete();
    }

    // application password settings
    public void btnAppPassRegClick(View v) {
        // Registration without a listener, so no switch on this screen changes afterwards.
        showPassRegister(null);
    }

    // start menu tab settings
    public void onOption_AppStart(View v) {
        // The tab names are built in code, in the same order updateMenuTabStart uses: file list,
        // history, favorites, bookmark. Index 0, the file list, is the one that shows the
        // start-path row.
        try {
            onNoActionClick(v);

            String[] arrStartTab = new String[] {
                FileUtils.getStringRes(activity, R.string.filelist_file),
                FileUtils.getStringRes(activity, R.string.filelist_history),
                FileUtils.getStringRes(activity, R.string.filelist_favorite),
                FileUtils.getStringRes(activity, R.string.filelist_bookmark)
            };

            AlertDialog.Builder builder = FileUtils.createDialogBuilder(activity);
            // The stored tab index is preselected; the choice goes to onMenuTabStartSelected.
            builder.setTitle(FileUtils.getStringRes(activity, R.string.option_menu_tab_start))
                   .setSingleChoiceItems(arrStartTab, AppSettings.getMenuTabStart(), (dialog, which) -> onMenuTabStartSelected(dialog, which));
            ThemeHelper.styleDialog(builder);
        }
        catch (Exception ignore) { }
    }

    /**
     * Stores and saves the tab, then updateMenuTabStart refreshes the label and the start-path
     * row's visibility.
     */
    private void onMenuTabStartSelected(DialogInterface dialog, int which) {
        AppSettings.setMenuTabStart(which);
        AppSettings.save(this);
        updateMenuTabStart(R.id.txtMenuTabStart, AppSettings.getMenuTabStart());
        dialog.dismiss();
    }
 
    // start screen path settings
    public void onOption_InitPath(View v) {
        // The folder picker starts at the stored start path after normalizePath.
        try {
            onNoActionClick(v);

            String curPath = StoragePaths.normalizePath(activity, AppSettings.getInitPath(activity));

            // Folder-only picker; only onConfirmed does work, and every other callback returns
            // false.
            new FileSelectDialog(activity, FileSelectDialog.FileFilter.ffFolder, curPath,
                new FileSelectDialog.FileSelectListener() {
                    @Override
                    public void onCancelled(FileSelectDialog dialog) { }

                    @Override
                    public boolean onConfirmed(FileSelectDialog dialog, String filePath) {
                        try {
                            // A path that does not parse returns false and changes nothing.
                            CatalogEntry catalogItem = CatalogEntry.parse(filePath);

                            if (catalogItem == null) {
                                return false;
                            }

                            // The entry is marked with setDeleted(true) before being turned back
                            // into a string and normalized, so the stored path is that string
                            // form.
                            catalogItem.setDeleted(true);
                            filePath = catalogItem.toString();
                            filePath = StoragePaths.normalizePath(activity, filePath);

                            // Stored and saved, then the path row is refreshed through
                            // updateInitPath.
                            AppSettings.setInitPath(activity, filePath);
                            AppSettings.save(activity);

                            // refresh the full-path text view
                            updateInitPath();
                        }
                        catch(Exception ignore) { }
                        // onConfirmed returns false on every path, success included.
                        return false;
                    }

                    // Image-related callbacks of the shared picker have no use here and return
                    // false.
                    @Override
                    public boolean onAlphaChanged(FileSelectDialog dialog, int nAlpha) { return false; }

                    @Override
                    public boolean onBackgroundChanged(FileSelectDialog dialog, int nBackground, boolean isBitmap) { return false; }

                    @Override
                    public boolean onBlackWhiteToggled(FileSelectDialog dialog, boolean isBW) { return false; }

                    @Override
                    public boolean onScaleModeChanged(FileSelectDialog dialog, BackgroundFit sMode) { return false; }

                    @Override
                    public boolean onFileChosen(FileSelectDialog dialog, String filePath) { return false; }

                    @Override
                    public boolean onNoUse(FileSelectDialog dialog) { return false; }
                }
            ).show();
        }
        catch (Exception ignore) { }
    }

    // launch screen path deletion
    public void onOption_InitPath_Delete(View v) {
        // Clearing stores an empty string; updateInitPath then parses it, and if parsing yields
        // null the row shows an empty path.
        try {
            onNoActionClick(v);

            AppSettings.setInitPath(activity, "");
            AppSettings.save(activity);

            updateInitPath();
        }
        catch (Exception ignore) { }
    }

    // what to open on start
    public void onOption_OpenStart(View v) {
        try {
            // Start-open choice uses a single-choice list with the stored index.
            onNoActionClick(v);

            AlertDialog.Builder builder = FileUtils.createDialogBuilder(activity);
            builder.setTitle(FileUtils.getStringRes(activity, R.string.option_open_start))
                   .setSingleChoiceItems(R.array.arrOpenStart, AppSettings.getOpenStart(), (dialog, which) -> onOpenStartSelected(dialog, which));
            ThemeHelper.styleDialog(builder);
        }
        catch (Exception ignore) { }
    }

    /**
     * Stores, saves and redisplays the start-open option.
     */
    private void onOpenStartSelected(DialogInterface dialog, int which) {
        AppSettings.setOpenStart(which);
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtOpenStart, R.array.arrOpenStart, AppSettings.getOpenStart());
        dialog.dismiss();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Network settings
    /////////////////////////////////////////////////////////////////////////////////////////////

    // cache time (download)
    public void txtCacheTimeDownClick(View v) {
        // Download cache retention uses arrCacheTime with the stored CacheRetention value
        // preselected.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(activity, R.string.cache_timeout_down))
               .setSingleChoiceItems(R.array.arrCacheTime, AppSettings.getCacheTimeDown().getValue(), (dialog, which) -> onCacheTimeDownSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * The index becomes a CacheRetention with fromValue and is shown through getValue.
     */
    private void onCacheTimeDownSelected(DialogInterface dialog, int which) {
        AppSettings.setCacheTimeDown(CacheRetention.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtCacheTimeDown, R.array.arrCacheTime, AppSettings.getCacheTimeDown().getValue());
        dialog.dismiss();
    }

    // cache time
    public void txtCacheTimeClick(View v) {
        // General cache retention, same list and same pattern as the download cache.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(activity, R.string.cache_timeout))
               .setSingleChoiceItems(R.array.arrCacheTime, AppSettings.getCacheTime().getValue(), (dialog, which) -> onCacheTimeSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Stores and saves the general cache time and refreshes its row.
     */
    private void onCacheTimeSelected(DialogInterface dialog, int which) {
        AppSettings.setCacheTime(CacheRetention.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtCacheTime, R.array.arrCacheTime, AppSettings.getCacheTime().getValue());
        dialog.dismiss();
    }

    // down folder file delete
    public void txtDownCacheDeleteClick(View v) {
        // Deletes files in the FTP special folder and clears old FileCache entries, then reports
        // the freed size.
        try {
            // protectedPath is cleared before deleting and again in finally, so it is empty after
            // this handler whatever happens.
            FileUtils.protectedPath = "";
            long nDataSize = 0L;

            try {
                // File list
                nDataSize += AppSettings.deleteFolderFiles(activity, StoragePaths.getSpecialPath(activity, ServerInfo.Protocol.FTP), true);
                // Runs only if the folder delete returned; an exception in either call is
                // swallowed and the size stays at what was counted.
                FileCache.clearOld(activity);
            }
            catch(Exception ignore) { }

            // The toast text is the formatted size followed by a fixed English phrase, not a
            // string resource.
            FileUtils.showToastMessage(activity, FileUtils.formatSize(nDataSize) + " of download files deleted.");
        }
        finally {
            FileUtils.protectedPath = "";
        }
    }

    // cache folder file delete
    public void txtCacheDeleteClick(View v) {
        // Deletes the FILE and CACHE special folders and clears old FileCache entries;
        // protectedPath is set only for the duration of this method.
        try {
            // protected path for deletion
            FileUtils.protectedPath = "";

            // The entry comes from AppSettings.copyFilePath; a null result leaves protectedPath
            // empty.
            CatalogEntry catalogItem = CatalogEntry.parse(AppSettings.copyFilePath);

            // The assignment inside the condition gives protectedPath the entry's name, which is
            // cleared again unless StoragePaths.isUri accepts that name. So protectedPath stays
            // set during the deletes only when copyFilePath parses and its name is a URI.
            if (catalogItem != null && !StoragePaths.isUri(activity, (FileUtils.protectedPath = catalogItem.getName()))) {
                FileUtils.protectedPath = "";
            }

            long nDataSize = 0L;

            // Sizes from both folders are summed. There is no inner catch here, unlike the
            // download and thumbnail handlers, so an exception skips the toast and leaves the
            // method after finally has cleared protectedPath.
            nDataSize += AppSettings.deleteFolderFiles(activity, StoragePaths.getSpecialPath(activity, ServerInfo.Protocol.FILE), true);
            nDataSize += AppSettings.deleteFolderFiles(activity, StoragePaths.getSpecialPath(activity, ServerInfo.Protocol.CACHE), true);

            // FileCache.clearOld runs after both folder deletes, as in the other two cache
            // handlers.
            FileCache.clearOld(activity);
            FileUtils.showToastMessage(activity, FileUtils.formatSize(nDataSize) + " of cache files deleted.");
        }
        finally {
            FileUtils.protectedPath = "";
        }
    }

    // thumbnail cache file deletion
    public void txtIconCacheDeleteClick(View v) {
        // Thumbnail cache: deletes the ICON special folder and clears old FileCache entries.
        try {
            FileUtils.protectedPath = "";
            long nDataSize = 0L;

            try {
                // thumbnail
                nDataSize += AppSettings.deleteFolderFiles(activity, StoragePaths.getSpecialPath(activity, ServerInfo.Protocol.ICON), true);
                // Failures in the delete or the cache clear are swallowed, and the toast still
                // reports what was counted.
                FileCache.clearOld(activity);
            }
            catch(Exception ignore) { }

            FileUtils.showToastMessage(activity, FileUtils.formatSize(nDataSize) + " of Thumbnail cache files deleted.");
        }
        finally {
            FileUtils.protectedPath = "";
        }
    }

    // wi-fi use setting for downloading all files from the network folder
    private void onNetworkFileDownAllChecked(SwitchCompat chkNetwork_FileDownAll, View v) {
        // Each network switch saves its own flag on every click.
        AppSettings.setNetworkFileDownAll(chkNetwork_FileDownAll.isChecked());
        AppSettings.save(this);
    }

    // wi-fi use setting when downloading from the network folder
    private void onNetworkDownWifiChecked(SwitchCompat chkNetwork_Down_Wifi, View v) {
        AppSettings.setNetworkDownWifi(chkNetwork_Down_Wifi.isChecked());
        AppSettings.save(this);
    }

    // wi-fi use settings when loading the network folder
    private void onNetworkListWifiChecked(SwitchCompat chkNetwork_List_Wifi, View v) {
        AppSettings.setNetworkListWifi(chkNetwork_List_Wifi.isChecked());
        AppSettings.save(this);
    }

    // storage permission
    public void txtViewPermSDClick(View v) {
        onNoActionClick(v);
        // Storage folder access is requested with an empty string as the second argument.
        AppSettings.requestStorageFolder(this, "");
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // File settings
    /////////////////////////////////////////////////////////////////////////////////////////////

    // B&W mode setting
    public void txtModeBWClick(View v) {
        // B&W mode: single-choice list without a title, stored index preselected.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setSingleChoiceItems(R.array.arrModeBW, AppSettings.getModeBW(), (dialog, which) -> onModeBwSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Stores, saves and redisplays the B&W mode.
     */
    private void onModeBwSelected(DialogInterface dialog, int which) {
        AppSettings.setModeBW(which);
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtModeBW, R.array.arrModeBW, AppSettings.getModeBW());
        dialog.dismiss();
    }

    // reader mode
    private void onModeReaderChecked(SwitchCompat chkModeReader, View v) {
        // Reader mode is saved on every click.
        AppSettings.setModeReader(chkModeReader.isChecked());
        AppSettings.save(this);
    }

    // software key color settings
    public void txtSoftKeyColorClick(View v) {
        // Soft key colour list, also without a title.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setSingleChoiceItems(R.array.arrSoftKeyColor, AppSettings.getSoftKeyColor(), (dialog, which) -> onSoftKeyColorSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * The colour is stored and saved, applied to this window at once, then shown in the row.
     */
    private void onSoftKeyColorSelected(DialogInterface dialog, int which) {
        AppSettings.setSoftKeyColor(which);
        AppSettings.save(this);
        AppSettings.applySoftKeyColor(this);
        FileUtils.setPaddingById(this, R.id.txtSoftKeyColor, R.array.arrSoftKeyColor, AppSettings.getSoftKeyColor());
        dialog.dismiss();
    }

    // file icon type settings
    public void txtFileIconTypeClick(View v) {
        // File icon type list with the stored FileIconType value preselected.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setSingleChoiceItems(R.array.arrFileIconType, AppSettings.getFileIconType().getValue(), (dialog, which) -> onFileIconTypeSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Converts with FileIconType.fromValue and shows the value read back.
     */
    private void onFileIconTypeSelected(DialogInterface dialog, int which) {
        AppSettings.setFileIconType(FileIconType.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtFileIconType, R.array.arrFileIconType, AppSettings.getFileIconType().getValue());
        dialog.dismiss();
    }

    // file icon size settings
    public void txtFileIconSizeClick(View v) {
        // Icon size uses arrThumbSize with a TextSize-based setting.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setSingleChoiceItems(R.array.arrThumbSize, AppSettings.getFileIconSize().getValue(), (dialog, which) -> onThumbSizeSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Converts with TextSize.fromValue, stores, saves and redisplays.
     */
    private void onThumbSizeSelected(DialogInterface dialog, int which) {
        AppSettings.setFileIconSize(TextSize.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtFileIconSize, R.array.arrThumbSize, AppSettings.getFileIconSize().getValue());
        dialog.dismiss();
    }

    // folder icon settings
    public void txtFolderIconTypeClick(View v) {
        // Folder icon type list with the stored value preselected.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setSingleChoiceItems(R.array.arrFolderIconType, AppSettings.getFolderIconType().getValue(), (dialog, which) -> onFolderIconTypeSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Converts with FolderIconType.fromValue, stores, saves and redisplays.
     */
    private void onFolderIconTypeSelected(DialogInterface dialog, int which) {
        AppSettings.setFolderIconType(FolderIconType.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtFolderIconType, R.array.arrFolderIconType, AppSettings.getFolderIconType().getValue());
        dialog.dismiss();
    }

    // Compressed File> folder display settings
    public void txtZipFile_FolderClick(View v) {
        // Zip-as-folder display list with the stored ListMode value preselected.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setSingleChoiceItems(R.array.arrZipFile_Folder, AppSettings.getZipFileFolder().getValue(), (dialog, which) -> onZipFolderSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Converts with ListMode.fromValue, stores, saves and redisplays.
     */
    private void onZipFolderSelected(DialogInterface dialog, int which) {
        AppSettings.setZipFileFolder(ListMode.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtZipFile_Folder, R.array.arrZipFile_Folder, AppSettings.getZipFileFolder().getValue());
        dialog.dismiss();
    }

    // E-book setting
    private void onShowEpubInfoChecked(SwitchCompat chkShowEpubInfo, View v) {
        // E-book info switch saved on every click.
        AppSettings.setShowEpubInfo(chkShowEpubInfo.isChecked());
        AppSettings.save(this);
    }

    // never save the file position
    private void onFileSavePosNeverChecked(SwitchCompat chkFileSavePos_Never, View v) {
        // Each of these file switches stores the switch state and saves.
        AppSettings.setFileSavePosNever(chkFileSavePos_Never.isChecked());
        AppSettings.save(this);
    }

    // Volume key application settings
    private void onFileVolKeyChecked(SwitchCompat chkFileVolKey, View v) {
        AppSettings.setFileVolKey(chkFileVolKey.isChecked());
        AppSettings.save(this);
    }

    // share the file position
    private void onFileSharePosChecked(SwitchCompat chkFileSharePos, View v) {
        AppSettings.setFileSharePos(chkFileSharePos.isChecked());
        AppSettings.save(this);
    }

    // S Pen use
    private void onSPenUseChecked(SwitchCompat chkSPen_Use, View v) {
        AppSettings.setSPenUse(chkSPen_Use.isChecked());
        AppSettings.save(this);
    }

    // S Pen button
    public void txtSPen_ButtonClick(View v) {
        // S Pen rows use setItems, so the list shows no current choice; each tap maps the index to
        // a PageAction.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrSPenType, (dialog, which) -> onSPenButtonSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Converts with PageAction.fromValue, stores, saves and redisplays the S Pen button action.
     */
    private void onSPenButtonSelected(DialogInterface dialog, int which) {
        AppSettings.setSPenButton(PageAction.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtSPen_Button, R.array.arrSPenType, AppSettings.getSPenButton().getValue());
        dialog.dismiss();
    }

    // S Pen air action, vertical
    public void txtSPen_AirVertClick(View v) {
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrSPenType, (dialog, which) -> onSPenAirVertSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Same as the button action, for the vertical air action.
     */
    private void onSPenAirVertSelected(DialogInterface dialog, int which) {
        AppSettings.setSPenAirVert(PageAction.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtSPen_AirVert, R.array.arrSPenType, AppSettings.getSPenAirVert().getValue());
        dialog.dismiss();
    }

    // S Pen air action, horizontal
    public void txtSPen_AirHorzClick(View v) {
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrSPenType, (dialog, which) -> onSPenAirHorzSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Same as the button action, for the horizontal air action.
     */
    private void onSPenAirHorzSelected(DialogInterface dialog, int which) {
        AppSettings.setSPenAirHorz(PageAction.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtSPen_AirHorz, R.array.arrSPenType, AppSettings.getSPenAirHorz().getValue());
        dialog.dismiss();
    }

    // file close confirmation
    public void txtFileCloseConfirmClick(View v) {
        // File close confirmation list with the stored index preselected.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setSingleChoiceItems(R.array.arrFileClose, AppSettings.getFileCloseConfirm(), (dialog, which) -> onFileCloseConfirmSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Stores, saves and redisplays the close confirmation choice.
     */
    private void onFileCloseConfirmSelected(DialogInterface dialog, int which) {
        AppSettings.setFileCloseConfirm(which);
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtFileCloseConfirm, R.array.arrFileClose, AppSettings.getFileCloseConfirm());
        dialog.dismiss();
    }

    // number of entries in a file history
    public void txtHistoryMaxClick(View v) {
        onNoActionClick(v);

        // Editing and display of the history limit are handled inside AppSettings.editHistoryMax,
        // given the row view and null.
        AppSettings.editHistoryMax(activity, findViewById(R.id.txtHistoryMax), null);
    }

    // title bar items
    public void txtViewTitleBarClick(View v) {
        // Opens the title-bar options dialog; onApply stores all seven flags, saves, notifies and
        // refreshes the summary row.
        try {
            new AppTitleOptionDialog(this,
                new AppTitleOptionDialog.AppTitleOptionListener() {
                    @Override
                    public void onApply(AppTitleOptionDialog dialog, boolean fShowTitleBar, boolean fShowBattery, boolean fShowTime,
                                        boolean fShowTimeUsage, boolean fShowFileInfo, boolean fShowPageInfo, boolean fShowBottomBtn) {

                        // All flags are set before a single save, so they are written together.
                        AppSettings.setShowTitleBar(fShowTitleBar);
                        AppSettings.setShowBattery(fShowBattery);
                        AppSettings.setShowTime(fShowTime);
                        AppSettings.setShowTimeUsage(fShowTimeUsage);
                        AppSettings.setShowBottomBtn(fShowBottomBtn);
                        AppSettings.setShowPageInfo(fShowPageInfo);
                        AppSettings.setShowFileInfo(fShowFileInfo);

                        // Saved before the notifications so whatever reacts to them reads the new
                        // flags.
                        AppSettings.save(activity);

                        // Both notifiers receive the same code 2401, once the values are stored.
                        AppSettings.notifyViewerChange(2401);
                        AppSettings.notifyListChange(2401);

                        // refresh the title bar summary
                        updateTitleBar();
                    }

                    @Override
                    public void onClosed(AppTitleOptionDialog dialog) { }
                }).show();
        }
        catch (Exception ignore) { }
    }

    // File changeover animation setting
    public void txtView_FileAniClick(View v) {
        try {
            // File transition animation list with the stored TransitionType value preselected.
            onNoActionClick(v);

            AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
            builder.setTitle(FileUtils.getStringRes(activity, R.string.option_file_ani))
                       .setSingleChoiceItems(R.array.arrPageAni, AppSettings.getFileAni().getValue(), (dialog, which) -> onFileAniSelected(dialog, which));
            ThemeHelper.styleDialog(builder);
        }
        catch (Exception ignore) { }
    }

    /**
     * Converts with TransitionType.fromValue, stores, saves and redisplays.
     */
    private void onFileAniSelected(DialogInterface dialog, int which) {
        AppSettings.setFileAni(TransitionType.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtView_FileAni, R.array.arrPageAni, AppSettings.getFileAni().getValue());
        dialog.dismiss();
    }

    // overwrite on copy/move
    public void txtFileOverWriteClick(View v) {
        // Copy/move overwrite list with the stored index preselected.
        onNoActionClick(v);
 
        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(activity, R.string.option_copy_move))
               .setSingleChoiceItems(R.array.arrFileOverWrite, AppSettings.getFileOverWrite(), (dialog, which) -> onFileOverWriteSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Stores, saves and redisplays the overwrite choice.
     */
    private void onFileOverWriteSelected(DialogInterface dialog, int which) {
        AppSettings.setFileOverWrite(which);
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtFileOverWrite, R.array.arrFileOverWrite, AppSettings.getFileOverWrite());
        dialog.dismiss();
    }

    // file sort settings
    public void txtViewFileSortClick(View v) {
        // File sort list with the stored index preselected.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(activity, R.string.option_view_file_sort))
               .setSingleChoiceItems(R.array.arrViewFileSort, AppSettings.getViewFileSort(), (dialog, which) -> onViewFileSortSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Stores, saves and redisplays the sort order.
     */
    private void onViewFileSortSelected(DialogInterface dialog, int which) {
        AppSettings.setViewFileSort(which);
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtViewFileSort, R.array.arrViewFileSort, AppSettings.getViewFileSort());
        dialog.dismiss();
    }

    // FILE LIST> file highlighting
    private void onFileHighLightChecked(SwitchCompat chkFileHighLight, View v) {
        // Highlight switches each store and save their own flag on click.
        AppSettings.setFileHighLight(chkFileHighLight.isChecked());
        AppSettings.save(this);
    }

    // file highlighting (old files)
    private void onFileHighLightOldChecked(SwitchCompat chkFileHighLight_Old, View v) {
        AppSettings.setFileHighLightOld(chkFileHighLight_Old.isChecked());
        AppSettings.save(this);
    }

    // FILE LIST> file highlighting (read files)
    private void onFileHighLightDoneChecked(SwitchCompat chkFileHighLight_Done, View v) {
        AppSettings.setFileHighLightDone(chkFileHighLight_Done.isChecked());
        AppSettings.save(this);
    }

    // brightness gesture
    private void onGestureBrightChecked(SwitchCompat chkView_Gesture_Bright, View v) {
        // Gesture switches save on click only; nothing is applied to this screen.
        AppSettings.setGestureBright(chkView_Gesture_Bright.isChecked());
        AppSettings.save(this);
    }

    // list gesture
    private void onGestureListChecked(SwitchCompat chkView_Gesture_List, View v) {
        AppSettings.setGestureList(chkView_Gesture_List.isChecked());
        AppSettings.save(this);
    }

    // use custom screen brightness
    private void onBrightUseChecked(SwitchCompat chkBrightUse, View v) {
        // Unlike the plain switches, setBrightUse takes the activity, and the brightness is
        // applied at once after saving.
        AppSettings.setBrightUse(this, chkBrightUse.isChecked());
        AppSettings.save(this);
        AppSettings.applyBrightness(this);
    }

    // FILE LIST> AI Sorting Settings
    private void onFileSortAiChecked(SwitchCompat chkFileSortAI, View v) {
        // AI sort switch saved on every click.
        AppSettings.setFileSortAI(chkFileSortAI.isChecked());
        AppSettings.save(this);
    }

    // File Menu Touch Gesture Support
    private void onSwipeMenuTabChecked(SwitchCompat chkSwipeMenuTab, View v) {
        // Swipe menu tab switch saved on every click.
        AppSettings.setSwipeMenuTab(chkSwipeMenuTab.isChecked());
        AppSettings.save(this);
    }

    // show process messages
    private void onShowProcessMsgChecked(SwitchCompat chkShowProcessMsg, View v) {
        // Process message switch saved on every click.
        AppSettings.setShowProcessMsg(chkShowProcessMsg.isChecked());
        AppSettings.save(this);
    }

    // mute touch sound
    private void onMuteTouchSoundChecked(SwitchCompat chkMuteTouchSound, View v) {
        // Stored and saved first, then applied so taps on this screen follow the new setting.
        AppSettings.setMuteTouchSound(chkMuteTouchSound.isChecked());
        AppSettings.save(this);

        AppSettings.applyTouchSound(this);
    }

    // option button position
    public void txtOptionButton_PositionClick(View v) {
        // Option button position list with the stored Corner value preselected.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(activity, R.string.btn_option_postion))
               .setSingleChoiceItems(R.array.arrButtonPosition, AppSettings.getButtonPosition().getValue(), (dialog, which) -> onButtonPositionSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Converts with Corner.fromValue, stores, saves and redisplays.
     */
    private void onButtonPositionSelected(DialogInterface dialog, int which) {
        AppSettings.setButtonPosition(Corner.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtOptionButton_Position, R.array.arrButtonPosition, AppSettings.getButtonPosition().getValue());
        dialog.dismiss();
    }

    // option button transparency
    public void txtOptionButton_TransparentClick(View v) {
        // Option button transparency list with the stored index preselected.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(activity, R.string.btn_option_transparent))
               .setSingleChoiceItems(R.array.arrButtonTransparency, AppSettings.getButtonTransparency(), (dialog, which) -> onButtonTransparentSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Stores, saves and redisplays the transparency.
     */
    private void onButtonTransparentSelected(DialogInterface dialog, int which) {
        AppSettings.setButtonTransparency(which);
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtOptionButton_Transparent, R.array.arrButtonTransparency, AppSettings.getButtonTransparency());
        dialog.dismiss();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Text view settings
    /////////////////////////////////////////////////////////////////////////////////////////////

    // TTS language selection
    private void onTtsLangSelectChecked(SwitchCompat chkTextView_TTS_LangSelect, View v) {
        // TTS switches each store and save their own flag on click.
        AppSettings.setTtsLangSelect(chkTextView_TTS_LangSelect.isChecked());
        AppSettings.save(this);
    }

    // TTS stop on call
    private void onTtsTelStopChecked(SwitchCompat chkTextView_TTS_TelStop, View v) {
        AppSettings.setTtsTelStop(chkTextView_TTS_TelStop.isChecked());
        AppSettings.save(this);
    }

    // TTS usage settings (notification display)
    private void onTtsNotiChecked(SwitchCompat chkTextView_TTS_Noti, View v) {
        AppSettings.setTtsNoti(chkTextView_TTS_Noti.isChecked());
        AppSettings.save(this);
    }

    // TTS usage settings (special characters)
    public void txtTextView_TTS_IgnoreCharClick(View v) {
        // Ignore-character list uses setItems, so the current mode is not marked.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrTTS_IgnoreChar, (dialog, which) -> onTtsIgnoreCharSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Converts with IgnoreCharMode.fromValue, stores, saves and redisplays.
     */
    private void onTtsIgnoreCharSelected(DialogInterface dialog, int which) {
        AppSettings.setTtsIgnoreChar(IgnoreCharMode.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtTextView_TTS_IgnoreChar, R.array.arrTTS_IgnoreChar, AppSettings.getTtsIgnoreChar().getValue());
        dialog.dismiss();
    }


    // images from text files
    private void onTextImgUseChecked(SwitchCompat chkTextView_ImgUse, View v) {
        // After the flag is saved, FileUtils.clearTextFiles runs on the app directory; an
        // exception in any step is swallowed and the switch keeps its new state either way.
        try {
            AppSettings.setTextImageUse(chkTextView_ImgUse.isChecked());
            AppSettings.save(this);

            FileUtils.clearTextFiles(activity, FileUtils.getAppDir(activity));
        }
        catch (Exception ignore) { }
    }

    // fonts from E-books
    private void onEpubFontUseChecked(SwitchCompat chkTextView_EpubFontUse, View v) {
        // After saving, BookNavigator.setScanned gets the value read back from AppSettings, not
        // the switch state directly.
        AppSettings.setEpubFontUse(chkTextView_EpubFontUse.isChecked());
        AppSettings.save(this);

        BookNavigator.setScanned(AppSettings.isEpubFontUse());
    }

    // E-book links
    private void onEpubLinkUseChecked(SwitchCompat chkTextView_EpubLinkUse, View v) {
        // E-book link switch saved on every click.
        AppSettings.setEpubLinkUse(chkTextView_EpubLinkUse.isChecked());
        AppSettings.save(this);
    }

    // bluetooth settings (Use)
    private void onTextBtUseChecked(SwitchCompat chkTextView_BT_Use, View v) {
        // Bluetooth use switch for the text viewer, saved on every click.
        AppSettings.setTextBtUse(chkTextView_BT_Use.isChecked());
        AppSettings.save(this);
    }

    // bluetooth settings (keep connected)
    private void onTextBtKeepConnectChecked(SwitchCompat chkTextView_BT_KeepConnect, View v) {
        // A non-pro install cannot turn keep-connect on: the switch goes back off and the method
        // returns before saving, so the stored value is unchanged. Turning it off is always saved.
        if (!AppSettings.isProVersion() && chkTextView_BT_KeepConnect.isChecked()) {
            // The pro check comes before any save, so a refused attempt leaves the stored value
            // unchanged.
            FileUtils.showToastResource(this, R.string.msg_app_pro_support_only);
            chkTextView_BT_KeepConnect.setChecked(false);
            return;
        }

        AppSettings.setTextBtKeepConnect(chkTextView_BT_KeepConnect.isChecked());
        AppSettings.save(this);
    }

    // bluetooth play/pause button
    public void txtTextView_BT_PlayPauseClick(View v) {
        // Bluetooth and volume-key rows for the text viewer all use setItems with arrBT_ButtonType
        // and map the index to a ReadAction.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onTextBtPlayPauseSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Converts with ReadAction.fromValue, stores, saves and redisplays play/pause.
     */
    private void onTextBtPlayPauseSelected(DialogInterface dialog, int which) {
        AppSettings.setTextBtPlayPause(ReadAction.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtTextView_BT_PlayPause, R.array.arrBT_ButtonType, AppSettings.getTextBtPlayPause().getValue());
        dialog.dismiss();
    }

    // bluetooth previous button
    public void txtTextView_BT_PrevClick(View v) {
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onTextBtPrevSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Same pattern for the previous button.
     */
    private void onTextBtPrevSelected(DialogInterface dialog, int which) {
        AppSettings.setTextBtPrev(ReadAction.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtTextView_BT_Prev, R.array.arrBT_ButtonType, AppSettings.getTextBtPrev().getValue());
        dialog.dismiss();
    }

    // bluetooth next button
    public void txtTextView_BT_NextClick(View v) {
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onTextBtNextSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Same pattern for the next button.
     */
    private void onTextBtNextSelected(DialogInterface dialog, int which) {
        AppSettings.setTextBtNext(ReadAction.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtTextView_BT_Next, R.array.arrBT_ButtonType, AppSettings.getTextBtNext().getValue());
        dialog.dismiss();
    }

    // volume up key
    public void txtTextView_VolKey_UpClick(View v) {
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onTextVolKeyUpSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Same pattern for volume up.
     */
    private void onTextVolKeyUpSelected(DialogInterface dialog, int which) {
        AppSettings.setTextVolKeyUp(ReadAction.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtTextView_VolKey_Up, R.array.arrBT_ButtonType, AppSettings.getTextVolKeyUp().getValue());
        dialog.dismiss();
    }

    // volume down key
    public void txtTextView_VolKey_DownClick(View v) {
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onTextVolKeyDownSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Same pattern for volume down.
     */
    private void onTextVolKeyDownSelected(DialogInterface dialog, int which) {
        AppSettings.setTextVolKeyDown(ReadAction.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtTextView_VolKey_Down, R.array.arrBT_ButtonType, AppSettings.getTextVolKeyDown().getValue());
        dialog.dismiss();
    }

    // back key
    public void txtTextView_BackKeyClick(View v) {
        // Viewer back-key list maps the index to a FindCloseAction through fromCode.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrBackKey_Viewer, (dialog, which) -> onTextBackKeySelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Stores and saves the action and shows it through getCode.
     */
    private void onTextBackKeySelected(DialogInterface dialog, int which) {
        AppSettings.setTextBackKey(FindCloseAction.fromCode(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtTextView_BackKey, R.array.arrBackKey_Viewer, AppSettings.getTextBackKey().getCode());
        dialog.dismiss();
    }

    // reverse touch areas
    private void onTextTouchReverseChecked(SwitchCompat chkTextView_TouchReverse, View v) {
        // Text viewer touch and scroll switches each save their own flag on click.
        AppSettings.setTextTouchReverse(chkTextView_TouchReverse.isChecked());
        AppSettings.save(this);
    }

    // smooth scrolling
    private void onTextScrollSmoothChecked(SwitchCompat chkTextView_ScrollSmooth, View v) {
        AppSettings.setTextScrollSmooth(chkTextView_ScrollSmooth.isChecked());
        AppSettings.save(this);
    }

    // keep the previous line on page change
    private void onTextPagePrevLineChecked(SwitchCompat chkTextView_PagePrevLine, View v) {
        AppSettings.setTextPagePrevLine(chkTextView_PagePrevLine.isChecked());
        AppSettings.save(this);
    }

    // screen rotation 
    public void txtTextView_ScreenRotateClick(View v) {
        // Rotation names come from AppSettings.getScreenRotateNames; a failure there skips the
        // dialog silently.
        onNoActionClick(v);

        try {
            final String[] arrItems = AppSettings.getScreenRotateNames(this);

            AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
            builder.setItems(arrItems, (dialog, which) -> onTextScreenRotateSelected(arrItems, dialog, which));
            ThemeHelper.styleDialog(builder);
        }
        catch(Exception ignore) { }
   }

    /**
     * Stores and saves the index, and the label is set from the same names array the list showed,
     * clamped by updateTextFromArray.
     */
    private void onTextScreenRotateSelected(String[] arrItems, DialogInterface dialog, int which) {
        AppSettings.setTextScreenRotate(which);
        AppSettings.save(this);
        updateTextFromArray(R.id.txtTextView_ScreenRotate, arrItems, which);
        dialog.dismiss();
    }
   
   // page turning animation
    public void txtTextView_AniClick(View v) {
        // Text page animation list with the stored TransitionType value preselected.
        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(activity, R.string.option_page_ani))
               .setSingleChoiceItems(R.array.arrPageAni, AppSettings.getTextPageAni().getValue(), (dialog, which) -> onTextAniSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Converts with TransitionType.fromValue, stores, saves and redisplays.
     */
    private void onTextAniSelected(DialogInterface dialog, int which) {
        AppSettings.setTextPageAni(TransitionType.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtTextView_Ani, R.array.arrPageAni, AppSettings.getTextPageAni().getValue());
        dialog.dismiss();
    }

    // page change method
    public void txtTextView_PageMoveClick(View v) {
        // Page-move list with the stored index preselected.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(activity, R.string.option_text_view_page_move))
               .setSingleChoiceItems(R.array.arrTextView_PageMove, AppSettings.getTextPageMove(), (dialog, which) -> onTextPageMoveSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Stores and saves the page-move mode; the index is also checked against
     * PageAnimation.fromCode.
     */
    private void onTextPageMoveSelected(DialogInterface dialog, int which) {
        AppSettings.setTextPageMove(which);
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtTextView_PageMove, R.array.arrTextView_PageMove, AppSettings.getTextPageMove());

        // user-defined touch areas: open the touch setup right away
        if (PageAnimation.fromCode(which) == PageAnimation.USER_TOUCH) {
            // null is passed as the view, which is fine because onNoActionClick ignores its
            // argument; the touch dialog opens before this list is dismissed.
            txtTextView_TouchClick(null);
        }
        dialog.dismiss();
    }

    // double-tap
    public void btnTextView_TouchDoubleClick(View v) {
        // Each tap type opens the touch dialog for the text viewer with its own TapGesture.
        onNoActionClick(v);
        openTouchDialog(FileType.TEXT, TapGesture.DOUBLE_TAP);
    }

    // long-press
    public void btnTextView_TouchLongClick(View v) {
        onNoActionClick(v);
        openTouchDialog(FileType.TEXT, TapGesture.LONG_PRESS);
    }

    // single tap
    public void txtTextView_TouchClick(View v) {
        onNoActionClick(v);
        openTouchDialog(FileType.TEXT, TapGesture.SINGLE_TAP);
    }

    /**
     * Both listener callbacks are empty, so nothing on this screen changes after the touch dialog
     * closes; any storage is up to TouchOptionDialog. Construction or show errors are swallowed.
     */
    private void openTouchDialog(final FileType fileType, final TapGesture tapEvent) {
        try {
            new TouchOptionDialog(this, fileType, tapEvent,
                new TouchOptionDialog.TouchDialogListener() {
                    @Override
                    public void onCancel(TouchOptionDialog dialog) { }

                    @Override
                    public void onConfirm(TouchOptionDialog dialog) { }
                }
            ).show();
        }
        catch (Exception ignore) { }
    }

    // drag page
    private void onTextDragPageChecked(SwitchCompat chkTextView_DragPage, View v) {
        // Text viewer drag and swipe switches each save their own flag on click.
        AppSettings.setTextDragPage(chkTextView_DragPage.isChecked());
        AppSettings.save(this);
    }

    // horizontal page swipe
    private void onTextPageHorzChecked(SwitchCompat chkTextView_PageHorz, View v) {
        AppSettings.setTextPageHorz(chkTextView_PageHorz.isChecked());
        AppSettings.save(this);
    }

    // vertical zoom gesture
    private void onTextZoomVertChecked(SwitchCompat chkTextView_ZoomVert, View v) {
        // Zoom gesture switches each save their own flag on click.
        AppSettings.setTextZoomVert(chkTextView_ZoomVert.isChecked());
        AppSettings.save(this);
    }

    // horizontal zoom gesture
    private void onTextZoomHorzChecked(SwitchCompat chkTextView_ZoomHorz, View v) {
        AppSettings.setTextZoomHorz(chkTextView_ZoomHorz.isChecked());
        AppSettings.save(this);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Image viewer setup
    /////////////////////////////////////////////////////////////////////////////////////////////

    // reverse touch areas
    private void onImageTouchReverseChecked(SwitchCompat chkImageView_TouchReverse, View v) {
        // Image viewer switches follow the same store-and-save pattern as the text viewer ones.
        AppSettings.setImageTouchReverse(chkImageView_TouchReverse.isChecked());
        AppSettings.save(this);
    }

    // Bluetooth settings (Use)
    private void onImageBtUseChecked(SwitchCompat chkImageView_BT_Use, View v) {
        AppSettings.setImageBtUse(chkImageView_BT_Use.isChecked());
        AppSettings.save(this);
    }

    // bluetooth settings (keep connected)
    private void onImageBtKeepConnectChecked(SwitchCompat chkImageView_BT_KeepConnect, View v) {
        // Same pro-only guard as the text viewer's keep-connect switch: a non-pro install gets a
        // toast, the switch goes back off and nothing is saved.
        if (!AppSettings.isProVersion() && chkImageView_BT_KeepConnect.isChecked()) {
            FileUtils.showToastResource(this, R.string.msg_app_pro_support_only);
            chkImageView_BT_KeepConnect.setChecked(false);
            return;
        }

        AppSettings.setImageBtKeepConnect(chkImageView_BT_KeepConnect.isChecked());
        AppSettings.save(this);
    }

    // bluetooth play/pause button
    public void txtImageView_BT_PlayPauseClick(View v) {
        // Image viewer Bluetooth and volume-key rows mirror the text viewer rows, with image
        // settings.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onImageBtPlayPauseSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Converts with ReadAction.fromValue, stores, saves and redisplays play/pause.
     */
    private void onImageBtPlayPauseSelected(DialogInterface dialog, int which) {
        AppSettings.setImageBtPlayPause(ReadAction.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtImageView_BT_PlayPause, R.array.arrBT_ButtonType, AppSettings.getImageBtPlayPause().getValue());
        dialog.dismiss();
    }

    // bluetooth previous button
    public void txtImageView_BT_PrevClick(View v) {
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onImageBtPrevSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Same pattern for the previous button.
     */
    private void onImageBtPrevSelected(DialogInterface dialog, int which) {
        AppSettings.setImageBtPrev(ReadAction.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtImageView_BT_Prev, R.array.arrBT_ButtonType, AppSettings.getImageBtPrev().getValue());
        dialog.dismiss();
    }

    // bluetooth next button
    public void txtImageView_BT_NextClick(View v) {
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onImageBtNextSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Same pattern for the next button.
     */
    private void onImageBtNextSelected(DialogInterface dialog, int which) {
        AppSettings.setImageBtNext(ReadAction.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtImageView_BT_Next, R.array.arrBT_ButtonType, AppSettings.getImageBtNext().getValue());
        dialog.dismiss();
    }

    // volume up key
    public void txtImageView_VolKey_UpClick(View v) {
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onImageVolKeyUpSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Same pattern for volume up.
     */
    private void onImageVolKeyUpSelected(DialogInterface dialog, int which) {
        AppSettings.setImageVolKeyUp(ReadAction.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtImageView_VolKey_Up, R.array.arrBT_ButtonType, AppSettings.getImageVolKeyUp().getValue());
        dialog.dismiss();
    }

    // volume down key
    public void txtImageView_VolKey_DownClick(View v) {
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onImageVolKeyDownSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
   }

    /**
     * Same pattern for volume down.
     */
    private void onImageVolKeyDownSelected(DialogInterface dialog, int which) {
        AppSettings.setImageVolKeyDown(ReadAction.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtImageView_VolKey_Down, R.array.arrBT_ButtonType, AppSettings.getImageVolKeyDown().getValue());
        dialog.dismiss();
    }

    // back key
    public void txtImageView_BackKeyClick(View v) {
        // Image back-key list, mapped through FindCloseAction.fromCode.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setItems(R.array.arrBackKey_Viewer, (dialog, which) -> onImageBackKeySelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Stores, saves and shows the action through getCode.
     */
    private void onImageBackKeySelected(DialogInterface dialog, int which) {
        AppSettings.setImageBackKey(FindCloseAction.fromCode(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtImageView_BackKey, R.array.arrBackKey_Viewer, AppSettings.getImageBackKey().getCode());
        dialog.dismiss();
    }

    // background color
    public void txtImageView_BackColorClick(View v) {
        // Background colour list with the stored index preselected.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(activity, R.string.option_image_view_back_color))
               .setSingleChoiceItems(R.array.arrBackColor, AppSettings.getImageBackColor(), (dialog, which) -> onImageBackColorSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    private void onImageBackColorSelected(DialogInterface dialog, int which) {
        AppSettings.setImageBackColor(which);
        AppSettings.save(this);
        // Result 1011 replaces RESULT_CANCELED, as a theme change does.
        setResult(1011);
        FileUtils.setPaddingById(this, R.id.txtImageView_BackColor, R.array.arrBackColor, AppSettings.getImageBackColor());
        dialog.dismiss();
    }

    // other settings
    public void txtImageView_EtcClick(View v) {
        // Only the no-op call; no dialog opens.
        onNoActionClick(v);
    }

    // screen rotation 
    public void txtImageView_ScreenRotateClick(View v) {
        // Same rotation-name source and clamping as the text viewer row.
        onNoActionClick(v);
        
        try {
            final String[] arrItems = AppSettings.getScreenRotateNames(this);

            AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
            builder.setItems(arrItems, (dialog, which) -> onImageScreenRotateSelected(arrItems, dialog, which));
            ThemeHelper.styleDialog(builder);
        }
        catch(Exception ignore) { }
    }

    /**
     * Stores and saves the image rotation and shows the name from the array the list used.
     */
    private void onImageScreenRotateSelected(String[] arrItems, DialogInterface dialog, int which) {
        AppSettings.setImageScreenRotate(which);
        AppSettings.save(this);
        updateTextFromArray(R.id.txtImageView_ScreenRotate, arrItems, which);
        dialog.dismiss();
    }

    // screen drag
    private void onImageDragPageChecked(SwitchCompat chkImageView_DragPage, View v) {
        // Image drag switch saved on every click.
        AppSettings.setImageDragPage(chkImageView_DragPage.isChecked());
        AppSettings.save(this);
    }

    // horizontal swipe
    public void txtImageView_PageHorzClick(View v) {
        // Horizontal swipe list with the stored index preselected.
        onNoActionClick(v);

        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setSingleChoiceItems(R.array.arrImageView_Swipe_Horz, AppSettings.getImagePageHorz(), (dialog, which) -> onImagePageHorzSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Stores, saves and redisplays the swipe choice.
     */
    private void onImagePageHorzSelected(DialogInterface dialog, int which) {
        AppSettings.setImagePageHorz(which);
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtImageView_PageHorz, R.array.arrImageView_Swipe_Horz, AppSettings.getImagePageHorz());
        dialog.dismiss();
    }

    // keep the zoom
    private void onImageZoomKeepChecked(SwitchCompat chkImageView_ZoomKeep, View v) {
        // Zoom switches each save their own flag on click.
        AppSettings.setImageZoomKeep(chkImageView_ZoomKeep.isChecked());
        AppSettings.save(this);
    }

    // ignore the zoom on page move
    private void onImagePageMoveZoomIgnoreChecked(SwitchCompat chkImageView_PageMove_ZoomIgnore, View v) {
        AppSettings.setImagePageMoveZoomIgnore(chkImageView_PageMove_ZoomIgnore.isChecked());
        AppSettings.save(this);
    }

   // page turning animation
    public void txtImageView_AniClick(View v) {
        // Image page animation list with the stored TransitionType value preselected.
        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(activity, R.string.option_page_ani))
               .setSingleChoiceItems(R.array.arrPageAni, AppSettings.getImagePageAni().getValue(), (dialog, which) -> onImageAniSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Converts with TransitionType.fromValue, stores, saves and redisplays.
     */
    private void onImageAniSelected(DialogInterface dialog, int which) {
        AppSettings.setImagePageAni(TransitionType.fromValue(which));
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtImageView_Ani, R.array.arrPageAni, AppSettings.getImagePageAni().getValue());
        dialog.dismiss();
    }

    // page change method
    public void txtImageView_PageMoveClick(View v) {
        // Image page-move list with the stored index preselected.
        onNoActionClick(v);
 
        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(activity, R.string.option_image_view_page_move))
               .setSingleChoiceItems(R.array.arrImageView_PageMove, AppSettings.getImagePageMove(), (dialog, which) -> onImagePageMoveSelected(dialog, which));
        ThemeHelper.styleDialog(builder);
    }

    /**
     * Stores and saves the page-move mode, checking the index against PageAnimation.fromCode as
     * the text version does.
     */
    private void onImagePageMoveSelected(DialogInterface dialog, int which) {
        AppSettings.setImagePageMove(which);
        AppSettings.save(this);
        FileUtils.setPaddingById(this, R.id.txtImageView_PageMove, R.array.arrImageView_PageMove, AppSettings.getImagePageMove());

        // user-defined touch areas: open the touch setup right away
        if (PageAnimation.fromCode(which) == PageAnimation.USER_TOUCH) {
            // null is accepted because onNoActionClick ignores it; the single-tap touch dialog for
            // images opens before this list is dismissed.
            txtImageView_TouchClick(null);
        }
        dialog.dismiss();
    }

    // single tap
    public void txtImageView_TouchClick(View v) {
        // Each tap type opens the touch dialog for the image viewer with its own TapGesture.
        onNoActionClick(v);
        openTouchDialog(FileType.IMAGE, TapGesture.SINGLE_TAP);
    }

    // double-tap
    public void btnImageView_TouchDoubleClick(View v) {
        onNoActionClick(v);
        openTouchDialog(FileType.IMAGE, TapGesture.DOUBLE_TAP);
    }

    // long-click
    public void btnImageView_TouchLongClick(View v) {
        onNoActionClick(v);
        openTouchDialog(FileType.IMAGE, TapGesture.LONG_PRESS);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Other settings
    /////////////////////////////////////////////////////////////////////////////////////////////
    
    // terms and conditions
    public void onTermPageClick(View v) {
        // Every link handler reads its URL from a string resource and opens it with
        // FileUtils.openUrl.
        FileUtils.openUrl(activity, FileUtils.getStringRes(activity, R.string.app_url_term_condition));
    }

    // app home page
    public void onGoHomePageClick(View v) {
        FileUtils.openUrl(activity, FileUtils.getStringRes(activity, R.string.app_url_help));
    }

    // Q&A board
    public void onGoBoardQAClick(View v) {
        FileUtils.openUrl(activity, FileUtils.getStringRes(activity, R.string.app_url_qa));
    }

    // PROMOTION - pro version purchase
    public void onProBuyClick(View v) {
        FileUtils.openUrl(activity, FileUtils.getStringRes(activity, R.string.app_pro_buy_url));
    }

    // PROMOTION - app download
    public void onAppDownWinClick(View v) {
        FileUtils.openUrl(activity, FileUtils.getStringRes(activity, R.string.app_down_win_url));
    }

    // PROMOTION - my banner
    public void onMyBannerClick(View v) {
        // The banner click is passed to AppSettings.openMyBanner.
        AppSettings.openMyBanner(activity);
    }

    // show the start menu tab and the start path row for the file list tab only
    public void updateMenuTabStart(int fId, int nIndex) {
        // The four names must stay in the same order as the list in onOption_AppStart, because the
        // stored index selects from both.
        try {
            List<String> arrStartTab = new ArrayList<String>();

            arrStartTab.add(FileUtils.getStringRes(activity, R.string.filelist_file));      // file list
            arrStartTab.add(FileUtils.getStringRes(activity, R.string.filelist_history));   // history
            arrStartTab.add(FileUtils.getStringRes(activity, R.string.filelist_favorite));  // favorites
            arrStartTab.add(FileUtils.getStringRes(activity, R.string.filelist_bookmark));  // bookmark

            // The label is taken from the list by index through FileUtils.setTextFromList.
            FileUtils.setTextFromList(activity, fId, arrStartTab, nIndex);  // menu tab at startup

            LinearLayout lTemp = findViewById(R.id.layoutInitPath_Back);

            // Only index 0 shows the start-path row; any other index, including an out-of-range
            // one, hides it.
            if (nIndex == 0) {
                FileUtils.showView(lTemp);     // file list case
            }
            else {
                FileUtils.hideView(lTemp);
            }
        }
        catch (Exception ignore) { }
    }

    /**
     * Builds the rotation names on each call; any exception leaves the label unchanged.
     */
    public void updateScreenRotate(int fId, int nIndex) {
        try {
            updateTextFromArray(fId, AppSettings.getScreenRotateNames(this), nIndex);
        }
        catch(Exception ignore) { }
    }

    /**
     * Sets a TextView from an array entry with the index clamped into range; null arrays and
     * missing views leave the view untouched.
     */
    public void updateTextFromArray(int fId, String[] arrItems, int nIndex) {
        if (arrItems == null) {
            return; 
        }

        try {
            TextView fView = findViewById(fId);
            if (fView == null) {
                return; 
            }

            // Clamp example: length 4 and index 7 give 3, index -2 gives 0. An empty array becomes
            // -1 and then 0, and the index exception is swallowed, leaving the text as it was.
            if (nIndex >= arrItems.length) {
                nIndex = arrItems.length-1;
            }

            if (nIndex < 0) {
                nIndex = 0;
            }
            
            fView.setText(arrItems[nIndex]);
        }
        catch(Exception ignore) { }
    }

    /**
     * Shows the stored start path in display form, or an empty string when it does not parse.
     */
    private void updateInitPath() {
        try {
            String initPath = "";

            CatalogEntry catalogItem = CatalogEntry.parse(AppSettings.getInitPath(activity));

            if (catalogItem != null) {
                String newPath = catalogItem.getName();

                // The entry's name is converted with StoragePaths.toDisplayPath before display.
                initPath = StoragePaths.toDisplayPath(activity, newPath);
            }

            // full-path text view
            FileUtils.setTextIfChanged(findViewById(R.id.txtInitPath), initPath);
        }
        catch(Exception ignore) { }
    }

    /**
     * Builds the title-bar summary from the stored flags, with each selected part ending in a
     * slash.
     */
    private void updateTitleBar() {
        TextView txtViewTitleBar = findViewById(R.id.txtViewTitleBar);

        if (txtViewTitleBar != null) {
            String msgMenu = "";

            // battery level
            if (AppSettings.isTitleBattery()) {
                // Battery comes first when enabled.
                msgMenu += (FileUtils.getStringRes(activity, R.string.battery) + "/");
            }

            // time
            if (AppSettings.isTitleTime()) {
                // Time usage and plain time are mutually exclusive here; only one label is added,
                // and only when time is enabled at all.
                if (AppSettings.isTitleTimeUsage()) {
                    msgMenu += (FileUtils.getStringRes(activity, R.string.time_usage) + "/");
                }
                else {
                    msgMenu += (FileUtils.getStringRes(activity, R.string.time) + "/");
                }
            }

            // file information
            if (AppSettings.isTitleFile()) {
                // File info follows time. Example: battery and time on, time usage and file off
                // give the battery label, a slash, the time label and a slash before the page info
                // is joined.
                msgMenu += (FileUtils.getStringRes(activity, R.string.file) + "/");
            }

            // page information
            msgMenu = FileUtils.joinPath(msgMenu, FileUtils.getStringRes(activity, R.string.page_info));

            // The page-info label is joined on every call, with no flag checked here; a leading
            // slash in the joined result is dropped.
            if (msgMenu.startsWith("/")) {
                msgMenu = msgMenu.substring(1);
            }

            txtViewTitleBar.setText(msgMenu);
        }
    }
}
