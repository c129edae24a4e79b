/*
 * Serializable pair of a formula name and its executable code text, with plain accessors.
 * CalConvertVO and CalParamCacheInfo hold lists of it.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * 计算公式：名称及生成计算方法所用的执行代码
 */
public class FormulaVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String executeCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }
}
