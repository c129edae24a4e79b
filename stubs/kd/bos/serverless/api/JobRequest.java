// Stand-in for the host platform's serverless job request: a job name, its parameter and the id it is given.
package kd.bos.serverless.api;

import java.io.Serializable;
import java.util.UUID;

public class JobRequest {
    private final String jobName;
    private final Serializable param;
    private final String jobid = UUID.randomUUID().toString();

    public JobRequest(String jobName, Serializable param) {
        this.jobName = jobName;
        this.param = param;
    }

    public String getJobName() {
        return jobName;
    }

    public Serializable getParam() {
        return param;
    }

    public String getJobid() {
        return jobid;
    }
}
