package app.action;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.image.R;

import app.util.CatalogEntry;

/**
 * The read-aloud notification of the text reader: while reading aloud goes on, the notification
 * names the file being read (showMenu, or showPanel for a given view); release takes it away.
 */
public class ActionHandler {
    private static final String CHANNEL_ID = "reader_tts";
    private static final int NOTIFICATION_ID = 7001;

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
        view = textView;
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, activity.getString(R.string.msg_tts_start), NotificationManager.IMPORTANCE_LOW));
        }
        CatalogEntry entry = CatalogEntry.parse(textView.getFileName());
        String name = entry == null ? "" : new java.io.File(entry.getName()).getName();
        manager.notify(NOTIFICATION_ID, new androidx.core.app.NotificationCompat.Builder(activity, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_btn_speak_on)
                .setContentTitle(name)
                .setContentText(activity.getString(R.string.msg_tts_start))
                .setOngoing(true)
                .build());
    }

    public void release(Activity activity) {
        view = null;
        NotificationManager manager = activity == null ? null : (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }
}
