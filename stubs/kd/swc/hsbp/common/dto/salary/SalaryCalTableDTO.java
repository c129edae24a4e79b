// Stand-in for the suite base module's DTO of one person's encrypted salary structure, sent to the payslip application.
package kd.swc.hsbp.common.dto.salary;

import java.util.Date;

public class SalaryCalTableDTO {
    private Long slipId;
    private Long salarySlipCalendarId;
    private Long personId;
    private Long salaryFileId;
    private Long salaryFileVId;
    private Date payRollDate;
    private Long calCount;
    private Date startDate;
    private Date endDate;
    private Long payrollgroupId;
    private Date payDate;
    private String structureSalary;
    private String structureSumSalary;

    public Long getSlipId() {
        return slipId;
    }

    public SalaryCalTableDTO setSlipId(Long slipId) {
        this.slipId = slipId;
        return this;
    }

    public Long getSalarySlipCalendarId() {
        return salarySlipCalendarId;
    }

    public SalaryCalTableDTO setSalarySlipCalendarId(Long salarySlipCalendarId) {
        this.salarySlipCalendarId = salarySlipCalendarId;
        return this;
    }

    public Long getPersonId() {
        return personId;
    }

    public SalaryCalTableDTO setPersonId(Long personId) {
        this.personId = personId;
        return this;
    }

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public SalaryCalTableDTO setSalaryFileId(Long salaryFileId) {
        this.salaryFileId = salaryFileId;
        return this;
    }

    public Long getSalaryFileVId() {
        return salaryFileVId;
    }

    public SalaryCalTableDTO setSalaryFileVId(Long salaryFileVId) {
        this.salaryFileVId = salaryFileVId;
        return this;
    }

    public Date getPayRollDate() {
        return payRollDate;
    }

    public SalaryCalTableDTO setPayRollDate(Date payRollDate) {
        this.payRollDate = payRollDate;
        return this;
    }

    public Long getCalCount() {
        return calCount;
    }

    public SalaryCalTableDTO setCalCount(Long calCount) {
        this.calCount = calCount;
        return this;
    }

    public Date getStartDate() {
        return startDate;
    }

    public SalaryCalTableDTO setStartDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public SalaryCalTableDTO setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public Long getPayrollgroupId() {
        return payrollgroupId;
    }

    public SalaryCalTableDTO setPayrollgroupId(Long payrollgroupId) {
        this.payrollgroupId = payrollgroupId;
        return this;
    }

    public Date getPayDate() {
        return payDate;
    }

    public SalaryCalTableDTO setPayDate(Date payDate) {
        this.payDate = payDate;
        return this;
    }

    public String getStructureSalary() {
        return structureSalary;
    }

    public SalaryCalTableDTO setStructureSalary(String structureSalary) {
        this.structureSalary = structureSalary;
        return this;
    }

    public String getStructureSumSalary() {
        return structureSumSalary;
    }

    public SalaryCalTableDTO setStructureSumSalary(String structureSumSalary) {
        this.structureSumSalary = structureSumSalary;
        return this;
    }
}
