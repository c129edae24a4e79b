/*
 * Holds one fetch configuration as a serializable bean with no checks of its own. The value in
 * selectType tells readers which group of settings applies. The interface group is cloud, app,
 * service and method, and the history group is hisMonthCount with resultMatchItemInfo. The custom
 * report group is entityName, personField and dateField, while fieldInfoList maps source fields to
 * fetch items. Both lists start empty and have getters only, so callers fill them in place.
 * Defaults are one month of history and the person field "employee"; every other field starts null
 * or false.
 */
package kd.swc.hscs.common.vo.fetch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 读数配置：取数方式（"0" 微服务接口，"1" 历史结果，"2" 自定义账表）、是否分段取数、是否在计算过程中取数及各方式的取数设置
 */
public class CalFetchConfigInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long configId;
    private String fetchNumber;
    private String selectType;
    /**
     * Read through isProration; calculationfetch below is read through a get accessor instead,
     * though both are primitive booleans.
     */
    private boolean proration;
    private boolean calculationfetch;
    // 接口、自定义账表的字段
    private List<FetchFieldInfo> fieldInfoList = new ArrayList<>(10);
    // 历史结果的匹配项目
    private List<CalResultMatchItemInfo> resultMatchItemInfo = new ArrayList<>(10);
    // 接口：微服务所在云、应用、服务及方法
    private String cloudId;
    private String appId;
    private String serviceName;
    private String methodName;
    // 历史结果：取任务开始日期前几个月内的历史结果
    private int hisMonthCount = 1;
    // 自定义账表：数据所在实体、人员字段（为空的行是任务级数据）、日期字段（为空时不按日期过滤）
    private String entityName;
    private String personField = "employee";
    private String dateField;

    public Long getConfigId() {
        return configId;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public String getFetchNumber() {
        return fetchNumber;
    }

    public void setFetchNumber(String fetchNumber) {
        this.fetchNumber = fetchNumber;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public boolean isProration() {
        return proration;
    }

    public void setProration(boolean proration) {
        this.proration = proration;
    }

    public boolean getCalculationfetch() {
        return calculationfetch;
    }

    public void setCalculationfetch(boolean calculationfetch) {
        this.calculationfetch = calculationfetch;
    }

    /**
     * Returns the held list itself and there is no setter, so fields are added through this
     * reference and every holder of it sees the change.
     */
    public List<FetchFieldInfo> getFieldInfoList() {
        return fieldInfoList;
    }

    /**
     * Same as the field list: the live list is returned and filled in place, and it may stay empty
     * for configurations of other fetch types.
     */
    public List<CalResultMatchItemInfo> getResultMatchItemInfo() {
        return resultMatchItemInfo;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getHisMonthCount() {
        return hisMonthCount;
    }

    /**
     * No range check is made, so zero or a negative count is stored exactly as given.
     */
    public void setHisMonthCount(int hisMonthCount) {
        this.hisMonthCount = hisMonthCount;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Returns "employee" until a setter call replaces it, and a null passed to the setter replaces
     * it too.
     */
    public String getPersonField() {
        return personField;
    }

    public void setPersonField(String personField) {
        this.personField = personField;
    }

    /**
     * Null unless set; going by the field comment, a null date field means rows are not filtered
     * by date.
     */
    public String getDateField() {
        return dateField;
    }

    public void setDateField(String dateField) {
        this.dateField = dateField;
    }
}
