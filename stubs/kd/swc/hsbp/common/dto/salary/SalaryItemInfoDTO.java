// Stand-in for the suite base module's DTO of a salary item's value on a salary slip.
package kd.swc.hsbp.common.dto.salary;

public class SalaryItemInfoDTO {
    private Long salaryItemId;
    private Long calCurrencyId;
    private String calAmount;
    private String textValue;
    private String numValue;
    private String dateValue;
    private String boolValue;
    private boolean isNull;

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public SalaryItemInfoDTO setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
        return this;
    }

    public Long getCalCurrencyId() {
        return calCurrencyId;
    }

    public SalaryItemInfoDTO setCalCurrencyId(Long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
        return this;
    }

    public String getCalAmount() {
        return calAmount;
    }

    public SalaryItemInfoDTO setCalAmount(String calAmount) {
        this.calAmount = calAmount;
        return this;
    }

    public String getTextValue() {
        return textValue;
    }

    public SalaryItemInfoDTO setTextValue(String textValue) {
        this.textValue = textValue;
        return this;
    }

    public String getNumValue() {
        return numValue;
    }

    public SalaryItemInfoDTO setNumValue(String numValue) {
        this.numValue = numValue;
        return this;
    }

    public String getDateValue() {
        return dateValue;
    }

    public SalaryItemInfoDTO setDateValue(String dateValue) {
        this.dateValue = dateValue;
        return this;
    }

    public String getBoolValue() {
        return boolValue;
    }

    public SalaryItemInfoDTO setBoolValue(String boolValue) {
        this.boolValue = boolValue;
        return this;
    }

    public boolean isNull() {
        return isNull;
    }

    public SalaryItemInfoDTO setNull(boolean isNull) {
        this.isNull = isNull;
        return this;
    }
}
