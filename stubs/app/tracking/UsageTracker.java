// Stand-in for the app's usage tracker (app.tracking.UsageTracker), which reports to an outside
// analytics service that is not part of this build. It records and sends nothing.
package app.tracking;

import android.content.Context;

public class UsageTracker {
	public static void init(Context context) {
	}
}
