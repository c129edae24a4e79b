/*
 * Serializable holder of the four ids that make up a proration rule, with plain accessors and no
 * checks.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * 分段折算规则：分子、分母公式及占比的精度与舍入方式
 */
public class ProrationRuleVO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All four ids are boxed Long and null until set. They are only stored: nothing here resolves
     * them or checks that a denominator is present.
     */
    private Long numeratorId;
    private Long denominatorId;
    private Long dataPrecisionId;
    private Long dataRoundId;

    public Long getNumeratorId() {
        return numeratorId;
    }

    public void setNumeratorId(Long numeratorId) {
        this.numeratorId = numeratorId;
    }

    public Long getDenominatorId() {
        return denominatorId;
    }

    public void setDenominatorId(Long denominatorId) {
        this.denominatorId = denominatorId;
    }

    public Long getDataPrecisionId() {
        return dataPrecisionId;
    }

    public void setDataPrecisionId(Long dataPrecisionId) {
        this.dataPrecisionId = dataPrecisionId;
    }

    public Long getDataRoundId() {
        return dataRoundId;
    }

    public void setDataRoundId(Long dataRoundId) {
        this.dataRoundId = dataRoundId;
    }
}
