// Stand-in for the suite base module's DTO of a salary slip's pay-flow row.
package kd.swc.hsbp.common.dto.salary;

public class IssueFlowInfoDTO {
    private Long payType;
    private boolean mustBankCard;
    private String payAmount;
    private Long payCurrencyId;
    private Long payRollacrelId;
    private Long beBankId;
    private String bankAccount;
    private String receiverName;

    public Long getPayType() {
        return payType;
    }

    public IssueFlowInfoDTO setPayType(Long payType) {
        this.payType = payType;
        return this;
    }

    public boolean isMustBankCard() {
        return mustBankCard;
    }

    public IssueFlowInfoDTO setMustBankCard(boolean mustBankCard) {
        this.mustBankCard = mustBankCard;
        return this;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public IssueFlowInfoDTO setPayAmount(String payAmount) {
        this.payAmount = payAmount;
        return this;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    public IssueFlowInfoDTO setPayCurrencyId(Long payCurrencyId) {
        this.payCurrencyId = payCurrencyId;
        return this;
    }

    public Long getPayRollacrelId() {
        return payRollacrelId;
    }

    public IssueFlowInfoDTO setPayRollacrelId(Long payRollacrelId) {
        this.payRollacrelId = payRollacrelId;
        return this;
    }

    public Long getBeBankId() {
        return beBankId;
    }

    public IssueFlowInfoDTO setBeBankId(Long beBankId) {
        this.beBankId = beBankId;
        return this;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public IssueFlowInfoDTO setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
        return this;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public IssueFlowInfoDTO setReceiverName(String receiverName) {
        this.receiverName = receiverName;
        return this;
    }
}
