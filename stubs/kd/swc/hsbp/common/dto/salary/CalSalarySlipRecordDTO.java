// Stand-in for the suite base module's DTO of a release batch's result: its persons' release states and their slips.
package kd.swc.hsbp.common.dto.salary;

import java.util.List;

public class CalSalarySlipRecordDTO {
    private String recordId;
    private Long taskId;
    private String calBatchId;
    private String operationType;
    private List<CalSalarySlipPersonRecordDTO> personRecordList;
    private List<CalSalarySlipDTO> calSalarySlipList;

    public CalSalarySlipRecordDTO(String recordId, Long taskId, String calBatchId, String operationType,
                                  List<CalSalarySlipPersonRecordDTO> personRecordList, List<CalSalarySlipDTO> calSalarySlipList) {
        this.recordId = recordId;
        this.taskId = taskId;
        this.calBatchId = calBatchId;
        this.operationType = operationType;
        this.personRecordList = personRecordList;
        this.calSalarySlipList = calSalarySlipList;
    }

    public String getRecordId() {
        return recordId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getCalBatchId() {
        return calBatchId;
    }

    public String getOperationType() {
        return operationType;
    }

    public List<CalSalarySlipPersonRecordDTO> getPersonRecordList() {
        return personRecordList;
    }

    public List<CalSalarySlipDTO> getCalSalarySlipList() {
        return calSalarySlipList;
    }
}
