/*
 * Holder for one cost configuration: its id and creator object id are fixed at construction, while
 * the source id and entry list are set afterwards.
 */
package kd.swc.hscs.business.cost.vo;

import java.util.List;

/**
 * 成本配置：来源、创建对象和分录
 */
public class CostCfg {
    private final Long id;
    private final Long creatorObjId;
    private Long sourceId;
    /**
     * Stays null until setCostCfgEntryList is called.
     */
    private List<CostCfgEntry> costCfgEntryList;

    public CostCfg(Long id, Long creatorObjId) {
        this.id = id;
        this.creatorObjId = creatorObjId;
    }

    public Long getId() {
        return id;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public List<CostCfgEntry> getCostCfgEntryList() {
        return costCfgEntryList;
    }

    public void setCostCfgEntryList(List<CostCfgEntry> costCfgEntryList) {
        this.costCfgEntryList = costCfgEntryList;
    }
}
