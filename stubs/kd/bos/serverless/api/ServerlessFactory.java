// Stand-in for the host platform's serverless jobs: a submitted job runs in-process, on the host's threads.
package kd.bos.serverless.api;

import host.Host;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;

/** A job's work is done by the class that main resources register for its name in serverless-jobs.properties. */
public class ServerlessFactory {
    public static Submitter createSubmitter() {
        return new Submitter();
    }

    public static class Submitter {
        /** Hands the job's parameter to its registered worker; an unregistered job is refused. */
        public void submit(JobRequest job, int timeoutSeconds) {
            MessageConsumer worker = MessagePublisher.registered("/serverless-jobs.properties", job.getJobName());
            Host.submit(() -> worker.onMessage(job.getParam(), job.getJobid(), false,
                id -> System.err.println("INFO serverless - job done " + id)));
        }
    }
}
