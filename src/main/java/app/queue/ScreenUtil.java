package app.queue;

import java.util.LinkedList;
import java.util.TimerTask;

/**
 * One global serial job queue. Jobs (file opens and listing loads) run one at a time, in the order
 * they were scheduled, on a background thread. runNext() starts the next job when none is
 * running; a job that ends starts the next one by itself, so a runNext() from inside a job does
 * nothing more.
 */
public final class ScreenUtil {
    private static final LinkedList<TimerTask> jobs = new LinkedList<>();
    private static boolean running = false;

    private ScreenUtil() {
    }

    /**
     * Adds a job at the end of the queue. It starts on the next runNext().
     */
    public static void schedule(QueueType type, TimerTask task) {
        if (task == null) {
            return;
        }
        synchronized (jobs) {
            jobs.add(task);
        }
    }

    /**
     * Starts the first queued job, unless a job is still running.
     */
    public static void runNext() {
        final TimerTask next;
        synchronized (jobs) {
            if (running || jobs.isEmpty()) {
                return;
            }
            next = jobs.removeFirst();
            running = true;
        }
        Thread thread = new Thread(() -> {
            try {
                next.run();
            } catch (Exception ignored) {
            } finally {
                synchronized (jobs) {
                    running = false;
                }
                runNext();
            }
        }, "ScreenUtil-job");
        thread.start();
    }

    private static int loads = 0;

    /** A view begins loading a document; finishLoad ends it. */
    public static synchronized void startLoad() {
        loads++;
    }

    public static synchronized void finishLoad() {
        if (loads > 0) {
            loads--;
        }
    }

    /** True while a document load is under way. */
    public static synchronized boolean isLoading() {
        return loads > 0;
    }

    /** True off the main (UI) thread. */
    public static boolean isBackgroundThread() {
        return android.os.Looper.myLooper() != android.os.Looper.getMainLooper();
    }

    /**
     * Drops the jobs that have not started; a running job ends by itself.
     */
    public static void end() {
        synchronized (jobs) {
            jobs.clear();
        }
    }
}
