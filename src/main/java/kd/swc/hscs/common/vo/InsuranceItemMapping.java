/*
 * Serializable mapping from one salary item id to one insurance item id, with the pick method and
 * withholding type kept as strings.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * 保险福利项目与薪酬项目的映射：取哪个保险项目、哪种代扣类型（"all" 为全部）的数据，按何种方式（sum、latest、earliest）取值
 */
public class InsuranceItemMapping implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long salaryItemId;
    private Long insuranceItemId;
    /**
     * method and withholdtype are stored as given. The values listed in the class comment are not
     * enforced here, so any other string, or null, is accepted.
     */
    private String method;
    private String withholdtype;

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public Long getInsuranceItemId() {
        return insuranceItemId;
    }

    public void setInsuranceItemId(Long insuranceItemId) {
        this.insuranceItemId = insuranceItemId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getWithholdtype() {
        return withholdtype;
    }

    public void setWithholdtype(String withholdtype) {
        this.withholdtype = withholdtype;
    }
}
