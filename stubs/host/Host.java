// The host stand-in's background work: jobs run on real threads, and the runner waits until all are done.
package host;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Host {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "host-work");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger PENDING = new AtomicInteger();

    private Host() {
    }

    /** Runs the work on another thread; a failure is logged the way the host logs it. */
    public static Future<?> submit(Runnable work) {
        PENDING.incrementAndGet();
        return POOL.submit(() -> {
            try {
                work.run();
            } catch (Throwable e) {
                System.err.println("host: background work failed: " + e);
                e.printStackTrace();
            } finally {
                PENDING.decrementAndGet();
            }
        });
    }

    /** Waits until no submitted work is left, including work that other work submitted. */
    public static void awaitIdle(long timeoutSeconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
        while (PENDING.get() > 0) {
            if (System.nanoTime() > end) {
                throw new IllegalStateException("host: work still running after " + timeoutSeconds + "s");
            }
            Thread.sleep(20);
        }
    }
}
