// Stand-in for the suite base module's DTO of a released salary slip of one cal person, as the release hands it to the save and the notices.
package kd.swc.hsbp.common.dto.salary;

import java.util.Date;
import java.util.List;

public class CalSalarySlipDTO {
    private Long primaryKey;
    private Long calpersonId;
    private Long personId;
    private Long userId;
    private Long salaryfileId;
    private Long salaryfilevId;
    private Long caltableId;
    private Date payrolldate;
    private Long calcount;
    private Date startdate;
    private Date enddate;
    private String caption;
    private String remark;
    private Long salaryviewId;
    private Long salaryviewvId;
    private String encryptLevel;
    private String encryptType;
    private String issend;
    private Boolean update;
    private Boolean invalidNotEdit;
    private Boolean lastVersion;
    private String structureJsonString;
    private List<CalSalarySlipMSGDTO> msgdtos;

    public Long getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    public Long getCalpersonId() {
        return calpersonId;
    }

    public void setCalpersonId(Long calpersonId) {
        this.calpersonId = calpersonId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getSalaryfileId() {
        return salaryfileId;
    }

    public void setSalaryfileId(Long salaryfileId) {
        this.salaryfileId = salaryfileId;
    }

    public Long getSalaryfilevId() {
        return salaryfilevId;
    }

    public void setSalaryfilevId(Long salaryfilevId) {
        this.salaryfilevId = salaryfilevId;
    }

    public Long getCaltableId() {
        return caltableId;
    }

    public void setCaltableId(Long caltableId) {
        this.caltableId = caltableId;
    }

    public Date getPayrolldate() {
        return payrolldate;
    }

    public void setPayrolldate(Date payrolldate) {
        this.payrolldate = payrolldate;
    }

    public Long getCalcount() {
        return calcount;
    }

    public void setCalcount(Long calcount) {
        this.calcount = calcount;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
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

    public String getEncryptLevel() {
        return encryptLevel;
    }

    public void setEncryptLevel(String encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public String getIssend() {
        return issend;
    }

    public void setIssend(String issend) {
        this.issend = issend;
    }

    public Boolean getUpdate() {
        return update;
    }

    public void setUpdate(Boolean update) {
        this.update = update;
    }

    public Boolean getInvalidNotEdit() {
        return invalidNotEdit;
    }

    public void setInvalidNotEdit(Boolean invalidNotEdit) {
        this.invalidNotEdit = invalidNotEdit;
    }

    public Boolean getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(Boolean lastVersion) {
        this.lastVersion = lastVersion;
    }

    public String getStructureJsonString() {
        return structureJsonString;
    }

    public void setStructureJsonString(String structureJsonString) {
        this.structureJsonString = structureJsonString;
    }

    public List<CalSalarySlipMSGDTO> getMsgdtos() {
        return msgdtos;
    }

    public void setMsgdtos(List<CalSalarySlipMSGDTO> msgdtos) {
        this.msgdtos = msgdtos;
    }
}
