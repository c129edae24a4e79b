/*
 * Runs the after-tax calculation step for a set of calculation persons. Both overloads convert the
 * task, record and batch ids to strings, build a CalService and call its cal method with the
 * "afterTaxCal" type. The first overload logs start and end. The second passes a sync flag and a
 * response map through to CalService.
 */
package kd.swc.hscs.business.cal.service;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 税后调整项计算
 */
public class AfterTaxCalService {

    private static final Log logger = LogFactory.getLog(AfterTaxCalService.class);

    public void autoAfterTaxCal(long calTaskId, long calRecordId, long calBatchId, List<Long> calPersonList, boolean resultCheck) {
        logger.info("autoAfterTaxCal begin,calRecordId={},calBatchId ={} ", calRecordId, calBatchId);
        CalService calService = new CalService(String.valueOf(calTaskId), String.valueOf(calRecordId), String.valueOf(calBatchId));
        calService.cal(calPersonList, "afterTaxCal", resultCheck, false);
        logger.info("autoAfterTaxCal end,calRecordId={},calBatchId ={} ", calRecordId, calBatchId);
    }

    /**
     * 税后计算，isSyncCal为true时同步计算，结果写入responseMap。
     */
    public void autoAfterTaxCal(long calTaskId, long calRecordId, long calBatchId, List<Long> calPersonIdList, boolean resultCheck, boolean isSyncCal, Map<Long, Map<String, Object>> responseMap) {
        // Unlike the overload above, this one writes no start or end log lines, and responseMap is
        // handed to CalService as given.
        CalService calService = new CalService(String.valueOf(calTaskId), String.valueOf(calRecordId), String.valueOf(calBatchId), isSyncCal, responseMap);
        calService.cal(calPersonIdList, "afterTaxCal", resultCheck, false);
    }
}
