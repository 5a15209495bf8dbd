package font.loader;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import androidx.core.util.Consumer;

/**
 * Task management helper
 */
class TaskExecutor {
    /**
     * create a single-thread executor whose thread stops when idle
     *
     * @param threadPriority the Priority for all th threads of the executor
     */
    static ThreadPoolExecutor createExecutor(
            String executorName,
            int threadPriority,
            int keepAliveInMs)
    {
        ThreadFactory threadFactory = new PriorityThreadFactory(executorName, threadPriority);

        // Core size 0, maximum 1 and an unbounded queue: the pool never grows past one thread, so
        // tasks run one at a time in submission order.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                0,
                1,
                keepAliveInMs,
                TimeUnit.MILLISECONDS,
                // FIFO for task queue
                new LinkedBlockingDeque<Runnable>(), threadFactory);

        // keepAliveInMs must be greater than 0; otherwise ThreadPoolExecutor throws
        // IllegalArgumentException here.
        pool.allowCoreThreadTimeOut(true);

        return pool;
    }

    /**
     * Run a task asynchronously in a given executor and post the result
     * to the callback through a handler.
     *
     * @param executor Executor for the async function run
     * @param callable Task to run
     * @param callback Callback for passing the result in the main thread
     * @param <T> the type of the result
     */
    static <T> void runAsync(
            Executor executor,
            final Callable<T> callable,
            final Consumer<T> callback)
    {
        // The callback runs on this handler's thread whatever thread calls runAsync.
        final Handler handler = HandlerProvider.mainHandler();
        final Callable<T> callable2 = callable;
        Runnable asyncRun = new CallbackRunnable<T>(handler, callable2, callback);
        executor.execute(asyncRun);
    }

    /**
     * Run a task synchronously but in a given executor with a timeout.
     *
     * @param executor Executor for the async function run
     * @param callable Task to run
     * @param timeout maximum time for running the task in ms
     * @param <T> the type of the result
     * @return the task result
     * @throws InterruptedException when the executor raises this exception or in case of
     *          timeout.
     */
    static <T> T submitWithTimeout(
            ExecutorService executor,
            final Callable<T> callable,
            int timeout) throws InterruptedException
    {
        // Submit our task to the executor to be run.
        Future<T> rc = executor.submit(callable);
        try {
            // Wait for the future to complete with a timeout.
            return rc.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // A task that throws surfaces here as an unchecked RuntimeException wrapping the
            // ExecutionException.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw e;
        } catch (TimeoutException e) {
            // A timeout is reported as InterruptedException, so callers handle one checked type.
            // The submitted task is not cancelled and keeps running.
            throw new InterruptedException("timeout");
        }
    }


    private static class PriorityThreadFactory implements ThreadFactory
    {
        private String threadName;
        private int priority;
        PriorityThreadFactory(String threadName, int priority) {
            this.threadName = threadName;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new PriorityThread(runnable, threadName, priority);
        }

        // Creates a Priority Thread for a Specific priority.
        private static class PriorityThread extends Thread {

            private final int priority;

            PriorityThread(Runnable runnable, String threadName, int priority) {
                super(runnable, threadName);
                this.priority = priority;
            }

            @Override
            public void run() {
                // Set inside run() because android.os.Process.setThreadPriority affects the
                // calling thread, so it has to run on the new thread itself.
                android.os.Process.setThreadPriority(priority);
                super.run();
            }
        }

    }

    /**
     * Runnable that runs the wrapped Callable and posts its result
     * to a callback through the given handler
     *
     */
     private static class CallbackRunnable<T> implements Runnable {
        private Handler handler;
        private Callable<T> callable;
        private Consumer<T> callback;

        CallbackRunnable(Handler handler, Callable<T> callable, Consumer<T> callback) {
            this.callable = callable;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {
            T result;
            try {
                // Any exception from the task is caught, and the callback then receives null
                // instead of a result.
                result = callable.call();
            } catch (Exception e) {
                result = null;
            }
            final Consumer<T> finalCallback = callback;
            final T value = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finalCallback.accept(value);
                }
            });
        }
    }

}
