// Stand-in for the suite base module's thread pools: real executors of daemon threads.
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SWCThreadPoolFactory {
    private static final ExecutorService HISDATA_INTEGRATE = pool("hisdata-integrate", 4);

    public static ExecutorService getHisdataIntegrateThreadpool() {
        return HISDATA_INTEGRATE;
    }

    private static ExecutorService pool(String name, int size) {
        return Executors.newFixedThreadPool(size, work -> {
            Thread thread = new Thread(work, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}
