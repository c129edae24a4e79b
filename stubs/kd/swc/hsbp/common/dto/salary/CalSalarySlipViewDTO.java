// Stand-in for the suite base module's DTO of the salary slip view chosen for a release.
package kd.swc.hsbp.common.dto.salary;

import java.util.Date;
import java.util.List;

import kd.swc.hsbp.common.enums.SalarySlipEncryptLevelEnum;
import kd.swc.hsbp.common.enums.SalarySlipEncryptTypeEnum;

public class CalSalarySlipViewDTO {
    private Long salaryviewId;
    private Long salaryviewvId;
    private String caption;
    private String remark;
    private SalarySlipEncryptLevelEnum encryptLevel;
    private SalarySlipEncryptTypeEnum encryptType;
    private Date invalidTime;
    private List<CalSalarySlipMSGDTO> msgdtos;

    public Long getSalaryviewId() {
        return salaryviewId;
    }

    public void setSalaryviewId(Long salaryviewId) {
        this.salaryviewId = salaryviewId;
    }

    public Long getSalaryviewvId() {
        return salaryviewvId;
    }

    public void setSalaryviewvId(Long salaryviewvId) {
        this.salaryviewvId = salaryviewvId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public SalarySlipEncryptLevelEnum getEncryptLevel() {
        return encryptLevel;
    }

    public void setEncryptLevel(SalarySlipEncryptLevelEnum encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public SalarySlipEncryptTypeEnum getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(SalarySlipEncryptTypeEnum encryptType) {
        this.encryptType = encryptType;
    }

    public Date getInvalidTime() {
        return invalidTime;
    }

    public void setInvalidTime(Date invalidTime) {
        this.invalidTime = invalidTime;
    }

    public List<CalSalarySlipMSGDTO> getMsgdtos() {
        return msgdtos;
    }

    public void setMsgdtos(List<CalSalarySlipMSGDTO> msgdtos) {
        this.msgdtos = msgdtos;
    }
}
