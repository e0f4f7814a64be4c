package app.async;

import android.os.Handler;

import app.support.Checks;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Creates {@link Executor} instances which post tasks with the given {@link Handler}.
 */
public final class HandlerExecutors {
    /**
     * Creates an executor from the provided handler.  All submitted
     * tasks will be executed on the handler's thread.
     * @param handler handler to use to execute the task
     * @return an executor specific to the Handler
     */
    public static Executor createExecutor(Handler handler) {
        return new HandlerPoster(handler);
    }

    /**
     * Each task goes through Handler.post, so tasks run on the handler's looper thread in the
     * order they were posted.
     */
    private static class HandlerPoster implements Executor {
        private final Handler handler;

        HandlerPoster(Handler handler) {
            this.handler = Checks.checkNotNull(handler);
        }

        @Override
        public void execute(Runnable r) {
            // Handler.post returns false when its looper is quitting. Per the Executor contract,
            // that is reported as RejectedExecutionException.
            if (!handler.post(Checks.checkNotNull(r))) {
                throw new RejectedExecutionException(handler + " is shutting down");
            }
        }
    }
}
