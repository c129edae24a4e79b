/*
 * Static helpers for payroll calculation runs. They turn a calculation type into a stored state
 * code, mark persons and their calculation details as failed, and write tax-service item values
 * into salary-table entries with currency conversion. They also start the after-tax step inline or
 * on a thread pool, and advance tax-calculation progress. getDataGradeMap builds a lookup
 * structure for data grades with three queries over hsas_datagrade; these must run in the order
 * condition, result, data, because the later two only fill entries the first creates.
 * deleteAccData reverses accumulated results and removes their detail rows, and
 * putTempDataToResponse merges per-person tax responses into the caller's map.
 */
package kd.swc.hscs.business.cal.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeGroupUtil;
import kd.swc.hscs.business.cal.service.AfterTaxCalService;
import kd.swc.hscs.business.cal.utils.CalUtils;

/**
 * Every method is static and keeps its working data, including exchange-rate caches, in local maps
 * that live for one call; the logger is the only field.
 */
public class CalOperationHelper {

  /**
   * Description 获取计算任务成功状态值
   *
   * @param calType
   * @param openTaxCal
   * @return java.lang.String
   **/
  public static String getSuccessCalStateByCalType(String calType, boolean openTaxCal) {
    // 默认所有项已计算
    CalStateEnum calStateEnum = CalStateEnum.ALL_CALED;
    // An empty or null type falls back to ALL_CALED, the same code that "cal" and any unrecognised
    // type produce.
    if (SWCStringUtils.isEmpty(calType)) {
      return String.valueOf(calStateEnum.getCode());
    }
    // Example: "preTaxCal" with openTaxCal true yields PRECAL_CALED's code and with false
    // TAX_CALED's; a string such as "afterTaxCal" hits default and keeps ALL_CALED. The enum code
    // is returned as its decimal string.
    switch (calType) {
      // 部分项目计算
      case "onlyPreTaxCal":
        calStateEnum = CalStateEnum.PARTIAL_CALED;
        break;
      // 税前计算
      case "preTaxCal":
        // openTaxCal matters only in this branch; the other types ignore it.
        if (openTaxCal) {
          calStateEnum = CalStateEnum.PRECAL_CALED;
        } else {
          calStateEnum = CalStateEnum.TAX_CALED;
        }
        break;
      // 全部项目已计算
      case "cal":
        calStateEnum = CalStateEnum.ALL_CALED;
        break;
      default:
        break;
    }

    return String.valueOf(calStateEnum.getCode());
  }

  /**
   * Description 获取计算任务失败状态值
   *
   * @param calType
   * @return java.lang.String
   **/
  public static String getFailCalStateByCalType(String calType) {
    // 默认税前计算失败
    CalStateEnum calStateEnum = CalStateEnum.PRECAL_ERROR;
    // An empty type reports PRECAL_ERROR, as does every type other than "afterTaxCal".
    if (SWCStringUtils.isEmpty(calType)) {
      return String.valueOf(calStateEnum.getCode());
    }
    // Exact, case-sensitive match: "afterTaxCal" is the only value that yields AFTERCAL_ERROR, so
    // failures of "cal" and "preTaxCal" are both stored as PRECAL_ERROR.
    if("afterTaxCal".equals(calType)){
      calStateEnum = CalStateEnum.AFTERCAL_ERROR;
    }else{
      calStateEnum = CalStateEnum.PRECAL_ERROR;
    }
    return String.valueOf(calStateEnum.getCode());
  }

  /**
   * @param calPersonMap
   * @param failType
   * @param failMsg
   * @param calState
   * @param calTaskId
   * @param calRecordId
   * @return void
   * @Description: 处理失败数据
   */
  public static void handleFailData(Map<Long, DynamicObject> calPersonMap, String failType, String failMsg, String calState, long calTaskId, long calRecordId) {
    // When CalUtils.isTerminationCal is true for the record, nothing is read or written, so
    // details, persons and mutex rows stay as they are.
    if (CalUtils.isTerminationCal(calRecordId)) {
      return;
    }
    // Details are looked up by the keys of calPersonMap, which must therefore be
    // calculation-person ids. A person without a detail row in this task and record is skipped
    // here but still gets its person status updated below.
    Map<Long, DynamicObject> calDetailMap = getCalDetailsDataMap(calPersonMap.keySet(), calTaskId, calRecordId);

    // 更新计算明细为失败
    DynamicObjectCollection updateCalDetailList = new DynamicObjectCollection();
    DynamicObject calDetail = null;
    for (Map.Entry<Long, DynamicObject> entry : calDetailMap.entrySet()) {
      calDetail = entry.getValue();
      // All selected details get the same failure type and message, and errorelement is
      // overwritten with a dash, replacing any element stored earlier.
      calDetail.set("failtype", failType);
      calDetail.set("errorelement", "-");
      calDetail.set("failmsg", failMsg);
      calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());

      updateCalDetailList.add(calDetail);
    }

    // 更新计算人员数据-计算状态
    List<Long> personIndexIdList = new ArrayList<>(calPersonMap.size());
    DynamicObjectCollection updateCalPersonList = new DynamicObjectCollection();
    DynamicObject calPerson = null;
    for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
      calPerson = entry.getValue();
      // calState is stored unchanged as the code string the caller passes, for instance one from
      // getFailCalStateByCalType. The objects in calPersonMap are modified in place before being
      // saved.
      calPerson.set("calstatus", calState);
      updateCalPersonList.add(calPerson);
      // The person index id of every person is gathered for the mutex cleanup at the end, so these
      // objects need personhrv.personindexid loaded.
      personIndexIdList.add(calPerson.getLong("personhrv.personindexid"));
    }
    // One service helper serves both saves. The detail update must run before setEntityName
    // switches it to hsas_calperson.
    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");

    DynamicObject[] calDetailArray = new DynamicObject[updateCalDetailList.size()];
    updateCalDetailList.toArray(calDetailArray);
    helper.update(calDetailArray);

    helper.setEntityName("hsas_calperson");
    DynamicObject[] calPersonArray = new DynamicObject[updateCalPersonList.size()];
    updateCalPersonList.toArray(calPersonArray);
    // Persons are saved even when no detail matched. Mutex rows for all collected person index ids
    // are removed only after both saves.
    helper.update(calPersonArray);

    // 去除薪酬互斥数据
    CalUtils.deleteSalaryCalMutexData(personIndexIdList, calTaskId);
  }

  /**
   * 根据计算任务主键、记录主键、计算人员id集合 查询计算明细数据
   *
   * @param calPersonIdSet 计算人员id集合
   * @param calTaskId      计算任务主键
   * @param calRecordId    记录主键
   * @return java.util.Map<java.lang.Long, kd.bos.dataentity.entity.DynamicObject>
   */
  public static Map<Long, DynamicObject> getCalDetailsDataMap(Set<Long> calPersonIdSet, long calTaskId, long calRecordId) {
    // Detail rows are restricted to one task and one calculation record, then to the given person
    // ids. Only the six fields the failure handling needs are loaded.
    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
    QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
    qFilter.and("record.id", "=", calRecordId);
    qFilter.and("calpersonid", "in", calPersonIdSet);
    DynamicObject[] calDetails = helper.query("id,calpersonid,calstatus,failtype,failmsg,errorelement",
        new QFilter[]{qFilter});
    Map<Long, DynamicObject> calDetailMap = new HashMap<>(16);
    // The map key is calpersonid, not the detail id. If two details of the same person match, the
    // later one in query order replaces the earlier.
    for (DynamicObject obj : calDetails) {
      calDetailMap.put(obj.getLong("calpersonid"), obj);
    }
    return calDetailMap;
  }

  /**
   * Shared by every method here. Failures of the tax release call, missing exchange rates and
   * unparsable dates are only logged through it and do not stop the caller.
   */
  private final static Log logger = LogFactory.getLog(CalOperationHelper.class);

  /**
   * @param preValidateKey
   * @param countryId
   * @return void
   * @Description: 调用个税释放资源接口
   */
  public static void invokeTaxReleaseOpResource(String preValidateKey, String countryId) {
    // The release request carries two keys, the pre-validation key and the country id, and is
    // passed as the single argument of the remote method.
    Map<String, Object> request = new HashMap<>(2);
    request.put("preValidateKey", preValidateKey);
    request.put("country", countryId);
    try {
      // Exceptions from the remote call are logged and swallowed, so the cache flag below is still
      // written.
      SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "releaseOpResource", new Object[]{request});
    } catch (Exception e) {
      // 异常不影响后续流程
      logger.error("invokeTaxReleaseOpResource error", e);
    }
    // The flag is set in the app cache named SWC_TAX_RELEASE_ plus the key (for example
    // SWC_TAX_RELEASE_K123) whether or not the remote call succeeded, so it records that a release
    // was attempted, not that it worked.
    ISWCAppCache appCache = SWCAppCache.get("SWC_TAX_RELEASE_" + preValidateKey);
    appCache.put("invokeTaxReleaseOpResource", true);
  }

  /**
   * Description 薪酬项目结果数据落地服务端
   *
   * @param pushParamMap
   * @param calPersonItemValMap
   * @param calPersonMap
   * @param taxCurrencyMap
   * @param calTaskId
   * @param isSyncCal
   * @param responseMap
   * @return kd.bos.dataentity.entity.DynamicObject[]
   **/
  public static DynamicObject[] addCalTableEntryDataAndReturn(Map<String, Object> pushParamMap,
      Map<Long, Map<String, String>> calPersonItemValMap, Map<Long, DynamicObject> calPersonMap,
      Map<Long, Long> taxCurrencyMap, Long calTaskId, boolean isSyncCal,
      Map<Long, Map<String, Object>> responseMap) throws ParseException {
    // No item values means no query and an empty array; responseMap is left untouched in that
    // case, even for synchronous runs.
    if (calPersonItemValMap.size() == 0) {
      return new DynamicObject[0];
    }

    // Each person's calresultid is a salary-table id, but the tables come back keyed by
    // calpersonid. The loop below therefore looks them up with the person id from
    // calPersonItemValMap, and every such key needs a table in this task.
    List<Long> calTableIdList = calPersonMap.values().stream().map(obj -> obj.getLong("calresultid"))
        .collect(Collectors.toList());
    Map<Long, DynamicObject> calTableMap = getCalTableData(calTableIdList, calTaskId);

    // pushParamMap must hold these seven keys as strings. A missing or non-numeric currency or
    // exratetable makes Long.parseLong throw NumberFormatException, and date parse failures
    // propagate as ParseException, both before any entry is written.
    Map<String, String> taxItemMapperSalaryMap = (Map<String, String>) pushParamMap.get("taxItemMapperSalaryMap");
    Map<String, String> salaryDataTypeMap = (Map<String, String>) pushParamMap.get("salaryDataTypeMap");

    // 原币币别的缓存数据
    Map<String, ExchangeRateInfo> exrateCacheMap = new HashMap<>(16);
    // 本位币
    String currencyStr = (String) pushParamMap.get("currency");
    // Amount items are converted into this base currency. The rate cache above is shared by all
    // persons of this call and keyed by target@source currency ids.
    Long tarCurrencyId = Long.parseLong(currencyStr);

    String exratetableStr = (String) pushParamMap.get("exratetable");
    Long exratetable = Long.parseLong(exratetableStr);

    String exratedateStr = (String) pushParamMap.get("exratedate");
    Date exratedate = SWCDateTimeUtils.parseDate(exratedateStr, "yyyy-MM-dd");

    String startDateStr = (String) pushParamMap.get("startDate");
    String endDateStr = (String) pushParamMap.get("endDate");

    Date startDate = SWCDateTimeUtils.parseDate(startDateStr, "yyyy-MM-dd");
    Date endDate = SWCDateTimeUtils.parseDate(endDateStr, "yyyy-MM-dd");

    DynamicObject calTable = null;
    DynamicObjectCollection entryList = null;
    DynamicObject entryObj = null;
    Map<String, Object> tempMap = null;
    List<Map<String, Object>> itemList = null;
    Map<String, Object> itemMap = null;
    int seq = 1;
    for (Map.Entry<Long, Map<String, String>> entry : calPersonItemValMap.entrySet()) {
      calTable = calTableMap.get(entry.getKey());
      entryList = calTable.getDynamicObjectCollection("hsas_caltableentry");
      // A table without entries gets a fresh collection, which is attached back to the table after
      // the item loop.
      if (entryList == null) {
        entryList = new DynamicObjectCollection();
      }
      // tempMap is the per-person response: calPersonId, the itemList filled below, and success
      // true. It is published only when isSyncCal is set.
      tempMap = new HashMap<>(16);
      tempMap.put("calPersonId", entry.getKey());
      itemList = new ArrayList<>(10);
      tempMap.put("itemList", itemList);
      tempMap.put("success", true);
      // New entries continue numbering after the existing ones, so a table with 3 entries gets seq
      // 4, 5 and so on. Skipped empty values do not consume a number.
      seq = (entryList.size() + 1);
      for (Map.Entry<String, String> itemEntry : entry.getValue().entrySet()) {
        String taxItemValue = itemEntry.getValue();
        // An empty tax value produces neither an entry nor a response item.
        if (SWCStringUtils.isEmpty(taxItemValue)) {
          continue;
        }
        itemMap = new HashMap<>(16);
        // 个税项目映射的薪酬项目id
        String salaryItemId = taxItemMapperSalaryMap.get(itemEntry.getKey());
        // salaryItemId maps the tax item code to a salary item id string; an unmapped code gives
        // null, and Long.parseLong then throws NumberFormatException. Each new entry gets
        // proration index 0 and the period from startDate and endDate, and the response item
        // repeats that period.
        entryObj = entryList.addNew();
        entryObj.set("seq", seq);
        entryObj.set("salaryitem", Long.parseLong(salaryItemId));
        entryObj.set("slprorationindex", 0);
        entryObj.set("slstartdate", startDate);
        entryObj.set("slenddate", endDate);

        // The salary item's data type id selects which value field is filled. Types other than the
        // four handled below leave the entry without a value, while the item is still added to the
        // response.
        Long dataTypeId = Long.valueOf(salaryDataTypeMap.get(salaryItemId));
        itemMap.put("dataType", dataTypeId);
        itemMap.put("salaryItemId", Long.parseLong(salaryItemId));
        itemMap.put("startDate", startDate);
        itemMap.put("endDate", endDate);
        // 金额
        if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
          // The amount is converted from the person's tax currency into the base currency before
          // being stored; numeric, text and date values are stored as given.
          taxItemValue = dealExrateItemValue(taxCurrencyMap.get(entry.getKey()), tarCurrencyId, exratetable, exratedate,
              taxItemValue, exrateCacheMap);
          entryObj.set("calamountvalue", new BigDecimal(taxItemValue));
          itemMap.put("itemValue", new BigDecimal(taxItemValue));
        } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
          // 数值
          entryObj.set("numvalue", new BigDecimal(taxItemValue));
          itemMap.put("itemValue", new BigDecimal(taxItemValue));
        } else if (dataTypeId == DataTypeEnum.STRING.getDbId()) {
          // 文本
          entryObj.set("textvalue", taxItemValue);
          itemMap.put("itemValue", taxItemValue);
        } else if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
          // 日期
          try {
            // A date that fails to parse is only logged. The entry keeps no date and the response
            // item has no itemValue, yet both are still kept.
            Date date = SWCDateTimeUtils.parseDate(taxItemValue);
            entryObj.set("datevalue", date);
            itemMap.put("itemValue", date);
          } catch (Exception e) {
            logger.error(e);
          }
        }
        itemList.add(itemMap);
        ++seq;
      }
      // Needed for tables whose collection was null and replaced above; for existing collections
      // the same instance is stored back.
      calTable.set("hsas_caltableentry", entryList);
      if (isSyncCal) {
        responseMap.put(entry.getKey(), tempMap);
      }
    }

    // Every table fetched for calPersonMap is returned, including tables of persons with no item
    // values; this method saves nothing itself.
    DynamicObject[] updateCalTableArray = new DynamicObject[calTableMap.size()];
    calTableMap.values().toArray(updateCalTableArray);
    return updateCalTableArray;

  }

  /**
   * @param calTableIdList
   * @return java.util.Map<java.lang.Long, kd.bos.dataentity.entity.DynamicObject>
   * @Description: 获取工资表映射map
   */
  private static Map<Long, DynamicObject> getCalTableData(List<Long> calTableIdList, Long calTaskId) {
    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
    // Existing entry fields are loaded with the header so that seq numbering continues after them
    // and the returned tables carry their full entry lists.
    String fields = "id,calpersonid,hsas_caltableentry.seq,hsas_caltableentry.salaryitem,hsas_caltableentry.calamountvalue,hsas_caltableentry.numvalue,hsas_caltableentry.textvalue,hsas_caltableentry.datevalue,hsas_caltableentry.slstartdate,hsas_caltableentry.slenddate,hsas_caltableentry.slprorationindex";
    QFilter filter = new QFilter("id", "in", calTableIdList);
    // The ids are also limited to the task, so a calresultid belonging to another task yields no
    // table.
    filter.and("caltask", "=", calTaskId);
    DynamicObject[] calTableArray = helper.query(fields, new QFilter[]{filter});
    // Collectors.toMap without a merge function throws IllegalStateException if two tables share a
    // calpersonid.
    return Arrays.asList(calTableArray).stream().collect(
        Collectors.toMap(obj -> obj.getLong("calpersonid"), obj -> obj));
  }

  /**
   * Description 处理原币汇率金额，返回处理过后的金额
   *
   * @param oriCurrencyId
   * @param tarCurrencyId
   * @param exratetable
   * @param exrateDate
   * @param taxItemValue
   * @return java.lang.String
   **/
  private static String dealExrateItemValue(Long oriCurrencyId, Long tarCurrencyId, Long exratetable, Date exrateDate,
      String taxItemValue, Map<String, ExchangeRateInfo> exrateCacheMap) {
    // 原币
    if (tarCurrencyId.equals(oriCurrencyId)) {
      // When the person's currency equals the base currency, the text is returned unchanged and no
      // rate is looked up.
      return taxItemValue;
    }
    // The key order is target@source, for example base 1 and person currency 7 give "1@7".
    String key = tarCurrencyId + "@" + oriCurrencyId;
    ExchangeRateInfo rateInfo = exrateCacheMap.get(key);
    if (rateInfo == null) {
      // Only non-null results are cached below, so a missing rate is looked up again for every
      // item that needs it.
      rateInfo = ExchangeRateHelper.getExchangeRateInfo(oriCurrencyId, tarCurrencyId, exratetable, exrateDate);
    }
    BigDecimal result = new BigDecimal(taxItemValue);
    BigDecimal value = null;
    if (null != rateInfo) {
      exrateCacheMap.put(key, rateInfo);
      // getQuoteType true divides and false multiplies. Example: value 100 at rate 4 gives
      // 25.000000000000000000 (18 decimals, cut towards zero) when true, and 400 when false.
      if (rateInfo.getQuoteType()) {
        value = result.divide(rateInfo.getExchangeRate(), 18, RoundingMode.DOWN);
      } else {
        value = result.multiply(rateInfo.getExchangeRate());
      }
    } else {
      // Without a rate, the amount passes through unconverted after an error log, so it stays in
      // the person's tax currency.
      logger.error("getExrate null,tarCurrencyId={},orgCurId={}", tarCurrencyId, oriCurrencyId);

      value = result;
    }
    // toPlainString avoids exponent notation, so the caller can rebuild a BigDecimal from the
    // text.
    return value.toPlainString();
  }

  /**
   * Description 数据结果调试后续计算个税
   *
   * @param calTaskId
   * @param calRecordId
   * @param calBatchId
   * @param resultCheck
   * @param isSyncCal
   * @param responseMap
   * @return void
   **/
  public static void autoCalAfterTax(List<Long> calPersonIdList, long calTaskId, long calRecordId, long calBatchId,
      boolean resultCheck, boolean isSyncCal, Map<Long, Map<String, Object>> responseMap) {
    // 同步计算时直接处理并写入响应数据，否则异步处理
    if (isSyncCal) {
      // The synchronous path passes isSyncCal and responseMap, so results land in the caller's
      // response before this method returns.
      AfterTaxCalService afterTaxCalService = new AfterTaxCalService();
      afterTaxCalService.autoAfterTaxCal(calTaskId, calRecordId, calBatchId, calPersonIdList, resultCheck, isSyncCal,
          responseMap);
    } else {
      // 走异步线程处理
      RequestContext ctx = RequestContext.get();
      // The task is handed to the pool named AUTOCALAFTERTAX_POOL_ASYNC. It reads calPersonIdList
      // later, so later changes the caller makes to that list are visible to it.
      ThreadPools.executeOnce("AUTOCALAFTERTAX_POOL_ASYNC", () -> {
        // The context captured on the calling thread is installed on the pool thread before any
        // service call, so the worker runs under the caller's context.
        RequestContext.copyAndSet(ctx);
        logger.info("autoCalAfterTax,tranceId={}", ctx.getTraceId());
        AfterTaxCalService afterTaxCalService = new AfterTaxCalService();
        // This path calls the five-argument overload, so responseMap is never filled for
        // asynchronous runs.
        afterTaxCalService.autoAfterTaxCal(calTaskId, calRecordId, calBatchId, calPersonIdList, resultCheck);
      });
    }
  }

  /**
   * Description 单独个税薪酬项目计算更新计算进度失败相关失败数据
   *
   * @param successCount
   * @param failCount
   * @param calRecordId
   * @param calTaskId
   * @return void
   **/
  public static void updateTaxCalProgress(int successCount, int failCount, long calRecordId, long calTaskId) {
    // A call with nothing to report touches neither the cache nor the record.
    if (successCount == 0 && failCount == 0) {
      return;
    }
    // 计算终止不做操作
    if (CalUtils.isTerminationCal(calRecordId)) {
      // Once CalUtils.isTerminationCal is true for the record, progress is no longer tracked here.
      return;
    }

    // 获取计算进度缓存
    ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s",
        calRecordId));

    // 处理缓存中进度
    CalUtils.updateCalProgress(successCount, failCount, calProgressAppCache, "taxCal", calRecordId);

    // Both counts go to the per-record app cache (record 1001 uses
    // CACHE_SWC_CAL_PROGRESS_KEY_1001) under the taxCal phase. If the record update below reports
    // completion, the steps run in this order: the task lock keyed by task id and the cal
    // operation key is released, then the task status is updated, then the record's cached data is
    // released.
    boolean isCalFinish = false;

    // 失败数更新到记录表
    if (failCount > 0) {
      // The record receives 0 successes and only the failures. A call with failCount 0 therefore
      // leaves isCalFinish false and never runs the completion steps.
      isCalFinish = CalUtils.updateCalRecord(0, failCount, calRecordId);
    }
    // 判断是否是计算完毕
    if (isCalFinish) {
      // 释放分布式锁
      PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_CAL.getOperationKey());

      // 更新计算任务状态
      PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);

      // 释放缓存
      CalUtils.releaseCalCacheData(calRecordId);
    }
  }

  /**
   * Appends each comma-separated code to the list unless it is already present, keeping first-seen
   * order; for example "A,B,A" added to [B] gives [B, A]. Codes are not trimmed, so "A, B" adds "
   * B", and an empty or null string adds nothing.
   */
  public static void addItemCodeToList(String dependOnItems, List<String> itemUniqueCodeList) {
    if (SWCStringUtils.isEmpty(dependOnItems)) {
      return;
    }
    String[] array = dependOnItems.split(",");
    for (String uniqueCode : array) {
      if (!itemUniqueCodeList.contains(uniqueCode)) {
        itemUniqueCodeList.add(uniqueCode);
      }
    }
  }

  /**
   * Functions are selected by unique code, but the result is keyed by number with funcexp as the
   * value. Codes without a function are simply absent, and no match gives an empty map.
   */
  public static Map<String, String> getFuncMap(List<String> uniqueCodeList) {
    Map<String, String> fcMap = new HashMap<>(16);
    SWCDataServiceHelper fcHelper = new SWCDataServiceHelper("hsbs_funcdefine");
    QFilter qFilter = new QFilter("uniquecode", "in", uniqueCodeList);
    DynamicObjectCollection fcData = fcHelper.queryOriginalCollection("number,name,funcexp", new QFilter[]{qFilter});
    if (null != fcData && fcData.size() != 0) {
      for (DynamicObject fc : fcData) {
        // If two functions share a number, the later row's expression wins.
        fcMap.put(fc.getString("number"), fc.getString("funcexp"));
      }
      return fcMap;
    }

    return fcMap;
  }

  /**
   * First of the three data-grade passes. It creates one dmMap entry per uniquecode holding the
   * header fields, a conditionList in condition seq order, and a currencyMap of scales; the result
   * and data passes only fill entries created here.
   */
  private static void dealDataGradeConditon(Map<String, Object> dmMap, QFilter qFilter, SWCDataServiceHelper dmHelper) {
    // 增加条件排序seq
    String orderBy = "conditionentryidentify.seq asc";
    // Each returned row is one condition entry with the grade's header fields repeated, so a grade
    // with three conditions arrives as three rows.
    DynamicObjectCollection conditionData = dmHelper
        .queryOriginalCollection(
            "id,number,name,uniquecode,matchmethod,beyondpolicy,dataround.number,failpolice,"
                + "conditionentryidentify.conditionitemname,conditionentryidentify.conditionid,conditionentryidentify.conditioncurrency,conditionentryidentify.conditioncurrency.amtprecision,conditionentryidentify.conditionvaltype.number,conditionentryidentify.conditionaccuracy",
            new QFilter[]{qFilter}, orderBy);
    if (conditionData == null || conditionData.size() == 0) {
      return;
    }
    for (DynamicObject obj : conditionData) {
      String uniquecode = obj.getString("uniquecode");
      Map<String, Object> dataMap = (Map<String, Object>) dmMap.get(uniquecode);
      String dataType = obj.getString("conditionentryidentify.conditionvaltype.number");
      // The scale is the currency's amount precision for amount conditions, the configured
      // accuracy for decimal conditions, and 0 otherwise.
      int scale = 0;
      if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.AMOUNT.getCode())) {
        scale = obj.getInt("conditionentryidentify.conditioncurrency.amtprecision");
      } else if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.DECIMAL.getCode())) {
        scale = obj.getInt("conditionentryidentify.conditionaccuracy");
      }
      // The first row of a grade copies the header and starts its condition list.
      if (dataMap == null || dataMap.size() == 0) {
        dataMap = new HashMap<>(16);
        dataMap.put("id", obj.getLong("id"));
        dataMap.put("number", obj.getString("number"));
        dataMap.put("name", obj.getString("name"));
        dataMap.put("uniquecode", obj.getString("uniquecode"));
        dataMap.put("matchmethod", obj.getString("matchmethod"));
        dataMap.put("beyondpolicy", obj.getString("beyondpolicy"));
        dataMap.put("dataround", obj.getString("dataround.number"));
        dataMap.put("failpolice", obj.getString("failpolice"));
        List<Map<String, Object>> conditionList = new ArrayList<>(10);
        Map<String, Object> conditionMap = new HashMap<>(10);
        Long conditionId = obj.getLong("conditionentryidentify.conditionid");
        conditionMap.put("conditionId", conditionId);
        conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
        String valueType = obj.getString("conditionentryidentify.conditionvaltype.number");
        conditionMap.put("conditionValType", valueType);
        conditionMap.put("conditionCurrencyId", obj.getString("conditionentryidentify.conditioncurrency"));
        conditionMap.put("conditionCurrencyAmtp", scale);
        conditionList.add(conditionMap);
        dataMap.put("conditionList", conditionList);
        // Only amount and decimal conditions get a scale entry, keyed condition-<type
        // description>-<condition id>. setValStr looks scales up by a cell's fieldid, so only
        // cells whose fieldid equals such a key get rounded.
        if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getCode()) || SWCStringUtils.equals(valueType,
            DataGradeValueTypeEnum.DECIMAL.getCode())) {
          Map<String, Integer> currencyMap = (Map<String, Integer>) dataMap.get("currencyMap");
          if (currencyMap == null) {
            currencyMap = new HashMap<>(16);
          }
          // key：condition-取值类型名称-条件项目id，value：精确度
          currencyMap.put("condition-" + getValueTypeDesc(valueType) + '-' + conditionId, scale);
          dataMap.put("currencyMap", currencyMap);
        }
      } else {
        // Later rows of the same grade append to the existing list, or start one if the entry has
        // none.
        List<Map<String, Object>> conditionList = (List<Map<String, Object>>) dataMap.get("conditionList");
        if (conditionList == null || conditionList.size() == 0) {
          conditionList = new ArrayList<>(10);
          Map<String, Object> conditionMap = new HashMap<>(10);
          Long conditionId = obj.getLong("conditionentryidentify.conditionid");
          conditionMap.put("conditionId", conditionId);
          conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
          String valueType = obj.getString("conditionentryidentify.conditionvaltype.number");
          conditionMap.put("conditionValType", valueType);
          conditionMap.put("conditionCurrencyId", obj.getString("conditionentryidentify.conditioncurrency"));
          conditionMap.put("conditionCurrencyAmtp", scale);
          conditionList.add(conditionMap);
          dataMap.put("conditionList", conditionList);
          if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getCode()) || SWCStringUtils.equals(
              valueType, DataGradeValueTypeEnum.DECIMAL.getCode())) {
            Map<String, Integer> currencyMap = (Map<String, Integer>) dataMap.get("currencyMap");
            if (currencyMap == null) {
              currencyMap = new HashMap<>(16);
            }
            currencyMap.put("condition-" + getValueTypeDesc(valueType) + '-' + conditionId, scale);
            dataMap.put("currencyMap", currencyMap);
          }
        } else {
          Map<String, Object> conditionMap = new HashMap<>(16);
          Long conditionId = obj.getLong("conditionentryidentify.conditionid");
          conditionMap.put("conditionId", conditionId);
          conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
          String valueType = obj.getString("conditionentryidentify.conditionvaltype.number");
          conditionMap.put("conditionValType", valueType);
          conditionMap.put("conditionCurrencyId", obj.getString("conditionentryidentify.conditioncurrency"));
          conditionMap.put("conditionCurrencyAmtp", scale);
          conditionList.add(conditionMap);

          if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getCode()) || SWCStringUtils.equals(
              valueType, DataGradeValueTypeEnum.DECIMAL.getCode())) {
            Map<String, Integer> currencyMap = (Map<String, Integer>) dataMap.get("currencyMap");
            if (currencyMap == null) {
              currencyMap = new HashMap<>(16);
            }
            currencyMap.put("condition-" + getValueTypeDesc(valueType) + '-' + conditionId, scale);
            dataMap.put("currencyMap", currencyMap);
          }
        }
      }
      // Written back on every row, so a newly created dataMap is stored under its uniquecode.
      dmMap.put(uniquecode, dataMap);
    }
  }

  /**
   * Maps a value-type code to the description used inside field-id keys. Unknown codes return
   * null, which would appear as "null" inside a key.
   */
  private static String getValueTypeDesc(String number) {
    if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())) {
      return DataGradeValueTypeEnum.DECIMAL.getDesc();
    }
    if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())) {
      return DataGradeValueTypeEnum.AMOUNT.getDesc();
    }
    if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.TEXT.getCode())) {
      return DataGradeValueTypeEnum.TEXT.getDesc();
    }
    if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.INTEGER.getCode())) {
      return DataGradeValueTypeEnum.INTEGER.getDesc();
    }
    if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DATE.getCode())) {
      return DataGradeValueTypeEnum.DATE.getDesc();
    }
    return null;
  }

  /**
   * Second pass: attaches result entries in seq order. Rows whose grade was not created by the
   * condition pass are skipped, so this must run after dealDataGradeConditon.
   */
  private static void dealDataGradeResult(Map<String, Object> dmMap, QFilter qFilter, SWCDataServiceHelper dmHelper) {
    // 增加结果排序seq
    String orderBy = "resultentryidentify.seq asc";
    DynamicObjectCollection resultData = dmHelper.queryOriginalCollection(
        "uniquecode,resultentryidentify.resultitemname,"
            + "resultentryidentify.resultvaltype.number,resultentryidentify.resultvaltype.id,"
            + "resultentryidentify.resultaccuracy,resultentryidentify.resultlength,"
            + "resultentryidentify.resultcurrency.amtprecision,resultentryidentify.resultcurrency.id,"
            + "resultentryidentify.resultid,resultentryidentify.resultdefaultval", new QFilter[]{qFilter},
        orderBy);
    for (DynamicObject obj : resultData) {
      String uniquecode = obj.getString("uniquecode");
      Map<String, Object> dataMap = (Map<String, Object>) dmMap.get(uniquecode);
      // Skips grades that the condition pass did not create.
      if (dataMap == null || dataMap.size() == 0) {
        continue;
      }
      List<Map<String, Object>> resultList = (List<Map<String, Object>>) dataMap.get("resultList");
      if (resultList == null || resultList.size() == 0) {
        resultList = new ArrayList<>(10);
        Map<String, Object> resultMap = new HashMap<>(10);
        resultMap.put("resultName", obj.getString("resultentryidentify.resultitemname"));
        resultMap.put("resultValTypeNumber", obj.getString("resultentryidentify.resultvaltype.number"));
        // resultAccuracy and the ids are stored as strings, while length and currency precision
        // are ints; resultVal starts as the entry's default value.
        resultMap.put("resultValTypeId", obj.getString("resultentryidentify.resultvaltype.id"));
        resultMap.put("resultAccuracy", obj.getString("resultentryidentify.resultaccuracy"));
        resultMap.put("resultLength", obj.getInt("resultentryidentify.resultlength"));
        resultMap.put("resultCurrencyAmtp", obj.getInt("resultentryidentify.resultcurrency.amtprecision"));
        resultMap.put("resultCurrencyId", obj.getString("resultentryidentify.resultcurrency.id"));
        resultMap.put("resultId", obj.getString("resultentryidentify.resultid"));
        // 结果默认值
        resultMap.put("resultVal", obj.getString("resultentryidentify.resultdefaultval"));
        resultList.add(resultMap);
        dataMap.put("resultList", resultList);
      } else {
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("resultName", obj.getString("resultentryidentify.resultitemname"));
        resultMap.put("resultValTypeNumber", obj.getString("resultentryidentify.resultvaltype.number"));
        resultMap.put("resultValTypeId", obj.getString("resultentryidentify.resultvaltype.id"));
        resultMap.put("resultAccuracy", obj.getString("resultentryidentify.resultaccuracy"));
        resultMap.put("resultLength", obj.getInt("resultentryidentify.resultlength"));
        resultMap.put("resultCurrencyAmtp", obj.getInt("resultentryidentify.resultcurrency.amtprecision"));
        resultMap.put("resultCurrencyId", obj.getString("resultentryidentify.resultcurrency.id"));
        resultMap.put("resultId", obj.getString("resultentryidentify.resultid"));
        resultMap.put("resultVal", obj.getString("resultentryidentify.resultdefaultval"));
        resultList.add(resultMap);
      }
    }
  }

  /**
   * Third pass. It first keeps every grade cell, ordered by row number and seq, in gradeList with
   * its value normalised by setValStr. Then, per grade, it builds matchSourceMap for exact lookups
   * and gradeDataMap for grouped, ordered comparisons.
   */
  private static void dealDataGradeData(Map<String, Object> dmMap, QFilter qFilter, SWCDataServiceHelper dmHelper) {
    // 按行号排序，相同行号数据即为一行数据
    String orderBy = "dataentry.rownum,dataentry.seq asc";
    DynamicObjectCollection gradeData = dmHelper.queryOriginalCollection(
        "uniquecode,dataentry.rownum,dataentry.fieldid,dataentry.value", new QFilter[]{qFilter},
        orderBy);
    Set<String> dmCodeSet = new HashSet<>(16);
    for (DynamicObject obj : gradeData) {
      String uniquecode = obj.getString("uniquecode");
      // Codes are recorded before the dmMap check; codes without an entry are skipped again in the
      // second loop.
      dmCodeSet.add(uniquecode);
      Map<String, Object> dataMap = (Map<String, Object>) dmMap.get(uniquecode);
      if (dataMap == null || dataMap.size() == 0) {
        continue;
      }
      Map<String, Integer> currencyMap = (Map<String, Integer>) dataMap.get("currencyMap");
      List<Map<String, Object>> gradeList = (List<Map<String, Object>>) dataMap.get("gradeList");
      if (gradeList == null || gradeList.size() == 0) {
        gradeList = new ArrayList<>(10);
        Map<String, Object> gradeMap = new HashMap<>(10);
        gradeMap.put("rownum", obj.getInt("dataentry.rownum"));
        String fieldId = obj.getString("dataentry.fieldid");
        gradeMap.put("fieldid", fieldId);
        String value = obj.getString("dataentry.value");
        // Values are normalised with this grade's condition scales, so "1.235" under scale 2 is
        // kept as "1.24".
        gradeMap.put("value", setValStr(value, fieldId, currencyMap));
        gradeList.add(gradeMap);
        dataMap.put("gradeList", gradeList);
      } else {
        Map<String, Object> gradeMap = new HashMap<>(16);
        gradeMap.put("rownum", obj.getInt("dataentry.rownum"));
        String fieldId = obj.getString("dataentry.fieldid");
        gradeMap.put("fieldid", fieldId);
        String value = obj.getString("dataentry.value");
        gradeMap.put("value", setValStr(value, fieldId, currencyMap));
        gradeList.add(gradeMap);
      }
    }
    // 按行分组，组装条件值拼接串到结果的匹配map，以及按文本条件分组的分级数据
    for (String dmCode : dmCodeSet) {
      Map<String, Object> dataMap = (Map<String, Object>) dmMap.get(dmCode);
      if (dataMap == null || dataMap.size() == 0) {
        continue;
      }
      List<Map<String, Object>> gradeSourceList = (List<Map<String, Object>>) dataMap.get("gradeList");
      // DataGradeGroupUtil splits the flat cell list into one list per grade row.
      List<List<Map<String, Object>>> gradeList = DataGradeGroupUtil.groupCollection(gradeSourceList);
      Map<String, Map<String, Object>> matchSourceMap = new HashMap<>(gradeList.size());
      for (List<Map<String, Object>> row : gradeList) {
        List<String> conditionValues = new ArrayList<>(10);
        Map<String, Object> resultMap = new HashMap<>(16);
        assembleSingleConditionResult(row, conditionValues, resultMap);
        // The key is the row's condition values in cell order joined by #, so "A" and "1.5" give
        // "A#1.5". Rows with the same key overwrite each other, and the later row wins.
        matchSourceMap.put(String.join("#", conditionValues), resultMap);
      }
      dataMap.put("matchSourceMap", matchSourceMap);
      Map<String, List<Map<String, Object>>> gradeDataMap = new HashMap<>(16);
      List<String> conditionIds = new ArrayList<>(10);
      List<String> resultIds = new ArrayList<>(10);
      // 以第一行的字段区分条件项和结果项
      List<Map<String, Object>> firstGradeList = gradeList.get(0);
      for (Map<String, Object> firstGradeMap : firstGradeList) {
        String fieldId = (String) firstGradeMap.get("fieldid");
        if (SWCStringUtils.isEmpty(fieldId)) {
          continue;
        }
        if (fieldId.startsWith("condition-")) {
          conditionIds.add(fieldId);
        } else if (fieldId.startsWith("result-")) {
          resultIds.add(fieldId);
        }
      }
      // buildDataGradeEntry works on the flat source list again and rebuilds the rows itself with
      // typed values.
      buildDataGradeEntry(gradeSourceList, gradeDataMap, conditionIds);
      dataMap.put("gradeDataMap", gradeDataMap);
      dataMap.put("resultIds", resultIds);
    }
  }

  /**
   * Normalises one grade cell. Without a scale map the value is returned as read and untrimmed;
   * otherwise it is trimmed first.
   */
  private static String setValStr(String value, String fieldId, Map<String, Integer> scaleMap) {
    if (scaleMap == null || scaleMap.size() == 0) {
      return value;
    }
    value = value.trim();
    // Field ids are matched by substring of the type description. A decimal or amount cell is
    // rounded half-up only when its fieldid has an entry in scaleMap, and result cells never do
    // because only condition keys are added.
    if (fieldId.contains(DataGradeValueTypeEnum.DECIMAL.getDesc())
        || fieldId.contains(DataGradeValueTypeEnum.AMOUNT.getDesc())) {
      Integer scale = scaleMap.get(fieldId);
      if (scale == null) {
        return value;
      }
      BigDecimal decimalVal = new BigDecimal(value);
      return decimalVal.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    } else if (fieldId.contains(DataGradeValueTypeEnum.DATE.getDesc())) {
      try {
        // Dates are rewritten as yyyy-MM-dd; an unparsable date is logged and kept as the trimmed
        // text.
        return SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(value), "yyyy-MM-dd");
      } catch (ParseException e) {
        logger.error("setValStr_error", e);
        return value;
      }
    }
    return value;
  }

  /**
   * 按行组装分级数据，按文本条件分组并按其他条件排序
   */

  private static void buildDataGradeEntry(List<Map<String, Object>> gradeDatas,
      Map<String, List<Map<String, Object>>> gradeDataMap, List<String> conditionIds) {
    // Conditions whose id contains the text description are used for grouping; all other
    // conditions are used for ordering inside a group.
    List<Map<String, Object>> gradeDataList = new ArrayList<>(gradeDatas.size());
    List<String> conditionIdStrList = new ArrayList<>(16);
    List<String> conditionIdOtherList = new ArrayList<>(16);
    for (String conditionId : conditionIds) {
      if (conditionId.contains(DataGradeValueTypeEnum.TEXT.getDesc())) {
        conditionIdStrList.add(conditionId);
      } else {
        conditionIdOtherList.add(conditionId);
      }
    }
    // 组织json结构的数据，为所有比较做操作
    int preRowNum = 0;
    Map<String, Object> rowMap = new HashMap<>(16);
    for (Map<String, Object> gradeMap : gradeDatas) {
      int rowNum = (int) gradeMap.get("rownum");
      // Cells arrive ordered by row number, so a change in rownum starts a new row map.
      if (preRowNum != rowNum) {
        rowMap = new HashMap<>(16);
        preRowNum = rowNum;
        gradeDataList.add(rowMap);
      }
      String fieldId = (String) gradeMap.get("fieldid");
      Object value = gradeMap.get("value");
      // Strings become typed values: dates are parsed, and a cell that fails to parse is left out
      // of the row. Decimal and amount values become BigDecimal, and anything else stays a string.
      if (value instanceof String) {
        if (fieldId.contains(DataGradeValueTypeEnum.DATE.getDesc())) {
          try {
            rowMap.put(fieldId, SWCDateTimeUtils.parseDate((String) value));
          } catch (ParseException e) {
            logger.info("CalOperationHelper parser Date error!");
          }
        } else if (fieldId.contains(DataGradeValueTypeEnum.DECIMAL.getDesc()) || fieldId.contains(
            DataGradeValueTypeEnum.AMOUNT.getDesc())) {
          rowMap.put(fieldId, new BigDecimal((String) value));
        } else {
          rowMap.put(fieldId, value);
        }
      } else {
        rowMap.put(fieldId, value);
      }
    }
    // 按照文本条件的值进行分组
    for (Map<String, Object> dataMap : gradeDataList) {
      // The group key is "###" followed by "#" and the value of each text condition in order. Text
      // values A and B give "####A#B", a missing value adds "null", and a grade without text
      // conditions puts every row under "###".
      StringBuilder rowKey = new StringBuilder("###");
      for (String conditionIdStr : conditionIdStrList) {
        rowKey.append('#').append(dataMap.get(conditionIdStr));
      }
      List<Map<String, Object>> dataList = (List<Map<String, Object>>) gradeDataMap.get(rowKey.toString());
      if (dataList == null) {
        dataList = new ArrayList<>(10);
      }
      dataList.add(dataMap);
      gradeDataMap.put(rowKey.toString(), dataList);
    }
    // 各分组按照其他条件值做排序，从小到大
    for (Map.Entry<String, List<Map<String, Object>>> entry : gradeDataMap.entrySet()) {
      // Each group list is sorted in place, ascending by the non-text conditions in their
      // first-row order.
      sortList(entry.getValue(), conditionIdOtherList, "asc");
    }

  }

  /**
   * Sorts dataList in place and returns the same list. Columns are compared in the given order and
   * the first non-zero comparison decides. Text columns, and pairs where either value is not
   * Comparable (including null), are skipped. Rows equal on every column keep their relative order
   * because Collections.sort is stable.
   */
  public static List<Map<String, Object>> sortList(List<Map<String, Object>> dataList, List<String> arrColList,
      String order) {
    Comparator<Map<String, Object>> comparator = (o1, o2) -> {
      for (String arrCol : arrColList) {
        if (arrCol.contains(DataGradeValueTypeEnum.TEXT.getDesc())) {
          continue;
        }
        Object value1 = o1.get(arrCol);
        Object value2 = o2.get(arrCol);

        // Values of different Comparable classes, such as BigDecimal against String, make
        // compareTo throw ClassCastException.
        if (value1 instanceof Comparable && value2 instanceof Comparable) {
          // 强制类型转换
          Comparable<Object> comparable1 = (Comparable<Object>) value1;
          Comparable<Object> comparable2 = (Comparable<Object>) value2;

          // 比较两个值
          int compareResult = comparable1.compareTo(comparable2);

          // Any order other than "asc", ignoring case, reverses the comparison.
          if (compareResult != 0) {
            // 根据排序顺序返回比较结果
            return order.equalsIgnoreCase("asc") ? compareResult : -compareResult;
          }
        }
      }
      return 0;
    };

    // 进行整个列表的排序
    Collections.sort(dataList, comparator);

    return dataList;
  }

  /**
   * Splits each cell's fieldid on "-" and routes it by the first part. Condition cells append a
   * normalised string to conditionValues in cell order, and result cells put a typed value under
   * the full fieldid. Field ids need the form prefix-type-id with the type description second.
   */
  private static void assembleSingleConditionResult(List<Map<String, Object>> rows, List<String> conditionValues,
      Map<String, Object> resultMap) {
    for (Map<String, Object> entry : rows) {
      String fieldId = (String) entry.get("fieldid");
      Object value = entry.get("value");
      String[] split = fieldId.split("-");
      if (SWCStringUtils.equals("condition", split[0])) {
        conditionValues.add(assembleSingleConditionValue(split, value));
      }
      if (SWCStringUtils.equals("result", split[0])) {
        resultMap.put(fieldId, assembleSingleResultValue(split, value));
      }
    }
  }

  /**
   * Turns a condition value into canonical text for key matching. Amounts and decimals drop
   * trailing zeros, so "1.50" becomes "1.5" and "100" stays "100" through toPlainString; dates
   * become yyyy-MM-dd. A value that cannot be converted is logged and becomes an empty string, and
   * other types become their text, so null gives "null".
   */
  private static String assembleSingleConditionValue(String[] split, Object value) {
    String dataType = split[1];
    try {
      if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.AMOUNT.getDesc()) || SWCStringUtils.equals(dataType,
          DataGradeValueTypeEnum.DECIMAL.getDesc())) {
        return new BigDecimal(value + "").stripTrailingZeros().toPlainString();
      }
      if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.DATE.getDesc())) {
        return SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(value + ""), "yyyy-MM-dd");
      }
    } catch (Exception exception) {
      logger.error("assembleSingleConditionValue_error", exception);
      return "";
    }
    return value + "";
  }

  /**
   * Result values become BigDecimal for amounts and decimals, Date for dates, and text otherwise.
   * A conversion failure is logged and yields an empty string instead of a typed value.
   */
  private static Object assembleSingleResultValue(String[] split, Object value) {
    String dataType = split[1];
    try {
      if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.AMOUNT.getDesc()) || SWCStringUtils.equals(dataType,
          DataGradeValueTypeEnum.DECIMAL.getDesc())) {
        return new BigDecimal(value + "");
      }
      if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.DATE.getDesc())) {
        return SWCDateTimeUtils.parseDate(value + "");
      }
    } catch (Exception exception) {
      logger.error("assembleSingleResultValue_error", exception);
      return "";
    }
    return value + "";
  }


  /**
   * @param dataGradeVidList
   * @return java.util.Map<java.lang.String, java.lang.Object> key:数据分级uniquecode
   * @Description: 获取数据分级map数据
   */
  public static Map<String, Object> getDataGradeMap(List<Long> dataGradeVidList) {
    SWCDataServiceHelper dmHelper = new SWCDataServiceHelper("hsas_datagrade");
    Map<String, Object> dmMap = new HashMap<>(16);
    QFilter qFilter = new QFilter("id", "in", dataGradeVidList);
    // The passes share one id filter and must run in this order, because conditions create the
    // per-grade entries and scale maps that results and grade cells rely on.
    dealDataGradeConditon(dmMap, qFilter, dmHelper);
    dealDataGradeResult(dmMap, qFilter, dmHelper);
    dealDataGradeData(dmMap, qFilter, dmHelper);
    return dmMap;
  }

  /**
   * @param calPersonIdList
   * @return void
   * @Description: 根据计算人员id 和计算任务，从累计结果中扣除累计明细的现值，并删除累计明细
   */
  public static void deleteAccData(List<Long> calPersonIdList, Date exRateDate, Long exRateTableId, Long calTaskId) {
    // A null or empty person list does nothing; no detail or result row is touched.
    if (SWCListUtils.isEmpty(calPersonIdList)) {
      return;
    }
    // Details are keyed by their accumulated result id. When several details point to the same
    // result, only the first is used for the reversal, although all of them are deleted at the
    // end.
    Map<Long, DynamicObject> accDetailMap = getAccDetailMap(calPersonIdList, calTaskId);

    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
    String fields = "id,currency,resultvalue,modifier,modifytime,acc.datatype.id";
    QFilter qFilter = new QFilter("id", "in", accDetailMap.keySet());
    // Only results referenced by a detail are loaded.
    DynamicObject[] accResult = helper.query(fields, new QFilter[]{qFilter});

    // 币别的缓存map
    Map<String, ExchangeRateInfo> exRateCacheMap = new HashMap<>(16);
    BigDecimal updateValue;
    BigDecimal resultValue;
    List<Long> delAccResultIdList = new ArrayList<>(10);
    List<DynamicObject> updateAccResultObjList = new ArrayList<>(accResult.length);
    for (DynamicObject acc : accResult) {
      DynamicObject tempAccDetail = accDetailMap.get(acc.getLong("id"));
      if (tempAccDetail == null) {
        continue;
      }
      // Details with updatestatus "1" are never subtracted. Their result is deleted only when it
      // already holds 0 and the detail's index is 1; otherwise it is left as is.
      if (SWCStringUtils.equals(tempAccDetail.getString("updatestatus"), "1")) {
        if (BigDecimal.ZERO.compareTo(acc.getBigDecimal("resultvalue")) == 0
            && tempAccDetail.getInt("index") == 1) {
          delAccResultIdList.add(acc.getLong("id"));
        }
        continue;
      }
      // 现值为0
      if (BigDecimal.ZERO.compareTo(tempAccDetail.getBigDecimal("currentvalue")) == 0) {
        // 如果最终值为0 直接从列表中删除
        if (BigDecimal.ZERO.compareTo(acc.getBigDecimal("resultvalue")) == 0
            && tempAccDetail.getInt("index") == 1) {
          // A zero current value leaves nothing to subtract. The result is deleted only if it
          // holds 0 with index 1; otherwise it is untouched.
          delAccResultIdList.add(acc.getLong("id"));
          continue;
        } else {
          continue;
        }
      }
      // 币别不同且非数值类型时需做汇率转换
      if (acc.getLong("currency.id") != tempAccDetail.getLong("currency.id")
          && acc.getLong("acc.datatype.id") != DataTypeEnum.NUMBERIC.getDbId()) {
        // Conversion runs from the detail's currency into the result's currency, with the cache
        // key result@detail currency. Numeric accumulations skip conversion even when the
        // currencies differ.
        String key = acc.getLong("currency.id") + "@" + tempAccDetail.getLong("currency.id");
        ExchangeRateInfo rateInfo = exRateCacheMap.get(key);
        if (rateInfo == null) {
          rateInfo = ExchangeRateHelper.getExchangeRateInfo(tempAccDetail.getLong("currency.id"),
              acc.getLong("currency.id"), exRateTableId, exRateDate);
        }

        updateValue = dealExchangeRate(exRateCacheMap, tempAccDetail, key, rateInfo);
        // Example: result 500 minus a converted current value of 200 leaves 300.
        resultValue = acc.getBigDecimal("resultvalue").subtract(updateValue);
      } else {
        resultValue = acc.getBigDecimal("resultvalue")
            .subtract(tempAccDetail.getBigDecimal("currentvalue"));
      }
      // A result that reaches exactly 0 with index 1 is deleted. Any other outcome, such as 0 with
      // index 2 or a negative value, is saved with the current time and user.
      if (BigDecimal.ZERO.compareTo(resultValue) == 0 && tempAccDetail.getInt("index") == 1) {
        delAccResultIdList.add(acc.getLong("id"));
      } else {
        acc.set("resultvalue", resultValue);
        acc.set("modifytime", new Date());
        acc.set("modifier", RequestContext.get().getCurrUserId());
        updateAccResultObjList.add(acc);
      }
    }
    // Updates run before deletes, and both run before the detail rows are removed.
    if (!SWCListUtils.isEmpty(updateAccResultObjList)) {
      // 更新结果余额表数据
      DynamicObject[] updateAccResultArr = new DynamicObject[updateAccResultObjList.size()];
      updateAccResultObjList.toArray(updateAccResultArr);
      helper.update(updateAccResultArr);
    }

    if (!SWCListUtils.isEmpty(delAccResultIdList)) {
      helper.delete(delAccResultIdList.toArray());
    }
    // The helper is repointed to the detail entity only after the result writes. Every detail of
    // these persons in the task is deleted, including those with updatestatus 1 or without a
    // matching result.
    helper.setEntityName("hsas_accdetails");
    QFilter delQFilter = new QFilter("calpersonid", "in", calPersonIdList);
    delQFilter.and("caltask", "=", calTaskId);
    helper.deleteByFilter(new QFilter[]{delQFilter});
  }

  /**
   * Description 累计汇总的值做原币币别处理，返回对应原币币别的数据
   *
   * @param exrateCacheMap
   * @param tempAccDetail
   * @param key
   * @param rateInfo
   * @return java.math.BigDecimal
   **/
  private static BigDecimal dealExchangeRate(Map<String, ExchangeRateInfo> exrateCacheMap,
      DynamicObject tempAccDetail, String key, ExchangeRateInfo rateInfo) {
    BigDecimal value;
    // Same rule as dealExrateItemValue: quote type true divides with 18 decimals cut towards zero,
    // false multiplies, so 200 at rate 2 gives 100.000000000000000000 or 400. Non-null rates are
    // cached under the given key.
    if (null != rateInfo) {
      exrateCacheMap.put(key, rateInfo);
      if (rateInfo.getQuoteType()) {
        value = tempAccDetail.getBigDecimal("currentvalue").divide(rateInfo.getExchangeRate(), 18,
            RoundingMode.DOWN);
      } else {
        value = tempAccDetail.getBigDecimal("currentvalue").multiply(rateInfo.getExchangeRate());
      }
    } else {
      // Without a rate, the current value is subtracted unconverted.
      logger.error("deleteAccData method,getExrate null");
      value = tempAccDetail.getBigDecimal("currentvalue");
    }
    return value;
  }

  /**
   * @param calPersonIdList
   * @return java.util.Map<java.lang.Long, kd.bos.dataentity.entity.DynamicObject>
   * @Description: 获取余额流水历史map
   */
  private static Map<Long, DynamicObject> getAccDetailMap(List<Long> calPersonIdList, Long calTaskId) {
    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
    String fields = "id,accresult.id,calpersonid,initvalue,currentvalue,updatestatus,currency.id,index";
    QFilter qFilter = new QFilter("calpersonid", "in", calPersonIdList);
    qFilter.and("caltask", "=", calTaskId);
    DynamicObjectCollection accDetailData =
        helper.queryOriginalCollection(fields, new QFilter[]{qFilter});
    // The merge function keeps the first detail per accresult id in query order.
    return accDetailData.stream().collect(Collectors
        .toMap((data -> data.getLong("accresult.id")), data -> data, (v1, v2) -> v1));
  }

  /**
   * 批量根据薪酬档案查询薪酬档案与个税档案关联数据
   *
   * @param salaryFileIdSet 薪酬档案id列表
   * @return 个税档案与薪酬档案关联关联集合
   */
  public static DynamicObjectCollection getSalaryTaxFileRelData(Set<Long> salaryFileIdSet) {
    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
    QFilter qFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
    // Only relations with status C are returned, as salaryfile.id and taxfile pairs; nothing here
    // removes a salary file that appears in several rows.
    qFilter.and("status", "=", "C");
    logger.info("query salarytaxfilerel begin");
    DynamicObjectCollection list = helper
        .queryOriginalCollection("salaryfile.id,taxfile", new QFilter[]{qFilter});
    logger.info("query salarytaxfilerel end");
    return list;
  }

  /**
   * Description 工资审核服务端对调用个税计算返回的数据进行处理，将其响应处理，设置成原数据数据格式
   *
   * @param tempResponseMap
   * @param responseMap
   * @param isSuccess
   * @param msg
   * @param calPersonIdList
   * @return void
   **/
  public static void putTempDataToResponse(Map<Long, Map<String, Object>> tempResponseMap,
      Map<Long, Map<String, Object>> responseMap, boolean isSuccess, String msg, List<Long> calPersonIdList) {
    Map<String, Object> tempMap = null;
    // On failure, every person in calPersonIdList is marked failed with msg, and tempResponseMap
    // is ignored.
    if (!isSuccess) {
      for (Long calPersonId : calPersonIdList) {
        tempMap = responseMap.get(calPersonId);
        // A person with no response yet gets one with no items and status 400.
        if (tempMap == null) {
          tempMap = new HashMap<>(5);
          tempMap.put("calPersonId", calPersonId);
          tempMap.put("itemList", null);
          tempMap.put("status", 400);
          responseMap.put(calPersonId, tempMap);
        }

        tempMap.put("success", false);
        tempMap.put("message", msg);
        // An entry that already has items gets status 100. Entries created just above keep 400
        // because their itemList is null.
        if (tempMap.get("itemList") != null) {
          tempMap.put("status", 100);
        }
      }
    } else {
      // On success only tempResponseMap is read. Persons new to responseMap take the temp entry as
      // is (the same map instance), and existing entries are merged.
      for (Map.Entry<Long, Map<String, Object>> entry : tempResponseMap.entrySet()) {
        tempMap = responseMap.get(entry.getKey());
        if (tempMap == null) {
          responseMap.put(entry.getKey(), entry.getValue());
          continue;
        }

        // Each temp entry must carry a boolean success. Successful items are appended after
        // existing ones; a failure copies the message and sets status 100 while keeping the
        // existing items.
        if ((boolean) entry.getValue().get("success")) {
          List<Map<String, Object>> itemList = (List<Map<String, Object>>) tempMap.get("itemList");
          if (itemList == null) {
            itemList = new ArrayList<>();
          }
          itemList.addAll((List<Map<String, Object>>) entry.getValue().get("itemList"));
          tempMap.put("itemList", itemList);
        } else {
          tempMap.put("success", false);
          tempMap.put("message", entry.getValue().get("message"));
          tempMap.put("status", 100);
        }
      }
    }
  }
}
