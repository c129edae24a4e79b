// Stand-in for the suite base module's add-person progress: the counts the add-person operation caches per task.
package kd.swc.hsbp.business.addperson.entity;

import java.util.HashMap;
import java.util.Map;

public class CalPersonAddProgressInfo {
    private int total;
    private int finish;
    private int success;
    private int fail;
    private int remain;
    private int status;
    private Map<Long, String> failMap = new HashMap<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getRemain() {
        return remain;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Map<Long, String> getFailMap() {
        return failMap;
    }

    public void setFailMap(Map<Long, String> failMap) {
        this.failMap = failMap;
    }
}
