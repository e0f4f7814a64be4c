package service;

import android.app.NotificationManager;
import android.content.Context;

import app.action.ActionHandler;

/**
 * The read-aloud notification's keeper. stop takes the notification away (the notification's
 * close action when no reader is open).
 */
public class ServiceLauncher {
    public static void stop(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(ActionHandler.NOTIFICATION_ID);
        }
    }
}
