// Stand-in for the extension SDK's history-data check failure that a plug-in reports for a row.
package kd.sdk.swc.hscs.common.hisdatacheck;

public class DataCheckFailDTO {
    private final String failType;
    private final String failMsgValue;
    private final String errorElement;

    public DataCheckFailDTO(String failType, String failMsgValue, String errorElement) {
        this.failType = failType;
        this.failMsgValue = failMsgValue;
        this.errorElement = errorElement;
    }

    public String getFailType() {
        return failType;
    }

    public String getFailMsgValue() {
        return failMsgValue;
    }

    public String getErrorElement() {
        return errorElement;
    }
}
