/*
 * Pairs a salary item code in earlier results with the fetch item code that receives its value,
 * plus the way several periods are combined; a plain serializable bean with no checks, so any
 * field may be null.
 */
package kd.swc.hscs.common.vo.fetch;

import java.io.Serializable;

/**
 * 历史结果读数的匹配项目：取哪个薪酬项目的历史结果放入哪个读数项目，取值方式 sum 求和、latest 最新
 */
public class CalResultMatchItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    // 历史结果中的薪酬项目编码
    private String matchItemCode;
    // 读数项目编码
    private String matchFetchItemCode;
    // 取值方式：sum 求和（默认），latest 最新一期
    private String valueMethod;

    public String getMatchItemCode() {
        return matchItemCode;
    }

    public void setMatchItemCode(String matchItemCode) {
        this.matchItemCode = matchItemCode;
    }

    public String getMatchFetchItemCode() {
        return matchFetchItemCode;
    }

    public void setMatchFetchItemCode(String matchFetchItemCode) {
        this.matchFetchItemCode = matchFetchItemCode;
    }

    public String getValueMethod() {
        return valueMethod;
    }

    /**
     * Any string, null included, is stored as given; nothing here falls back to sum.
     */
    public void setValueMethod(String valueMethod) {
        this.valueMethod = valueMethod;
    }
}
