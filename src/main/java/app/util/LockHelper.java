package app.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The process-wide lock around the shared book caches (Document's cached-file list and archives).
 */
public class LockHelper {
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * The write lock, already locked; null when it could not be taken within 5 seconds (or the
     * wait was interrupted).
     */
    public static Lock writeLock() {
        Lock writeLock = lock.writeLock();
        try {
            if (writeLock.tryLock(5, TimeUnit.SECONDS)) {
                return writeLock;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /** Unlocks a lock taken by writeLock; a lock not held by this thread is ignored. */
    public static void unlockSafely(Lock held) {
        if (held == null) {
            return;
        }
        try {
            held.unlock();
        } catch (IllegalMonitorStateException ignored) {
        }
    }
}
