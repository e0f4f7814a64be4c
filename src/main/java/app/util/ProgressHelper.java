/*
 * Keeps at most one progress dialog at a time in a static instance. show returns the live dialog,
 * or builds one and shows it at once or, with a positive delay, through a task posted on a
 * main-thread Handler. cancelProgress closes it and clears the instance so the next show builds a
 * fresh one, and the static showing flag decides whether dismiss really closes the window.
 */
package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class ProgressHelper extends ProgressDialog {
    public static boolean showing = false;
    private static ProgressHelper instance = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable dismissTask = null;

    public ProgressHelper(Context c){
        super(c);
    }

    private static void onDismissed(DialogInterface dialog) {
    }

    private static void showDialog() {
        try {
            if (instance == null) return;
            showing = true;
            instance.show();
        }
        catch(Exception e){}
    }

    public static ProgressHelper show(Context c, CharSequence title, CharSequence message, long delay) {
        // A show while a dialog is alive ignores the new context, message and delay.
        if (instance != null) {
            return instance;
        }
        try { showing = false; }catch(Exception e){}
        try {
            instance = new ProgressHelper(c);
            showing = true;
            instance.setMessage(message);

            // 지연 시간이 주어지면 그 시간이 지난 뒤 프로그레스 다이얼로그 출력
            if (delay > 0) {
                instance.dismissTask = () -> showDialog();
                instance.setOnDismissListener(dialog -> onDismissed(dialog));
                if (instance!= null) {
                    instance.handler.postDelayed(instance.dismissTask, delay);
                }
            }
            else {
                instance.show();
            }
        } catch (Exception e) { }
        return instance;
    }

    public void cancelProgress() {
        try {
            // Cleared before cancel because cancel goes through dismiss, which only closes the
            // window while showing is false.
            showing = false;
            if (instance != null) instance.cancel();
        } catch (Exception e) {}
        instance = null;
    }

    @Override
    public void dismiss() {
        // Dropping the pending task means a dialog closed before its delay ends never appears.
        if (this.dismissTask != null) {
            try { handler.removeCallbacks(this.dismissTask); }catch(Exception e){}
            this.dismissTask = null;
        }

        try {
            if (!showing) super.dismiss();
        }
        catch(Exception ignored){}
    }
}
