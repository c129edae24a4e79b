/*
 * Validator link that rejects pay detail generation when the person's salary slip status equals
 * the released code, and otherwise passes the DTO on to the next validator.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

/**
 * 生成发放明细前对是否可以生成发放明细进行校验
 */
public class ResendStatusValidator extends PayDetailBaseValidator {
    @Override
    List<String> validator(CreatePayDetailDTO detailDTO) {
        List<String> errMsg = new ArrayList<>(10);
        DynamicObject calPerson = detailDTO.getCalPerson();
        String salarySlipStatus = calPerson.getString("salarystatus");
        // Comparing from the enum side means a null salarystatus passes this check.
        if (ReleaseStateEnum.RELEASED.getCode().equals(salarySlipStatus)) {
            String salaryFileNumber = calPerson.getString("salaryfilev.number");
            errMsg.add(
                String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录已发布工资条，无法重新生成明细，请先回收工资条。", "ResendStatusValidator_0", "swc-hsas-business"), salaryFileNumber));
        }
        // 通过本级校验后交由下一级校验器继续校验
        if (errMsg.isEmpty() && getNextValidator() != null) {
            return getNextValidator().validator(detailDTO);
        }
        return errMsg;
    }
}
