/*
 * Logs one select-content analytics event per process and then starts usage tracking. The static
 * analytics field doubles as a done flag: after getInstance succeeds, later calls return at once.
 * Every exception is swallowed, including ones from the tracker.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;

import com.alvario.easyview.image.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.tracking.UsageTracker;
import app.util.FileUtils;

public class Analytics {

    private static FirebaseAnalytics analytics = null;

    public static void logContentSelected(final Context context) {
        try {
            // Once getInstance has returned, this guard stops any retry, even if a later step in
            // this call threw. If getInstance itself throws, the field stays null and the next
            // call tries again.
            if (analytics != null) {
                return;
            }
            analytics = FirebaseAnalytics.getInstance(context);
            Bundle content_params = new Bundle();
            String s_id = FileUtils.getStringRes(context, R.string.firebase_app_id);
            String s_app_name = FileUtils.getStringRes(context, R.string.app_name);
            content_params.putString(FirebaseAnalytics.Param.ITEM_ID, s_id);
            content_params.putString(FirebaseAnalytics.Param.ITEM_NAME, s_app_name);
            content_params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, content_params);
            UsageTracker.init(context);
        }
        catch (Exception ignored) {
        }
    }

}
