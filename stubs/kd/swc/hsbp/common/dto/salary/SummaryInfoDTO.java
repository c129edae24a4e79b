// Stand-in for the suite base module's DTO of a salary slip's summary: pay amount, total and net salary.
package kd.swc.hsbp.common.dto.salary;

import java.math.BigDecimal;

public class SummaryInfoDTO {
    private String payAmount;
    private Long calCurrencyId;
    private BigDecimal totalSalary;
    private BigDecimal netSalary;

    public String getPayAmount() {
        return payAmount;
    }

    public SummaryInfoDTO setPayAmount(String payAmount) {
        this.payAmount = payAmount;
        return this;
    }

    public Long getCalCurrencyId() {
        return calCurrencyId;
    }

    public SummaryInfoDTO setCalCurrencyId(Long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
        return this;
    }

    public BigDecimal getTotalSalary() {
        return totalSalary;
    }

    public SummaryInfoDTO setTotalSalary(BigDecimal totalSalary) {
        this.totalSalary = totalSalary;
        return this;
    }

    public BigDecimal getNetSalary() {
        return netSalary;
    }

    public SummaryInfoDTO setNetSalary(BigDecimal netSalary) {
        this.netSalary = netSalary;
        return this;
    }
}
