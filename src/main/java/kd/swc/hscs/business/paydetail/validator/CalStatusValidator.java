/*
 * Checks, as one link in a validator chain, whether a calculation person's record may get pay
 * details. A stop-pay hold status rejects it at once. Otherwise the calculation status must be in
 * an allowed set and the pay status must be the not-yet-created code. Only when this link adds no
 * message does it delegate to the next validator, whose result then replaces its own.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

/**
 * 生成发放明细前对核算人员的核算状态是否可以生成发放明细进行校验
 */
public class CalStatusValidator extends PayDetailBaseValidator {
    /**
     * Calculation state codes from which pay details may be generated; any other state, including
     * a null status, yields the not-audited message.
     */
    private Set<String> enablePayDetailCalStatusSet = new HashSet<>(Arrays.asList(CalStateEnum.AUDIT.getCode(),
            CalStateEnum.WAIT_APPROVALED.getCode(),
            CalStateEnum.APPROVALING.getCode(),
            CalStateEnum.APPROVALED_NOT_PASS.getCode(),
            CalStateEnum.APPROVAL.getCode(),
            CalStateEnum.APPROVALED.getCode()));

    @Override
    List<String> validator(CreatePayDetailDTO detailDTO) {
        List<String> errMsg = new ArrayList<>(10);
        DynamicObject calPerson = detailDTO.getCalPerson();
        String onHoldStatus = calPerson.getString("onholdstatus");
        // The hold code is compared as a string against the stored text, so a null onholdstatus
        // simply falls through.
        if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHoldStatus)) {
            String salaryFileNumber = detailDTO.getCalPerson().getString("salaryfilev.number");
            errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：停缓发状态为“终止发放”，无法生成发放明细。", "CalStatusValidator_0", "swc-hsas-business"), salaryFileNumber));
            // Returns without consulting the next validator or checking the calculation status.
            return errMsg;
        }
        String calStatus = calPerson.getString("calStatus");
        // 核算状态为“已审核”“待审批”“审批中”“审批未通过”“审批通过”“已审批”才允许生成发放明细 且 发放状态为“待生成明细”
        if (enablePayDetailCalStatusSet.contains(calStatus)) {
            String payStatus = calPerson.getString("payStatus");
            // In an allowed state, any pay status other than the uncreated code counts as details
            // already generated.
            if (!SWCStringUtils.equals(payStatus, PayStateEnum.UNCREATE.getCode())) {
                String salaryFileNumber = calPerson.getString("salaryfilev.number");
                errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：已生成发放明细，无法重复生成。", "CalStatusValidator_1", "swc-hsas-business"), salaryFileNumber));
            }
        } else {
            String salaryFileNumber = calPerson.getString("salaryfilev.number");
            errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算状态不为“已审核”，无法生成发放明细。", "CalStatusValidator_2", "swc-hsas-business"), salaryFileNumber));
        }

        // 通过本级校验后交由下一级校验器继续校验
        if (errMsg.isEmpty() && getNextValidator() != null) {
            return getNextValidator().validator(detailDTO);
        }
        return errMsg;
    }
}
