// Stand-in for the suite base module's formula-function error codes: the pay-day functions' messages.
package kd.swc.hsbp.common.enums;

public enum FunctionErrorCodeEnum {
    FUNCTION_100049("getPayDays: the first date is empty."),
    FUNCTION_100050("getPayDays: the second date is empty."),
    FUNCTION_100051("getPayDays: the working plan number is empty."),
    FUNCTION_100052("getPayDays: no working plan has this number."),
    FUNCTION_100053("getPayDays: the working plan has no data for a day of the range."),
    FUNCTION_100057("The first date is empty."),
    FUNCTION_100058("The second date is empty."),
    FUNCTION_100059("The working plan number is empty."),
    FUNCTION_100060("No working plan has this number."),
    FUNCTION_100061("The working plan has no data for a day of the range.");

    private final String desc;

    FunctionErrorCodeEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
