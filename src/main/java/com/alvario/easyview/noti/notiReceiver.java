/*
 * Handles button broadcasts from the playback notification. When a viewer is open, speech, page
 * and close actions are first passed to AppSettings.runCommand as numeric commands. If nothing
 * reports them as done, APP_CLOSE calls ServiceLauncher.stop and any other action brings the app
 * to the front. startMainActivity picks the reader or the main activity, chooses which file to
 * pass, and reports failure so the caller can retry in a new task. A null intent or an empty
 * action only stops the service.
 */
package com.alvario.easyview.noti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvario.easyview.actMain;

import app.util.CatalogEntry;

import app.reader.ReaderActivity;

import app.settings.AppSettings;
import app.settings.StoragePaths;

import service.ServiceLauncher;

//==========================================
// 재생알림 버튼 클릭이벤트 처리
//==========================================
public class notiReceiver extends BroadcastReceiver {
    public notiReceiver() {
    }

    /**
     * When non-empty, this file name overrides the file extra of the incoming intent in
     * startMainActivity, which reads it but does not clear it.
     */
    public static String pendingFile = "";

    /**
     * Any exception from stopping the service is swallowed, so closing never throws back into the
     * receiver.
     */
    private static void closeApp(Context context) {
        try { ServiceLauncher.stop(context); } catch (Exception ex) { }
    }

    //------------------------------------------------------------------
    // 메인 처리
    //------------------------------------------------------------------
    public static boolean startMainActivity(Context context, Intent fromIntent, boolean withTopFalc) {
        // The target stays null unless a viewer exists, and an exception in that check also falls
        // through to the main activity below.
        Intent it = null;
        try {
            if (AppSettings.getViewer() != null) {
                it = new Intent(context, ReaderActivity.class);
            }
        } catch (Exception ex) { }

        try {
            if (it == null) { it = new Intent(context, actMain.class); }

            // SINGLE_TOP reuses an activity that is already on top instead of stacking a copy.
            // NEW_TASK is added only on the retry path, because Android needs it when a
            // non-activity context such as a receiver starts an activity.
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            it.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            if (withTopFalc) {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // File priority is pendingFile first, then the intent's file extra, then the last
            // opened file from settings. For example, an intent carrying a.txt while pendingFile
            // is b.txt sends b.txt.
            String newFile = "";
            if (fromIntent != null) {
                String tmp = fromIntent.getStringExtra("file");
                if (tmp != null) { newFile = tmp; }
            }
            if (pendingFile != null && !pendingFile.isEmpty()) { newFile = pendingFile; }
            if (newFile == null || newFile.isEmpty()) {
                try { newFile = AppSettings.getLastFile(context); } catch (Exception ex) { }
            }

            // The chosen string is parsed into a catalog entry and only its name is passed on. If
            // parsing returns null, no file extra is set and the activity opens without one.
            if (newFile != null && !newFile.isEmpty()) {
                CatalogEntry targetFile = CatalogEntry.parse(newFile);
                if (targetFile != null) { it.putExtra("file", targetFile.getName()); }
            }

            // This flag is reset before launch, as onReceive also does, so the storage paths are
            // treated as not yet initialized.
            StoragePaths.initialized = false;
            context.startActivity(it);   // 행위 호출

            return true;

        } catch (Exception ex) {
            // Any exception while building or starting the intent returns false, and onReceive
            // uses that result to retry with NEW_TASK.
            return false;
        }
    }

    //------------------------------------------------------------------
    // Noti 영역 버튼 처리(작업 처리)
    //------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Without an intent or an action there is nothing to route, so the service is stopped
            // instead.
            if (intent == null) {
                closeApp(context);
                return;
            }
            StoragePaths.initialized = false;

            String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                closeApp(context);
                return;
            }

            //------------------------------------------------------------------
            // 뷰어가 떠 있는 경우 내부 명령으로 먼저 처리
            //------------------------------------------------------------------
            boolean innerDone = false;
            // Action names are matched ignoring case, and each maps to one numeric command.
            // innerDone records whether runCommand reported the command as handled.
            if (AppSettings.getViewer() != null) {
                if (action.equalsIgnoreCase("TTS_START")) {  // TTS 영역
                    innerDone = AppSettings.runCommand(2600);
                } else if (action.equalsIgnoreCase("TTS_PAUSE")) {
                    innerDone = AppSettings.runCommand(2601);
                } else if (action.equalsIgnoreCase("TTS_STOP")) {
                    innerDone = AppSettings.runCommand(2602);
                } else if (action.equalsIgnoreCase("TTS_OPTION")) {
                    AppSettings.runCommand(2603);  // 결과와 상관없이 Activity 호출로 진행
                } else if (action.equalsIgnoreCase("TTS_PAGE_PREV")) {
                    innerDone = AppSettings.runCommand(2506);
                } else if (action.equalsIgnoreCase("TTS_PAGE_NEXT")) {
                    innerDone = AppSettings.runCommand(2507);
                } else if (action.equalsIgnoreCase("APP_CLOSE")) { // 현재 앱 완전 종료 명령
                    innerDone = AppSettings.runCommand(2402);
                }
            }
            // Handled commands stop here. Everything else reaches the code below, including
            // TTS_OPTION every time and every action while no viewer exists.
            if (innerDone) { return; }

            //------------------------------------------------------------------
            // 내부로 처리되지 않은 경우
            //------------------------------------------------------------------
            if (action.equalsIgnoreCase("APP_CLOSE")) { // 현재 앱 완전 종료 명령
                closeApp(context);
            } else {
                // Unrecognised actions also reach this branch and simply bring the app to the
                // front.
                if (!startMainActivity(context, intent, false)) { // Activity 호출 실패 시 NEW_TASK로 다시 시도
                    startMainActivity(context, intent, true);
                }
            }
        } catch (Exception ex) {
            // Any exception during routing falls back to launching with NEW_TASK. A failure there
            // is absorbed, because startMainActivity returns false instead of throwing.
            startMainActivity(context, intent, true);
        }
    }
}
