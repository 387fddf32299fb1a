package deep.super_.guardian.task;

import android.os.Handler;
import android.os.Looper;

import deep.super_.guardian.log.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One background pool, one delayed and repeating scheduler, one FIFO queue and the main-thread
 * handler. Delayed and repeating tasks can be cancelled by identity with removeScheduledTask.
 */
public class TaskScheduler {
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<Runnable, List<Future<?>>> scheduled = new ConcurrentHashMap<Runnable, List<Future<?>>>();

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void run(Runnable task) {
        pool.execute(task);
    }

    public static void runOnUiThread(Runnable task) {
        if (isMainThread()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public static void scheduleInQueue(Runnable task) {
        queue.execute(task);
    }

    public static void schedule(long delayMs, Runnable task) {
        keep(task, scheduler.schedule(onPool(task), delayMs, TimeUnit.MILLISECONDS));
    }

    public static void scheduleTaskOnUiThread(long delayMs, Runnable task) {
        mainHandler.postDelayed(task, delayMs);
    }

    /** Runs the task every period ms from the start of one run to the start of the next. */
    public static void scheduleTaskAtFixedRateIgnoringTaskRunningTime(long initialDelay, long period, Runnable task) {
        keep(task, scheduler.scheduleAtFixedRate(onPool(task), initialDelay, period, TimeUnit.MILLISECONDS));
    }

    /** Runs the task with period ms between the end of one run and the start of the next. */
    public static void scheduleTaskAtFixedRateIncludingTaskRunningTime(long initialDelay, long period, Runnable task) {
        keep(task, scheduler.scheduleWithFixedDelay(guard(task), initialDelay, period, TimeUnit.MILLISECONDS));
    }

    public static void removeScheduledTask(Runnable task) {
        mainHandler.removeCallbacks(task);
        List<Future<?>> futures = scheduled.remove(task);
        if (futures != null) {
            for (Future<?> f : futures) {
                f.cancel(false);
            }
        }
    }

    private static void keep(Runnable task, Future<?> future) {
        List<Future<?>> futures = scheduled.get(task);
        if (futures == null) {
            futures = new CopyOnWriteArrayList<Future<?>>();
            scheduled.put(task, futures);
        }
        futures.add(future);
    }

    /** Hands the task to the pool, so that a slow task does not hold up the scheduler's threads. */
    private static Runnable onPool(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                pool.execute(guard(task));
            }
        };
    }

    /** A repeating task that throws would stop repeating, so its errors are logged instead. */
    private static Runnable guard(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        };
    }
}
