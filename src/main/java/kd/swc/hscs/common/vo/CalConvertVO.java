/*
 * Serializable pair of a formula list and a string-to-string map with plain getters and setters.
 * CalParamCacheInfo holds one as calConvert, beside its own two fields of these same types.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 分段折算的公式及其函数
 */
public class CalConvertVO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both collections are stored and returned by reference, so edits made through a getter reach
     * every holder.
     */
    private List<FormulaVO> formulaList;
    private Map<String, String> fcMap;

    public List<FormulaVO> getFormulaList() {
        return formulaList;
    }

    public void setFormulaList(List<FormulaVO> formulaList) {
        this.formulaList = formulaList;
    }

    public Map<String, String> getFcMap() {
        return fcMap;
    }

    public void setFcMap(Map<String, String> fcMap) {
        this.fcMap = fcMap;
    }
}
