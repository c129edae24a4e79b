/*
 * Maps one field of a fetch data source to the fetch item code that receives its value; a
 * serializable bean with no checks, so either field may be null.
 */
package kd.swc.hscs.common.vo.fetch;

import java.io.Serializable;

/**
 * 读数配置的字段：数据源中的字段标识及其对应的读数项目编码
 */
public class FetchFieldInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    // 数据源中的字段标识
    private String fieldNumber;
    // 读数项目编码
    private String fetchItemCode;

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFetchItemCode() {
        return fetchItemCode;
    }

    public void setFetchItemCode(String fetchItemCode) {
        this.fetchItemCode = fetchItemCode;
    }
}
