/*
 * Wraps one calculation person object, fixed at construction, as the single argument passed along
 * the pay detail validator chain.
 */
package kd.swc.hscs.business.paydetail.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生成发放明细的核算人员
 */
public class CreatePayDetailDTO {

    private final DynamicObject calPerson;

    public CreatePayDetailDTO(DynamicObject calPerson) {
        this.calPerson = calPerson;
    }

    public DynamicObject getCalPerson() {
        return calPerson;
    }
}
