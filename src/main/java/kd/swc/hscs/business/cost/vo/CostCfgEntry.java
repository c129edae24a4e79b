/*
 * Immutable entry of a cost configuration that carries its entry id, cost proportion, stored
 * segment id and cost structure value, all fixed at construction.
 */
package kd.swc.hscs.business.cost.vo;

import java.math.BigDecimal;

/**
 * 成本配置分录：比例、核算要素段值和成本结构值
 */
public class CostCfgEntry {
    private final Long entryId;
    private final BigDecimal costProportion;
    /**
     * Holds the id of a segment store object, not the segment values themselves.
     */
    private final Long costSegstore;
    private final String costStruCfgValue;

    public CostCfgEntry(Long entryId, BigDecimal costProportion, Long costSegstore, String costStruCfgValue) {
        this.entryId = entryId;
        this.costProportion = costProportion;
        this.costSegstore = costSegstore;
        this.costStruCfgValue = costStruCfgValue;
    }

    public Long getEntryId() {
        return entryId;
    }

    public BigDecimal getCostProportion() {
        return costProportion;
    }

    public Long getCostSegstore() {
        return costSegstore;
    }

    public String getCostStruCfgValue() {
        return costStruCfgValue;
    }
}
