/*
 * Static helpers for salary slip issuing. Two methods publish queue messages through
 * CalUtils.publish, one marks slips as sent after a successful call, and one builds per-person
 * release-state records.
 */
package kd.swc.hscs.business.salaryslip.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipPersonRecordDTO;

/**
 * 工资条发放工具：发放批次消息、发放结果保存消息与发放结果
 */
public class CalSalarySlipUtils {

    /**
     * 发送工资条发放批次消息
     */
    public static void sendBatchCalMessage(Map<String, Object> params) {
        CalUtils.publish("hsas_salaryslipbatch", params);
    }

    /**
     * 发送发放结果保存消息，结果在发放记录缓存的 resultKey 下
     */
    public static void sendSaveMessage(String recordId, String resultKey) {
        // Only the record id and result key travel in the message, not the result data itself.
        Map<String, Object> params = new HashMap<>(4);
        params.put("recordId", recordId);
        params.put("resultKey", resultKey);
        CalUtils.publish("hsas_salaryslipsave", params);
    }

    /**
     * 发放服务返回 success 时，工资条置为给定的发送状态
     */
    public static void setCalSalarySlipList(String result, List<CalSalarySlipDTO> calSalarySlipList, String issend) {
        // Any result other than the exact string success, including null, leaves every slip
        // unchanged.
        if ("success".equals(result)) {
            calSalarySlipList.forEach(calSalarySlip -> calSalarySlip.setIssend(issend));
        }
    }

    /**
     * 核算人员的工资条发放状态
     */
    public static List<CalSalarySlipPersonRecordDTO> getCalTableRecordList(String releaseState, List<Long> calPersonIds) {
        // One record per id, in input order, all with the same release state; duplicate ids give
        // duplicate records.
        List<CalSalarySlipPersonRecordDTO> recordList = new ArrayList<>(calPersonIds.size());
        for (Long calPersonId : calPersonIds) {
            CalSalarySlipPersonRecordDTO record = new CalSalarySlipPersonRecordDTO();
            record.setCalPersonId(calPersonId);
            record.setReleaseState(releaseState);
            recordList.add(record);
        }
        return recordList;
    }
}
