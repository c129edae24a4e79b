/*
 * Base of a chain of pay detail validators, each holding an optional next link. setNextValidator
 * returns its argument, so links can be chained in one expression to build a, then b, then c.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.List;

import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

/**
 * 生成发放明细前的校验器基类：每级校验通过后交由下一级校验器继续校验
 */
public abstract class PayDetailBaseValidator {

    private PayDetailBaseValidator nextValidator;

    public PayDetailBaseValidator getNextValidator() {
        return nextValidator;
    }

    /**
     * 设置下一级校验器，返回下一级校验器以便继续串联
     */
    public PayDetailBaseValidator setNextValidator(PayDetailBaseValidator nextValidator) {
        this.nextValidator = nextValidator;
        return nextValidator;
    }

    /**
     * 返回本级及后续校验器的错误信息，为空表示通过
     */
    abstract List<String> validator(CreatePayDetailDTO detailDTO);
}
