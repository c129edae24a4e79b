// Stand-in for the extension SDK's event after the integration created business data.
package kd.sdk.swc.hsas.common.events.attinteg;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterCreateBizDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private Long salaryFileId;
    private Long bizItemId;
    private Map<String, Object> itemData;
    private DynamicObject periodTypeObj;
    private DynamicObject periodObj;
    private DynamicObject bizData;

    public AfterCreateBizDataEvent(Object source) {
        super(source);
    }

    public void setSalaryFileId(Long salaryFileId) {
        this.salaryFileId = salaryFileId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public void setItemData(Map<String, Object> itemData) {
        this.itemData = itemData;
    }

    public void setPeriodTypeObj(DynamicObject periodTypeObj) {
        this.periodTypeObj = periodTypeObj;
    }

    public void setPeriodObj(DynamicObject periodObj) {
        this.periodObj = periodObj;
    }

    public DynamicObject getBizData() {
        return bizData;
    }

    public void setBizData(DynamicObject bizData) {
        this.bizData = bizData;
    }
}
