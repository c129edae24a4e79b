/*
 * Serializable accumulator definition: id, data type, precision and rounding ids, the update
 * strategy as a string, and its member list.
 */
package kd.swc.hscs.common.vo.acc;

import java.io.Serializable;
import java.util.List;

/**
 * 薪酬累计项：更新策略（"2" 只取初始值，"3" 按成员重新累计）及成员
 */
public class AccInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private long dataTypeId;
    /**
     * The type, precision and rounding ids are primitive long, so each reads 0 when never set.
     */
    private long dataPrecisionId;
    private long dataRoundId;
    /**
     * Strategy codes are not checked here; any string, or null, is stored.
     */
    private String updateStrategy;
    /**
     * Members are held here directly. CalParamCacheInfo also keeps member lists by key, and
     * nothing in this class keeps the two in step.
     */
    private List<AccMemberInfo> memberInfoList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public long getDataPrecisionId() {
        return dataPrecisionId;
    }

    public void setDataPrecisionId(long dataPrecisionId) {
        this.dataPrecisionId = dataPrecisionId;
    }

    public long getDataRoundId() {
        return dataRoundId;
    }

    public void setDataRoundId(long dataRoundId) {
        this.dataRoundId = dataRoundId;
    }

    public String getUpdateStrategy() {
        return updateStrategy;
    }

    public void setUpdateStrategy(String updateStrategy) {
        this.updateStrategy = updateStrategy;
    }

    public List<AccMemberInfo> getMemberInfoList() {
        return memberInfoList;
    }

    public void setMemberInfoList(List<AccMemberInfo> memberInfoList) {
        this.memberInfoList = memberInfoList;
    }
}
