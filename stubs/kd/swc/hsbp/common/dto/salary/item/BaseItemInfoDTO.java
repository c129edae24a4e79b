// Stand-in for the suite base module's DTO of a business, fetch or support item's value on a salary slip.
package kd.swc.hsbp.common.dto.salary.item;

public class BaseItemInfoDTO {
    private Long itemId;
    private String showType;
    private String value;
    private Long calCurrencyId;

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getCalCurrencyId() {
        return calCurrencyId;
    }

    public void setCalCurrencyId(Long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
    }
}
