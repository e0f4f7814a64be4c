/*
 * Shows and removes the ongoing read-aloud notification of the text reader. attachView or
 * showPanel stores the text view, and showMenu redraws the notification for the stored view. Every
 * call posts under the same id, so the notification is replaced rather than a second one added.
 * Whether it offers pause or play depends on ReaderActivity.isTtsPlaying at the moment of posting,
 * so it must be posted again whenever playback changes. release forgets the view and cancels the
 * notification.
 */
package app.action;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.image.R;
import com.alvario.easyview.noti.notiReceiver;

import app.reader.ReaderActivity;

import app.util.CatalogEntry;

/**
 * The read-aloud notification of the text reader: while reading aloud goes on, the notification
 * names the file being read (showMenu, or showPanel for a given view); release takes it away.
 * Its actions (play or pause, previous, next, stop) go to notiReceiver.
 */
public class ActionHandler {
    /**
     * The channel is created on first use and then found by this id on later calls.
     */
    private static final String CHANNEL_ID = "reader_tts";
    public static final int NOTIFICATION_ID = 7001;

    /**
     * Null until a view is attached; showMenu does nothing while it is null, because showPanel
     * returns early.
     */
    private TEzViewText view = null;

    public void attachView(TEzViewText textView) {
        view = textView;
    }

    public void showMenu(Activity activity) {
        showPanel(activity, view);
    }

    public void showPanel(Activity activity, TEzViewText textView) {
        if (activity == null || textView == null) {
            return;
        }
        // Remembered so that later showMenu calls redraw the notification for this same view.
        view = textView;
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Channels exist only from API 26 on, and each is created once, the first time a
        // notification is posted. Low importance posts the notification without sound.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, activity.getString(R.string.msg_tts_start), NotificationManager.IMPORTANCE_LOW));
        }
        CatalogEntry entry = CatalogEntry.parse(textView.getFileName());
        // Only the last path part is shown, so "books/a.txt" becomes "a.txt"; the title is empty
        // when the file name does not parse.
        String name = entry == null ? "" : new java.io.File(entry.getName()).getName();
        // The first action follows this state: while reading goes on it sends TTS_PAUSE, otherwise
        // TTS_START.
        boolean playing = ReaderActivity.isTtsPlaying();
        manager.notify(NOTIFICATION_ID, new androidx.core.app.NotificationCompat.Builder(activity, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_btn_speak_on)
                .setContentTitle(name)
                .setContentText(activity.getString(playing ? R.string.msg_tts_start : R.string.msg_tts_pause))
                .setOngoing(true)
                .addAction(playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play,
                        activity.getString(playing ? R.string.tts_action_pause : R.string.tts_action_play),
                        action(activity, playing ? "TTS_PAUSE" : "TTS_START"))
                .addAction(android.R.drawable.ic_media_previous, activity.getString(R.string.tts_action_prev), action(activity, "TTS_PAGE_PREV"))
                .addAction(android.R.drawable.ic_media_next, activity.getString(R.string.tts_action_next), action(activity, "TTS_PAGE_NEXT"))
                .addAction(R.drawable.ic_btn_speak_off, activity.getString(R.string.stop), action(activity, "TTS_STOP"))
                .build());
    }

    private static PendingIntent action(Context context, String name) {
        Intent intent = new Intent(context, notiReceiver.class).setAction(name);
        // The request code is the action's hash, so each action keeps its own PendingIntent.
        // FLAG_IMMUTABLE is required on Android 12 and later.
        return PendingIntent.getBroadcast(context, name.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void release(Activity activity) {
        view = null;
        NotificationManager manager = activity == null ? null : (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }
}
