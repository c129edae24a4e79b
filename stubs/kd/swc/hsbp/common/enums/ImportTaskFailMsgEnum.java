// Stand-in for the suite base module's reasons why an imported row fails its check or write-in.
package kd.swc.hsbp.common.enums;

public enum ImportTaskFailMsgEnum {
    PERSON_NOT_EXIST("1", "The person does not exist."),
    EMPNUMBER_AND_NAME_NOT_MATCH("2", "The employee number and name do not match."),
    EMPNUMBER_NAME_AND_WORKSTARTDATE_NOT_MATCH("3", "The employee number, name and start date do not match."),
    EMPGROUP_NOT_EXIT("4", "The pay group does not exist."),
    ADMINORG_NOT_EXIST("5", "The organisation does not exist."),
    SALARYFILE_NOT_EXIST("6", "The salary file does not exist."),
    SALARYFILE_AND_PAYROLLGROUP_NOT_MATCH("7", "The salary file is not in the task's payroll group."),
    SALARYFILE_AND_PERSON_NOT_EXIST("8", "The salary file and the person do not match."),
    SALARYFILE_AND_ADMINORG_NOT_MATCH("9", "The salary file and the organisation do not match."),
    SALARYFILE_AND_EMPGROUP_NOT_MATCH("10", "The salary file and the pay group do not match."),
    CAPPERIOD_NOT_EFFECTIVE_VERSION("11", "The salary file has no version in force in the task's period."),
    SALARYFILE_HAS_EXIST("12", "The salary file is already in the task."),
    SALARYFILE_HAS_EXIST_IN_CALTASK("13", "The salary file is already in another task of the period."),
    SALARYFILE_NOT_EXIST_IN_CALTASK("14", "The salary file is in no task of the period.");

    private final String code;
    private final String msg;

    ImportTaskFailMsgEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
