// Stand-in for the suite base module's DTO of the pay-roll task facts that a salary slip release uses.
package kd.swc.hsbp.common.dto.salary;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class CalTaskInfo {
    private Long taskId;
    private String taskType;
    private Long payrollgroupId;
    private Date payrollDate;
    private Long calCount;
    private Date startDate;
    private Date endDate;
    private Date payDate;
    private Long calCurrencyId;
    private Integer calCurrencyScale;
    private Set<Long> payItemIdSet;
    private Long totalSalaryItemId;
    private Long netSalaryItemId;
    private List<String> salarySlipSumViewList;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Long getPayrollgroupId() {
        return payrollgroupId;
    }

    public void setPayrollgroupId(Long payrollgroupId) {
        this.payrollgroupId = payrollgroupId;
    }

    public Date getPayrollDate() {
        return payrollDate;
    }

    public void setPayrollDate(Date payrollDate) {
        this.payrollDate = payrollDate;
    }

    public Long getCalCount() {
        return calCount;
    }

    public void setCalCount(Long calCount) {
        this.calCount = calCount;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public Long getCalCurrencyId() {
        return calCurrencyId;
    }

    public void setCalCurrencyId(Long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
    }

    public Integer getCalCurrencyScale() {
        return calCurrencyScale;
    }

    public void setCalCurrencyScale(Integer calCurrencyScale) {
        this.calCurrencyScale = calCurrencyScale;
    }

    public Set<Long> getPayItemIdSet() {
        return payItemIdSet;
    }

    public void setPayItemIdSet(Set<Long> payItemIdSet) {
        this.payItemIdSet = payItemIdSet;
    }

    public Long getTotalSalaryItemId() {
        return totalSalaryItemId;
    }

    public void setTotalSalaryItemId(Long totalSalaryItemId) {
        this.totalSalaryItemId = totalSalaryItemId;
    }

    public Long getNetSalaryItemId() {
        return netSalaryItemId;
    }

    public void setNetSalaryItemId(Long netSalaryItemId) {
        this.netSalaryItemId = netSalaryItemId;
    }

    public List<String> getSalarySlipSumViewList() {
        return salarySlipSumViewList;
    }

    public void setSalarySlipSumViewList(List<String> salarySlipSumViewList) {
        this.salarySlipSumViewList = salarySlipSumViewList;
    }
}
