/*
 * Keeps a queue of recent catalog entries and pre-caches their text pages on one background
 * thread. Each entry becomes a key made of one option digit plus a resolved path; keys are
 * deduplicated and placed at the front of a synchronized list. startLoading then pops keys from
 * the head, builds a TextPageView for each path and reports cached items through an optional
 * callback. The list is also the lock guarding the worker thread and the running flag, which
 * together decide whether a new thread starts. Errors are swallowed throughout, so failures show
 * up only as items that never load.
 */
package app.settings;

import android.graphics.Point;

import com.alvario.easyview.ezview.TextPageView;

import activity.BaseActivity;
import app.util.CatalogEntry;
import app.util.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

public class RecentItems {

    /**
     * Both methods are called from the worker thread. onItemLoaded runs once per entry whose cache
     * was built, and onFinished runs once at the end if at least one was.
     */
    public interface ItemCallback {
        void onItemLoaded(BaseActivity context, String path);
        void onFinished(BaseActivity context);
    }

    /**
     * Queue of keys, head first. Each key is the digit 0 or 9 followed by a resolved path, and a
     * key appears at most once because every insert first removes an equal key.
     */
    private static final List<String> recentList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set when a worker is started. It is cleared by reset, by the worker finding the queue empty,
     * or by the worker exiting while still current. It is read and written only inside
     * synchronized (recentList).
     */
    private static boolean running = false;
    /**
     * The current worker thread. A running loop exits once this no longer points at it, which is
     * how reset stops it.
     */
    private static Thread worker = null;


    /**
     * Puts a batch at the head of the queue in the given order, without checking the recent scope
     * or starting the worker. The caller's list is edited in place, because empty strings are
     * removed from it first. For example, queue [A, B] and files [B, C] give [B, C, A], with B
     * moved rather than duplicated.
     */
    public static void addRecentFiles(BaseActivity informer, List<String> files) {
        try {
            if (files == null) {
                return;
            }
            if (files.isEmpty()) {
                return;
            }
            // Walks backwards so that removals do not shift the indexes still to be visited.
            for (int idx = files.size() - 1; idx >= 0; idx--) {
                if (files.get(idx).isEmpty()) {
                    files.remove(idx);
                }
            }
            synchronized (recentList) {
                int insertAt = 0;
                for (int pos = 0; pos < files.size(); pos++) {
                    String target = files.get(pos);
                    // The index doubles as the option: the first remaining file gets prefix 0 and
                    // the rest get 9.
                    String key = makeKey(informer, target, pos);
                    if (key == null || key.isEmpty()) {
                        continue;
                    }
                    int filePos = recentList.indexOf(key);
                    if (filePos >= 0) {
                        recentList.remove(filePos);
                        // An equal key removed before the insertion point shifts later items left,
                        // so the point moves back one to keep the batch contiguous at the head.
                        if (filePos < insertAt) {
                            insertAt--;
                        }
                    }
                    recentList.add(insertAt++, key);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves one entry to the head of the queue and starts loading without a callback, so
     * completion is reported only by message. Nothing is queued when the recent scope is NONE, or
     * when the entry is empty, unparsable or marked deleted.
     */
    public static void addRecentFile(BaseActivity informer, String entry, int option) {
        try {
            if (AppSettings.getRecentScope() == ScopeLevel.NONE){
                return;
            }
            if (entry == null) {
                return;
            }
            if (entry.isEmpty()) {
                return;
            }
            String key = makeKey(informer, entry, option);
            if (key == null || key.isEmpty()) {
                return;
            }
            synchronized (recentList) {
                int pos = recentList.indexOf(key);
                if (pos >= 0) {
                    recentList.remove(pos);
                }
                recentList.add(0, key);
                if (recentList.size() > 0) {
                    startLoading(informer, null);
                }
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Loads the given files with a callback after calling reset. If a worker exists, reset stops
     * it and empties the queue first. If none exists, reset leaves the queue as it is, and the new
     * files are merged in front of the old keys.
     */
    public static void updateRecentFiles(BaseActivity informer, List<String> files, ItemCallback callback) {
        try {
            if (AppSettings.getRecentScope() == ScopeLevel.NONE){
                return;
            }
            if (files == null) {
                return;
            }
            if (files.isEmpty()) {
                return;
            }
            reset();
            addRecentFiles(informer, files);
            startLoading(informer, callback);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Starts a worker only when none is running. A call made while one runs starts nothing; the
     * running worker still picks up newly queued keys, but this call's callback is not used.
     */
    public static void startLoading(final BaseActivity informer, final ItemCallback callback) {
        try {
            if (size() <= 0) {
                reset();
                return;
            }
            // The screen size is read once on the calling thread, and its width is reused for
            // every TextPageView.
            final Point screen = FileUtils.getDisplaySize(informer);
            TimerTask taskWorker = new TimerTask() {
                @Override
                public void run() {
                    // Counts entries whose cache was built; this count decides whether the
                    // completion notice is sent.
                    int res = 0;
                    try {
                        while (true) {
                            try {
                                // The loop stops when this thread is no longer the worker, the
                                // thread was interrupted, or the queue is empty.
                                synchronized (recentList) {
                                    if (worker != Thread.currentThread() || worker.isInterrupted()) {
                                        break;
                                    }
                                    if (RecentItems.size() == 0) {
                                        worker = null;
                                        running = false;
                                        break;
                                    }
                                }
                            }
                            catch (Exception ignored) {
                            }
                            String entry = "";
                            try {
                                entry = takeNext();
                                // An empty result ends the loop, and the finally block then clears
                                // the worker state.
                                if (entry == null || entry.isEmpty()) {
                                    break;
                                }
                                // The first character carries the load option
                                int option = 9;
                                // A key made by makeKey starts with a digit, so "0/x/a.txt" yields
                                // option 0 and path "/x/a.txt". If the first character is not a
                                // digit, the entry is used whole with option 9.
                                try {
                                    option = Integer.parseInt(entry.substring(0, 1));
                                    entry = entry.substring(1);
                                }
                                catch (Exception ignored) {
                                }
                                CatalogEntry itemData = CatalogEntry.parse(entry);
                                // Entries that do not parse or are marked deleted are dropped
                                // without being counted.
                                if (itemData == null) {
                                    continue;
                                }
                                if (itemData.isDeleted()) {
                                    continue;
                                }
                                String path = StoragePaths.resolvePath(informer, entry);
                                // A fresh view per entry, used here only to build its cache and
                                // check isCached.
                                TextPageView view = new TextPageView(informer, screen.x);
                                view.prepareCache(informer, path, option);
                                if (view.isCached()) {
                                    res++;
                                    if (callback != null && informer != null) {
                                        callback.onItemLoaded(informer, itemData.toString());
                                    }
                                }
                            }
                            catch (Exception ignored) {
                            }
                        }
                    }
                    finally {
                        // Runs even after an error, clearing the worker and running flag if this
                        // thread is still the worker, so that a later call can start a new thread.
                        // Message 2114 is always sent. Message
                        // 2003 is sent only when something was cached and there is no callback.
                        synchronized (recentList) {
                            if (worker == Thread.currentThread()) {
                                worker = null;
                                running = false;
                            }
                        }
                        AppSettings.sendMessage(2114);
                        boolean refresh = (res > 0);
                        if (refresh) {
                            try {
                                if (callback != null && informer != null) {
                                    callback.onFinished(informer);
                                } else {
                                    AppSettings.sendMessage(2003);
                                }
                            }
                            catch (Exception ignored) {
                            }
                        }
                    }
                }
            };
            // Creation and start happen under the lock so that two callers cannot both start a
            // worker. A thread is created only when none exists and started only when the running
            // flag is clear.
            synchronized (recentList) {
                if (worker == null) {
                    worker = new Thread(taskWorker);
                    running = false;
                }
                if (!running) {
                    running = true;
                    // StoragePaths is initialized before the thread starts; the worker resolves
                    // paths through it.
                    StoragePaths.init(informer);
                    worker.start();
                }
            }
        }
        catch (Exception ignored) {
            // A failure while starting calls reset. That clears the running flag, and also the
            // worker and the queue if a worker was set, so a later call can try again.
            reset();
        }
    }

    /**
     * Pops the head of the queue. Returns an empty string, never null, when the queue is empty or
     * access fails.
     */
    public static String takeNext() {
        try {
            synchronized (recentList) {
                if (recentList.size() <= 0) {
                    return "";
                }
                String res = recentList.get(0);
                recentList.remove(0);
                return res;
            }
        }
        catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Returns null for empty, unparsable or deleted entries, and callers skip those. The path is
     * the entry's name resolved through StoragePaths. Only option 0 keeps prefix 0; for example,
     * option 3 gives "9" plus the path.
     */
    private static String makeKey(final BaseActivity informer, final String entry, int option) {
        if (entry == null) {
            return null;
        }
        if (entry.isEmpty()) {
            return null;
        }
        CatalogEntry itemData = CatalogEntry.parse(entry);
        if (itemData == null) {
            return null;
        }
        if (itemData.isDeleted()) {
            return null;
        }
        String itemName = StoragePaths.resolvePath(informer, itemData.getName());
        // Prefix the key with the load option: 0 for option 0, 9 otherwise
        String res = (option == 0) ? "0" + itemName : "9" + itemName;
        return res;
    }

    /**
     * The running flag is always cleared. The worker and the queue are cleared only when a worker
     * exists, and the worker loop stops once it sees that it is no longer the worker.
     */
    public static void reset() {
        synchronized (recentList) {
            running = false;
            if (worker == null) {
                return;
            }
            worker = null;
            recentList.clear();
        }
    }

    /**
     * Reports 0 if reading the size fails.
     */
    public static int size() {
        try {
            synchronized (recentList) {
                return recentList.size();
            }
        }
        catch (Exception ignored) {
        }
        return 0;
    }

}
