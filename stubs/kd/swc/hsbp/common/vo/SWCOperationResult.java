// Stand-in for the suite base module's operation result: one batch's totals and its failures by id.
package kd.swc.hsbp.common.vo;

import java.util.HashMap;
import java.util.Map;

public class SWCOperationResult {
    private int total;
    private int success;
    private Map<Long, String> failMap = new HashMap<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public Map<Long, String> getFailMap() {
        return failMap;
    }

    public void setFailMap(Map<Long, String> failMap) {
        this.failMap = failMap;
    }
}
