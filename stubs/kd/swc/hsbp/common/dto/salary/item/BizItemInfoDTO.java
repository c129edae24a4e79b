// Stand-in for the suite base module's DTO of a business item's value on a salary slip.
package kd.swc.hsbp.common.dto.salary.item;

public class BizItemInfoDTO extends BaseItemInfoDTO {
}
