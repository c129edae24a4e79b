// Stand-in for the host platform's named one-off pools: the work runs on the host's real threads.
package kd.bos.threads;

import host.Host;

public class ThreadPools {
    public static void executeOnce(String name, Runnable work) {
        Host.submit(work);
    }
}
