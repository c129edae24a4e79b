// Stand-in for the suite base module's DTO of a first release's salary slips, sent to the payslip application.
package kd.swc.hsbp.common.dto.salary;

import java.util.Date;
import java.util.List;

public class SalarySlipDTO {
    private Long salaryViewId;
    private Long salaryViewVId;
    private String caption;
    private String remark;
    private String encryptLevel;
    private String encryptType;
    private Date invalidTime;
    private Date sendTime;
    private Long currUserId;
    private List<String> salarySlipSumViewList;
    private Long encryptId;
    private Long secretkeyId;
    private List<SalaryCalTableDTO> salaryCalTableDTOList;

    public Long getSalaryViewId() {
        return salaryViewId;
    }

    public SalarySlipDTO setSalaryViewId(Long salaryViewId) {
        this.salaryViewId = salaryViewId;
        return this;
    }

    public Long getSalaryViewVId() {
        return salaryViewVId;
    }

    public SalarySlipDTO setSalaryViewVId(Long salaryViewVId) {
        this.salaryViewVId = salaryViewVId;
        return this;
    }

    public String getCaption() {
        return caption;
    }

    public SalarySlipDTO setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public SalarySlipDTO setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getEncryptLevel() {
        return encryptLevel;
    }

    public SalarySlipDTO setEncryptLevel(String encryptLevel) {
        this.encryptLevel = encryptLevel;
        return this;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public SalarySlipDTO setEncryptType(String encryptType) {
        this.encryptType = encryptType;
        return this;
    }

    public Date getInvalidTime() {
        return invalidTime;
    }

    public SalarySlipDTO setInvalidTime(Date invalidTime) {
        this.invalidTime = invalidTime;
        return this;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public SalarySlipDTO setSendTime(Date sendTime) {
        this.sendTime = sendTime;
        return this;
    }

    public Long getCurrUserId() {
        return currUserId;
    }

    public SalarySlipDTO setCurrUserId(Long currUserId) {
        this.currUserId = currUserId;
        return this;
    }

    public List<String> getSalarySlipSumViewList() {
        return salarySlipSumViewList;
    }

    public SalarySlipDTO setSalarySlipSumViewList(List<String> salarySlipSumViewList) {
        this.salarySlipSumViewList = salarySlipSumViewList;
        return this;
    }

    public Long getEncryptId() {
        return encryptId;
    }

    public SalarySlipDTO setEncryptId(Long encryptId) {
        this.encryptId = encryptId;
        return this;
    }

    public Long getSecretkeyId() {
        return secretkeyId;
    }

    public SalarySlipDTO setSecretkeyId(Long secretkeyId) {
        this.secretkeyId = secretkeyId;
        return this;
    }

    public List<SalaryCalTableDTO> getSalaryCalTableDTOList() {
        return salaryCalTableDTOList;
    }

    public SalarySlipDTO setSalaryCalTableDTOList(List<SalaryCalTableDTO> salaryCalTableDTOList) {
        this.salaryCalTableDTOList = salaryCalTableDTOList;
        return this;
    }
}
