/*
 * Builds and saves calculation-table records (entity hsas_caltable) for a set of calculation
 * persons within one task. Each save first resolves one table object per person. The table is
 * either new, with a generated id, or in after-tax recalculation loaded from storage. Result items
 * are then split by item kind and by person, and each group goes to its matching handler, which
 * adds entry rows to that person's table. Stored rows for these persons under the task are deleted
 * before the collection is saved, except in after-tax mode, where the loaded rows are saved back.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.CalResultItemRel;
import kd.swc.hscs.common.vo.CalResultVO;

/**
 * Description 保存回算项目服务
 */
public class SaveCalItemService {

    private static final Log LOGGER = LogFactory.getLog(SaveCalItemService.class);
    /**
     * 系统项目处理类
     */
    private CalBCHandle bcHandle;

    /**
     * 支持项目处理类
     */
    private CalSPHandle spHandle;

    /**
     * 业务项目处理类
     */
    private CalBSHandle bsHandle;

    /**
     * 薪酬项目处理类
     */
    private CalSLHandle slHandle;

    /**
     * 薪酬业务关系处理类
     */
    private CalSlAndBsRelHandle relHandle;

    /**
     * Keyed by calculation person id. This is the caller's map itself, and its key set decides
     * both whose tables are built and whose stored rows are deleted.
     */
    private Map<Long, DynamicObject> calPersonMap;

    // calPersonId--->calTableId
    private Map<Long, Long> calPersonMapCalTable;

    /**
     * Mode string. The value afterTaxCal makes getCalTableMap reuse stored tables and stops
     * deleteCalTableByCalType from deleting.
     */
    private String calType;

    /**
     * Limits both the delete filter and the reload query to rows of this task.
     */
    private Long calTaskId;

    private DynamicObject task;

    public SaveCalItemService(Map<Long, DynamicObject> calIdMap, String calType, Long calTaskId,
        DynamicObject task) {
        // These three fields must be set before init, because init passes calType and task on to
        // the handlers.
        this.calType = calType;
        this.calTaskId = calTaskId;
        this.task = task;
        this.init(calIdMap);
    }

    /**
     * Gives each of the four item handlers its item kind, the mode and the task; the relation
     * handler gets none of these. The person-to-table map starts empty and is filled only inside
     * getCalTableMap.
     */
    private void init(Map<Long, DynamicObject> calIdMap) {
        bcHandle = new CalBCHandle(CalResultItemEnum.SYSITEM);
        bcHandle.setCalType(calType);
        bcHandle.setTask(task);

        spHandle = new CalSPHandle(CalResultItemEnum.SUPPORTITEM);
        spHandle.setCalType(calType);
        spHandle.setTask(task);

        bsHandle = new CalBSHandle(CalResultItemEnum.BIZITEM);
        bsHandle.setCalType(calType);
        bsHandle.setTask(task);

        slHandle = new CalSLHandle(CalResultItemEnum.SALARYITEM);
        slHandle.setCalType(calType);
        slHandle.setTask(task);

        relHandle = new CalSlAndBsRelHandle();

        this.calPersonMap = calIdMap;
        this.calPersonMapCalTable = new HashMap<>(16);
    }

    public void saveCalItemData(List<CalResultItem> itemResultList,
        List<CalResultItemRel> calResultItemRelList) {

        // Tables are resolved before any item is grouped, and this step also fills
        // calPersonMapCalTable.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // key:calPersonId
        Map<Long, DynamicObject> calTableMap = getCalTableMap(calTableHelper);

        // 过滤掉结果为null的项目
        this.filterNullItem(itemResultList);
        // A live view of the person map's keys, not a copy. The delete step covers every person
        // passed in, including those whose items were all filtered out.
        Set<Long> delCalPersonIdSet = calPersonMap.keySet();
        Map<Long, List<CalResultItem>> ftItemMap = new HashMap<>(16);
        Map<Long, List<CalResultItem>> bsItemMap = new HashMap<>(16);
        Map<Long, List<CalResultItem>> spItemMap = new HashMap<>(16);
        Map<Long, List<CalResultItem>> slItemMap = new HashMap<>(16);
        // 按核算人员分组薪酬业务关系
        Map<Long, List<CalResultItemRel>> relMap = calResultItemRelList.stream()
            .collect(Collectors.groupingBy(CalResultItemRel::getCalPersonId));
        // Set on each pass by the branch that matches the item's kind. A per-person list is
        // created the first time that person appears for that kind.
        List<CalResultItem> tempList = null;
        // 按照项目类型区分结果值
        for (CalResultItem item : itemResultList) {

            if (item.getItemEnum() == CalResultItemEnum.SYSITEM) {
                tempList = ftItemMap.get(item.getCalPersonId());
                if (tempList == null) {
                    tempList = new ArrayList<>(10);
                    ftItemMap.put(item.getCalPersonId(), tempList);
                }
            } else if (item.getItemEnum() == CalResultItemEnum.BIZITEM) {
                tempList = bsItemMap.get(item.getCalPersonId());
                if (tempList == null) {
                    tempList = new ArrayList<>(10);
                    bsItemMap.put(item.getCalPersonId(), tempList);
                }
            } else if (item.getItemEnum() == CalResultItemEnum.SUPPORTITEM) {
                tempList = spItemMap.get(item.getCalPersonId());
                if (tempList == null) {
                    tempList = new ArrayList<>(10);
                    spItemMap.put(item.getCalPersonId(), tempList);
                }
            } else if (item.getItemEnum() == CalResultItemEnum.SALARYITEM) {
                tempList = slItemMap.get(item.getCalPersonId());
                if (tempList == null) {
                    tempList = new ArrayList<>(10);
                    slItemMap.put(item.getCalPersonId(), tempList);
                }
            }

            if (tempList != null) {
                tempList.add(item);
            }
        }
        // 构造model数据
        DynamicObjectCollection calTableCollection = new DynamicObjectCollection();

        // Only persons with a table in calTableMap get entries. A person with no items of a kind,
        // or no relations in the relMap grouping, is passed null from the map lookup.
        for (Map.Entry<Long, DynamicObject> entry : calTableMap.entrySet()) {
            bcHandle.addEntryData(entry.getValue(), ftItemMap.get(entry.getKey()));
            bsHandle.addEntryData(entry.getValue(), bsItemMap.get(entry.getKey()));
            spHandle.addEntryData(entry.getValue(), spItemMap.get(entry.getKey()));
            slHandle.addEntryData(entry.getValue(), slItemMap.get(entry.getKey()));
            relHandle.addEntryData(entry.getValue(), relMap.get(entry.getKey()));
            calTableCollection.add(entry.getValue());

        }
        // 已存数据移除
        deleteCalTableByCalType(delCalPersonIdSet);
        LOGGER.info("calTable data save start");
        // Deletion has already run at this point. In normal mode the newly built tables replace
        // the deleted rows; in after-tax mode nothing was deleted, and the loaded tables are saved
        // back with their added entries.
        calTableHelper.save(calTableCollection);
        LOGGER.info("calTable data save end");
    }

    /**
     * 过滤掉结果为null的项目
     * 
     * @param itemParams
     */
    private void filterNullItem(List<CalResultItem> itemParams) {
        // Removes in place through the iterator, so the caller's list must be modifiable and
        // shrinks. CalResultVO items are judged by getCalResultValue, all others by getItemResult.
        Iterator<CalResultItem> itemIterator = itemParams.iterator();

        while (itemIterator.hasNext()) {
            CalResultItem item = itemIterator.next();
            if (item instanceof CalResultVO) {
                CalResultVO calResult = (CalResultVO)item;
                if (calResult.getCalResultValue() == null) {
                    itemIterator.remove();
                }
            } else {
                if (item.getItemResult() == null) {
                    itemIterator.remove();
                }
            }
        }
    }

    /**
     * 删除当前任务下指定人员的已存计算表数据
     * 
     * @param calPersonIdSet
     */
    private void deleteCalTable(Set<Long> calPersonIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // Both conditions must hold, so rows for the same persons under other tasks are left
        // untouched.
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdSet);
        filter.and("caltask", "=", calTaskId);
        helper.deleteByFilter(new QFilter[] {filter});
    }

    /**
     * 根据回算类型删除已存数据
     * 
     * @param calPersonIdSet
     */
    private void deleteCalTableByCalType(Set<Long> calPersonIdSet) {
        LOGGER.info("deleteCalTableByCalType start");
        // In after-tax mode nothing is deleted; only the two log lines run.
        if (SWCStringUtils.equals(calType, "afterTaxCal")) {
            // 税后回算时不删除已存数据
        } else {
            deleteCalTable(calPersonIdSet);
        }
        LOGGER.info("deleteCalTableByCalType end");
    }

    /**
     * 构造calplerson与calTable之间关系
     * 
     * @param calTableHelper
     *            回算单
     */
    private Map<Long, DynamicObject> getCalTableMap(SWCDataServiceHelper calTableHelper) {
        // Starts empty. In after-tax mode it collects only persons without a stored result table;
        // otherwise it is replaced by the full person map.
        Map<Long, DynamicObject> unCalpersonMap = new HashMap<>(16);
        List<Long> calTableIdList = new ArrayList<>(10);
        // 税后回算时区分已有计算表的人员
        if ("afterTaxCal".equals(calType)) {

            DynamicObject calPerson = null;
            // 先处理已存在结果的人员
            for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
                calPerson = entry.getValue();
                // A non-zero calresultid is treated as the id of an existing table. It is recorded
                // for the person and queued for reload instead of getting a new id.
                if (0L != (calPerson.getLong("calresultid"))) {
                    calPersonMapCalTable.put(entry.getKey(), calPerson.getLong("calresultid"));
                    calTableIdList.add(calPerson.getLong("calresultid"));
                } else {
                    unCalpersonMap.put(entry.getKey(), entry.getValue());
                }
            }
        } else {
            // 准备保存结果的人员集合
            unCalpersonMap = calPersonMap;
        }

        // 计算表对象集合
        DynamicObjectCollection calTableList = new DynamicObjectCollection();
        // 为未生成计算表的人员生成主键
        long[] ids = DB.genLongIds("hsas_caltable", unCalpersonMap.size());
        // ids holds exactly one generated id per person needing a new table, consumed in iteration
        // order through index. Example: three persons in after-tax mode, one with calresultid 500.
        // Two ids are generated, the other two persons get ids[0] and ids[1], and
        // calPersonMapCalTable ends with three entries.
        int index = 0;
        DynamicObject calTable = null;
        DynamicObject calPerson = null;
        for (Map.Entry<Long, DynamicObject> entry : unCalpersonMap.entrySet()) {

            Long calPersonId = entry.getKey();

            long calTableId = ids[index];
            calPerson = entry.getValue();
            calPersonMapCalTable.put(calPersonId, calTableId);

            index++;
            // 构建空对象
            calTable = calTableHelper.generateEmptyDynamicObject();
            calTable.set("id", calTableId);
            calTable.set("calpersonid", calPersonId);
            // Org, period and task are copied from the person record rather than taken from
            // calTaskId. modifytime and modifier are stamped with the current time and the
            // request's user.
            calTable.set("org", calPerson.getLong("org.id"));
            calTable.set("belongperiod", calPerson.getDate("belongperiod"));
            calTable.set("caltask", calPerson.getLong("caltask.id"));
            calTable.set("modifytime", new Date());
            calTable.set("modifier", RequestContext.get().getCurrUserId());
            calTableList.add(calTable);

        }

        // 查询已存在的计算表数据
        DynamicObject[] calTableArray = getCalTableData(calTableIdList, calTableHelper);
        // Loaded tables join the new ones. A stored id not found under this task yields no table,
        // so that person gets no entries and nothing saved. Collectors.toMap throws
        // IllegalStateException if two tables share a calpersonid.
        calTableList.addAll(Arrays.asList(calTableArray));

        // key:calpersonId
        return calTableList.stream()
            .collect(Collectors.toMap(obj -> obj.getLong("calpersonid"), obj -> obj));
    }

    /**
     * 获取回算表数据
     * 
     * @param calTableIdList
     *            回算单ID
     * @param calTableHelper
     * @return
     */
    private DynamicObject[] getCalTableData(List<Long> calTableIdList,
        SWCDataServiceHelper calTableHelper) {

        // Outside after-tax mode the id list is always empty, so this returns an empty array
        // without querying.
        if (SWCListUtils.isEmpty(calTableIdList)) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("caltask", "=", calTaskId);
        // Loads the header plus the business, support, system, salary and relation entry
        // collections. The reloaded tables therefore hold their stored entry rows when they are
        // handed to the handlers and saved back.
        String fields = "id,calpersonid,belongperiod,org,"
            // 业务项目
            + "hsas_calbsentry.seq,hsas_calbsentry.bizitem,hsas_calbsentry.bscalblock,hsas_calbsentry.bsstartdate,hsas_calbsentry.bsenddate,hsas_calbsentry.bsnumvalue,"
            + "hsas_calbsentry.bsdatevalue,hsas_calbsentry.bstextvalue,hsas_calbsentry.bscalamountvalue,hsas_calbsentry.bsoriamountvalue,hsas_calbsentry.bsoricurrency,"
            + "hsas_calbsentry.bsexratevalue,hsas_calbsentry.bsexratetype,hsas_calbsentry.bsprorationindex,hsas_calbsentry.bsproratetype, hsas_calbsentry.bizitemtype,"
            // 支持项目
            + "hsas_calspentry.seq,hsas_calspentry.supportitem,hsas_calspentry.spcalblock,hsas_calspentry.spstartdate,hsas_calspentry.spenddate,hsas_calspentry.spnumvalue,"
            + "hsas_calspentry.spdatevalue,hsas_calspentry.sptextvalue,hsas_calspentry.spprorationindex,"
            // 系统项目
            + "hsas_calbcentry.seq,hsas_calbcentry.fetchitem,hsas_calbcentry.bccalblock,hsas_calbcentry.bcstartdate,hsas_calbcentry.bcenddate,hsas_calbcentry.bcnumvalue,"
            + "hsas_calbcentry.bcdatevalue,hsas_calbcentry.bctextvalue,hsas_calbcentry.ftprorationindex,"
            // 薪酬项目
            + "hsas_caltableentry.seq,hsas_caltableentry.salaryitem,hsas_caltableentry.numvalue,hsas_caltableentry.datevalue,hsas_caltableentry.textvalue,"
            + "hsas_caltableentry.calamountvalue,hsas_caltableentry.proportion,hsas_caltableentry.slstartdate,hsas_caltableentry.slenddate,hsas_caltableentry.slprorationindex,hsas_caltableentry.resultcover,"
            + "hsas_calslbsrelentry.seq,hsas_calslbsrelentry.slitem,hsas_calslbsrelentry.bsitem,hsas_calslbsrelentry.relprorationindex";
        return calTableHelper.query(fields, new QFilter[] {filter});
    }

    /**
     *
     * @return Map<Long, Long> calTable集合
     */
    public Map<Long, Long> getCalPersonMapCalTable() {
        // Returns the internal map itself, not a copy. It stays empty until saveCalItemData has
        // run.
        return this.calPersonMapCalTable;
    }

    /**
     * Removes stored tables for every person passed in without building or saving new ones. In
     * after-tax mode it does nothing.
     */
    public void deleteCalItemData() {
        deleteCalTableByCalType(calPersonMap.keySet());
    }

}
