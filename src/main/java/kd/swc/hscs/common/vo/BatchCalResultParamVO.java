/*
 * Serializable carrier for one calculation batch's output. It holds calculation records, item
 * results, result items and their relations, messages, accumulation details and accumulation info.
 * It also holds the item count and the ids of the recurring, non-recurring and attendance business
 * data the batch used. Every getter returns the stored reference and every setter replaces it
 * without copying, so a list obtained from a getter can be filled in place.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.acc.AccInfo;

/**
 * 一个计算批次的结果：计算记录、项目结果、累计明细、提示信息及所用业务数据，缓存后由保存队列落地
 */
public class BatchCalResultParamVO implements Serializable {
    /**
     * Explicit version id for Java serialization; without it the id would be computed from the
     * class shape and would shift with any field change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Plain int, 0 until set.
     */
    private int itemCount;
    /**
     * The seven lists start empty rather than null, so callers can add to them straight away.
     * Every element type must itself be Serializable for the whole object to serialize.
     */
    private List<CalRecordVO> calRecordList = new ArrayList<>(10);
    private List<CalResultVO> calResultList = new ArrayList<>(10);
    private List<CalResultItem> calResultItemList = new ArrayList<>(10);
    private List<CalResultItemRel> calResultItemRelList = new ArrayList<>(10);
    private List<CalMessage> calMessageList = new ArrayList<>(10);
    private List<AccDetailsVO> accDetailsList = new ArrayList<>(10);
    private List<AccInfo> accInfoList = new ArrayList<>(10);
    /**
     * The four id sets and the insurance map below stay null until a setter runs, unlike the
     * lists, so readers must handle null.
     */
    private Set<Long> recurBizDataIdSet;
    private Set<Long> nonRecurBizDataIdSet;
    private Set<Long> attBizDataSummaryIdSet;
    private Set<Long> attBizDataDetailIdSet;
    // 保险数据id--->计算人员id
    private Map<Long, Long> insuranceCalpersonMap;

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public List<CalRecordVO> getCalRecordList() {
        return calRecordList;
    }

    public void setCalRecordList(List<CalRecordVO> calRecordList) {
        this.calRecordList = calRecordList;
    }

    public List<CalResultVO> getCalResultList() {
        return calResultList;
    }

    public void setCalResultList(List<CalResultVO> calResultList) {
        this.calResultList = calResultList;
    }

    public List<CalResultItem> getCalResultItemList() {
        return calResultItemList;
    }

    public void setCalResultItemList(List<CalResultItem> calResultItemList) {
        this.calResultItemList = calResultItemList;
    }

    public List<CalResultItemRel> getCalResultItemRelList() {
        return calResultItemRelList;
    }

    public void setCalResultItemRelList(List<CalResultItemRel> calResultItemRelList) {
        this.calResultItemRelList = calResultItemRelList;
    }

    public List<CalMessage> getCalMessageList() {
        return calMessageList;
    }

    public void setCalMessageList(List<CalMessage> calMessageList) {
        this.calMessageList = calMessageList;
    }

    public List<AccDetailsVO> getAccDetailsList() {
        return accDetailsList;
    }

    public void setAccDetailsList(List<AccDetailsVO> accDetailsList) {
        this.accDetailsList = accDetailsList;
    }

    public List<AccInfo> getAccInfoList() {
        return accInfoList;
    }

    public void setAccInfoList(List<AccInfo> accInfoList) {
        this.accInfoList = accInfoList;
    }

    public Set<Long> getRecurBizDataIdSet() {
        return recurBizDataIdSet;
    }

    public void setRecurBizDataIdSet(Set<Long> recurBizDataIdSet) {
        this.recurBizDataIdSet = recurBizDataIdSet;
    }

    public Set<Long> getNonRecurBizDataIdSet() {
        return nonRecurBizDataIdSet;
    }

    public void setNonRecurBizDataIdSet(Set<Long> nonRecurBizDataIdSet) {
        this.nonRecurBizDataIdSet = nonRecurBizDataIdSet;
    }

    public Set<Long> getAttBizDataSummaryIdSet() {
        return attBizDataSummaryIdSet;
    }

    public void setAttBizDataSummaryIdSet(Set<Long> attBizDataSummaryIdSet) {
        this.attBizDataSummaryIdSet = attBizDataSummaryIdSet;
    }

    public Set<Long> getAttBizDataDetailIdSet() {
        return attBizDataDetailIdSet;
    }

    public void setAttBizDataDetailIdSet(Set<Long> attBizDataDetailIdSet) {
        this.attBizDataDetailIdSet = attBizDataDetailIdSet;
    }

    public Map<Long, Long> getInsuranceCalpersonMap() {
        return insuranceCalpersonMap;
    }

    public void setInsuranceCalpersonMap(Map<Long, Long> insuranceCalpersonMap) {
        this.insuranceCalpersonMap = insuranceCalpersonMap;
    }
}
