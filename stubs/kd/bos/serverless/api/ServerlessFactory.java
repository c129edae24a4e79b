// Stand-in for the host platform's serverless jobs: a submitted job runs in-process, on the host's threads.
package kd.bos.serverless.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import host.Host;
import kd.bos.mq.MessageConsumer;

/** A job's work is done by the class that main resources register for its name in serverless-jobs.properties. */
public class ServerlessFactory {
    public static Submitter createSubmitter() {
        return new Submitter();
    }

    public static class Submitter {
        /** Hands the job's parameter to its registered worker; an unregistered job is refused. */
        public void submit(JobRequest job, int timeoutSeconds) {
            Properties jobs = new Properties();
            try (InputStream in = ServerlessFactory.class.getResourceAsStream("/serverless-jobs.properties")) {
                if (in != null) {
                    jobs.load(in);
                }
                String type = jobs.getProperty(job.getJobName());
                if (type == null) {
                    throw new IllegalStateException("serverless: no worker registered for job " + job.getJobName());
                }
                MessageConsumer worker = (MessageConsumer) Class.forName(type).getDeclaredConstructor().newInstance();
                Host.submit(() -> worker.onMessage(job.getParam(), job.getJobid(), false,
                    id -> System.err.println("INFO serverless - job done " + id)));
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("serverless: cannot start job " + job.getJobName(), e);
            }
        }
    }
}
