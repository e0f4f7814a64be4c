package app.async;

import android.os.Build;
import android.os.CancellationSignal;

/**
 * CancellationHelper is useful to build custom "async" APIs that support
 * cancellation.
 *
 */
public final class CancellationHelper {
    public interface OnCancelListener {
        void onCancel();
    }

    private OnCancelListener listener;
    private Object signal;
    private boolean cancelInProgress;
    private boolean canceled;

    /**
     * Caller must hold this monitor; wait() releases it so the finally block in cancel2 can clear
     * the flag and notifyAll. Interrupts are swallowed and the wait resumes.
     */
    private void awaitNotInProgress() {
        while (cancelInProgress) {
            try {
                wait();
            } catch (InterruptedException ignored) {
            }
        }
    }
    public void cancel2() {
        OnCancelListener listener;
        Object signal;

        // canceled is set only once, so a repeated call returns here and never runs the callbacks
        // twice.
        synchronized (this) {
            if (canceled) {
                return;
            }
            canceled = true;
            cancelInProgress = true;
            listener = this.listener;
            signal = this.signal;
        }

        // Callbacks run outside the lock. cancelInProgress makes setOnCancelListener wait until
        // they have finished.
        try {
            if (listener != null) {
                listener.onCancel();
            }
            if (signal != null) {
                // The cast is only valid from API 16, the only level where getCancellationSignal
                // creates a signal.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ((CancellationSignal) signal).cancel();
                }
            }
        } finally {
            // In finally, so a throwing listener still clears the flag and wakes the threads
            // waiting in awaitNotInProgress.
            synchronized (this) {
                cancelInProgress = false;
                notifyAll();
            }
        }
    }

    /**
     * Used to obtain an instance of {@link android.os.CancellationSignal}
     * that is linked to this {@link app.async.CancellationHelper}.
     * This method may be used on API &lt; 16, but it will only return null.
     */
    public Object getCancellationSignal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }
        synchronized (this) {
            if (signal == null) {
                signal = new CancellationSignal();
                // A signal created after cancellation starts out canceled, so late callers see the
                // same state.
                if (canceled) {
                    ((CancellationSignal) signal).cancel();
                }
            }
            return signal;
        }
    }

    /**
     * Returns {@code true} if the operation has been canceled.
     */
    public boolean isCanceled() {
        synchronized (this) {
            return canceled;
        }
    }

    /**
     * Sets the cancellation listener to be called when cancellation has been requested.
     * This method is intended to be used by the recipient of a cancellation signal.
     *
     * If {@link CancellationHelper#cancel2()} has already been called, then the provided
     * listener is invoked immediately.
     *
     * This method is guaranteed that the listener will not be called after it
     * has been removed.
     */
    public void setOnCancelListener(OnCancelListener listener) {
        synchronized (this) {
            // Waiting for a running cancel2 means that once a listener is replaced or cleared, it
            // is not called again.
            awaitNotInProgress();

            // Setting the same listener again does nothing, so it is not invoked a second time.
            if (this.listener == listener) {
                return;
            }
            this.listener = listener;
            if (!canceled || listener == null) {
                return;
            }
        }
        // Cancellation already happened, so the new listener runs at once on the caller's thread,
        // outside the lock.
        listener.onCancel();
    }
}
