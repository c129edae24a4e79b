// Stand-in for the host platform's thread pool: work runs on the host's real threads, and the runner waits for it.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import host.Host;
import kd.bos.context.RequestContext;

public class ThreadPool {
    public void execute(Runnable work) {
        Host.submit(work);
    }

    /** Runs the work with a copy of the given request context. */
    public void execute(Runnable work, RequestContext context) {
        Host.submit(() -> {
            RequestContext.copyAndSet(context);
            work.run();
        });
    }

    public Future<?> submit(Runnable work) {
        return Host.submit(work);
    }

    /** Runs every task and returns when all have ended. */
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        List<Future<T>> futures = new ArrayList<>(tasks.size());
        for (Callable<T> task : tasks) {
            FutureTask<T> future = new FutureTask<>(task);
            Host.submit(future);
            futures.add(future);
        }
        for (Future<T> future : futures) {
            try {
                future.get();
            } catch (ExecutionException e) {
                // The task's failure stays in its future, as with an executor's invokeAll.
            }
        }
        return futures;
    }
}
