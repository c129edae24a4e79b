// Stand-in for the suite base module's thread pools: real executors of daemon threads, or the host's threads.
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.threads.ThreadPool;

public class SWCThreadPoolFactory {
    private static final ExecutorService HISDATA_INTEGRATE = pool("hisdata-integrate", 4);
    private static final ThreadPool AFTERCAL_ASYNC = new ThreadPool();

    public static ExecutorService getHisdataIntegrateThreadpool() {
        return HISDATA_INTEGRATE;
    }

    public static ThreadPool getAftercalAsyncThreadpool() {
        return AFTERCAL_ASYNC;
    }

    private static final ThreadPool FORMULA_CAL = new ThreadPool();

    public static ThreadPool getFormulaCalThreadpool() {
        return FORMULA_CAL;
    }

    private static final ThreadPool SERVERLESS_CREATE = new ThreadPool();

    public static ThreadPool getServerlessCreateThreadpool() {
        return SERVERLESS_CREATE;
    }

    private static final ThreadPool CAL_CANCEL = new ThreadPool();

    public static ThreadPool getCalCancelThreadpool() {
        return CAL_CANCEL;
    }

    private static final ThreadPool COSTSETUP_CAL = new ThreadPool();
    private static final ThreadPool COSTSETUP_SAVE = new ThreadPool();

    public static ThreadPool getCostsetupCalThreadpool() {
        return COSTSETUP_CAL;
    }

    public static ThreadPool getCostsetupSaveThreadpool() {
        return COSTSETUP_SAVE;
    }

    private static ExecutorService pool(String name, int size) {
        return Executors.newFixedThreadPool(size, work -> {
            Thread thread = new Thread(work, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}
