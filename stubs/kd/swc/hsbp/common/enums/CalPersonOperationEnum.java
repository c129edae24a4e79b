// Stand-in for the suite base module's cal-person operations: the mutex key of each.
package kd.swc.hsbp.common.enums;

public enum CalPersonOperationEnum {
    OP_CAL("cal"),
    OP_ADDCALPERSON("addcalperson"),
    OP_ADDEXCCALPERSON("addexccalperson");

    private final String operationKey;

    CalPersonOperationEnum(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
