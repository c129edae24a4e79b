/*
 * Builds cost setup results for a calculation task, one per salary file and salary item. Each
 * result holds entries that split the item's cost across cost-structure values by percentage.
 * calCostSetup cuts the file ids into batches and queues each on a thread pool; each batch then
 * runs generateCostSetUp. That run loads the files' employee, position, department, file-level and
 * default configurations into fields, layers them with each item's cost method into entries, fills
 * gaps, then saves. New cost setup constants are shared between batches through an application
 * cache keyed by cost structure and guarded by a distributed lock; they get database ids only at
 * save time.
 */
package kd.swc.hscs.business.cost.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.log.HRLog;
import kd.hr.hbp.common.log.HRLogFactory;
import kd.sdk.swc.hscs.common.events.CostCfgTypeDeptArgs;
import kd.sdk.swc.hscs.service.api.ICostSetUpService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cost.calcostsetupchain.DepartmentCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.EmpCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.PostCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.SalaryItemCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.SalaryfileCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.SalaryfileItemCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.SuperpositionChain;
import kd.swc.hscs.business.cost.helper.CostSetUpExtService;
import kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper;
import kd.swc.hscs.business.cost.runnable.CostSetUpSaveRunnable;
import kd.swc.hscs.business.cost.runnable.GenerateCostSetUpRunnable;
import kd.swc.hscs.business.cost.util.CostLogUtils;
import kd.swc.hscs.business.cost.util.CostUtils;
import kd.swc.hscs.business.cost.vo.CostCfg;
import kd.swc.hscs.business.cost.vo.CostCfgEntry;
import kd.swc.hscs.business.cost.vo.SalaryfileInfo;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;
import kd.swc.hscs.common.constants.CostCfgConstants;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-batch state in plain instance fields: initData fills the lookup maps, the main loop
 * appends finished results to costSetupRstColl and log lines to messageList, and doSaveSetUpInfo
 * writes them out. These are unsynchronized collections, so one instance serves one batch on one
 * thread. The public merging helpers read only setUpCommonInfo, costSegStoreIdRefObjMap,
 * costSetupConstMap and newCostSetupKeyList.
 */
public class GenerateCostSetUpService {
    /**
     * A normal logger of the service.
     */
    private static final HRLog HR_LOG = HRLogFactory.getLog("pcs_costlog", GenerateCostSetUpService.class);

    /**
     * A normal logger of the service.
     */
    private static final Log LOGGER = LogFactory.getLog(GenerateCostSetUpService.class);
    /**
     * 批次大小
     */
    private static final int BATCH_SIZE = 500;
    /**
     * 保存批次大小
     */
    private static final int SAVE_BATCH_SIZE = 1000;
    /**
     * 公共信息
     */
    private SetUpCommonInfo setUpCommonInfo;
    /**
     * 当前批次薪资档案Id
     */
    private List<Long> salaryFileIdList;
    /**
     * 薪资档案ID关联管理组织定义
     */
    private Map<String, Long> salaryFileDeptMap;
    /**
     * 薪资档案ID关联岗位定义
     */
    private Map<String, Long> salaryFilePosMap;
    /**
     * 薪资档案ID关联人员定义
     */
    private Map<String, Long> salaryFileEmpMap;
    /**
     * 管理组织长编码
     */
    private Map<String, String> adminOrgLongNumberMap;
    /**
     * 管理组织结构编码
     */
    private Map<String, String> adminOrgStructNumberMap;
    /**
     * 分录ID关联成本结构定义
     */
    private Map<Long, Long> costCfgEntryIdRefCostSegStoreIdMap;
    /**
     * 薪资档案关联成本配置定义信息
     */
    private Map<Long, Map<String, CostCfg>> costSalaryFileCfgInfoMap;
    /**
     * 成本结构定义
     */
    private Map<Long, DynamicObject> costSegStoreIdRefObjMap;
    /**
     * 成本设置常量
     */
    private Map<String, Long> costSetupConstMap;
    /**
     * 核算组织默认成本设置
     */
    private Map<String, Map<String, Object>> deptDefaultCostCfgMap;
    /**
     * 成本设置大对象
     */
    private DynamicObjectCollection costSetupRstColl;
    /**
     * 成本设置常量新增MD5
     */
    private List<String> newCostSetupKeyList;
    /**
     * 日志
     */
    private List<String> messageList;
    /**
     * 获取成本设置的插件
     */
    private HRPluginProxy<ICostSetUpService> hrPluginProxy;
    /**
     * 扩展插件参数
     */
    private CostCfgTypeDeptArgs costCfgTypeDeptArgs;

    /**
     * Leaves every field null, so any method that reads setUpCommonInfo or the lookup maps needs
     * them set before it is called.
     */
    public GenerateCostSetUpService() {
    }

    /**
     * Instantiates a new Generate cost set up service.
     *
     * @param setUpCommonInfo           the set up common info
     * @param costSegstoreIdRefObjeMap  the cost segstore id ref obje map
     * @param costSetupConstMap         the cost setup const map
     * @param newCostSetupKeyList       the new cost setup key list
     */
    public GenerateCostSetUpService(SetUpCommonInfo setUpCommonInfo, Map<Long, DynamicObject> costSegstoreIdRefObjeMap,
                                    Map<String, Long> costSetupConstMap, List<String> newCostSetupKeyList) {
        // Sets only what createCostSetUpDynamicObj and the superposition helpers read;
        // salaryFileIdList, costSetupRstColl, messageList and the per-batch lookup maps stay null.
        // The three collections are kept by reference, so constants that
        // createSetUpEntryDynamicObj records land in the caller's costSetupConstMap and
        // newCostSetupKeyList.
        super();
        this.setUpCommonInfo = setUpCommonInfo;
        this.costSegStoreIdRefObjMap = costSegstoreIdRefObjeMap;
        this.costSetupConstMap = costSetupConstMap;
        this.newCostSetupKeyList = newCostSetupKeyList;
    }

    /**
     * Instantiates a new Generate cost set up service.
     *
     * @param setUpCommonInfo the set up common info
     * @param salaryFileIdList the salary file id list
     */
    public GenerateCostSetUpService(SetUpCommonInfo setUpCommonInfo, List<Long> salaryFileIdList) {
        // Starts a batch with an empty result collection and an empty list of new constant keys.
        // costSetupConstMap and the lookup maps are filled later by initData, so generateCostSetUp
        // has to run before anything else reads them.
        super();
        this.setUpCommonInfo = setUpCommonInfo;
        this.salaryFileIdList = salaryFileIdList;
        this.costSetupRstColl = new DynamicObjectCollection();
        this.costCfgEntryIdRefCostSegStoreIdMap = new HashMap<>(16);
        this.newCostSetupKeyList = Lists.newArrayListWithCapacity(10);
    }

    /**
     * 生成成本设置信息，用于多线程并发
     */
    public void calCostSetup() {
        // The context is read here on the calling thread and handed to every runnable, because
        // work on pool threads (such as createObjAndSetDefaultVal reading the current user) needs
        // the caller's request context.
        RequestContext requestContext = RequestContext.get();
        int batchSize = BATCH_SIZE;
        // Lists.partition gives consecutive views of at most 500 ids, the last one shorter: 1,234
        // ids give batches of 500, 500 and 234. The loop only queues them and does not wait for
        // any batch to finish; an empty id list queues nothing.
        List<List<Long>> batchSubLists = Lists.partition(salaryFileIdList, batchSize);
        for (List<Long> subList : batchSubLists) {
            GenerateCostSetUpRunnable runnable = new GenerateCostSetUpRunnable(setUpCommonInfo, subList, requestContext);
            SWCThreadPoolFactory.getCostsetupCalThreadpool().execute(runnable);
        }
    }

    /**
     * 初始化基础数据
     *
     * @param salaryFileArr the salary file arr
     */
    private void initData(DynamicObject[] salaryFileArr) {
        LOGGER.info("initialize data start...");
        // The order of the steps below matters. setSalaryFileRelatedInfo fills salaryFileDeptMap,
        // which initAdminOrgNumberMap reads. initAdminOrgNumberMap creates
        // adminOrgStructNumberMap, which getDefaultCostCfgMap reads and extends. setCostCfgInfoMap
        // must come before setCostSetUpEntryIdRefCostSegStoreIdMap, which feeds
        // setCostSegStoreIdRefObjMap. messageList is created last and is first written by the main
        // loop.
        long startTime = System.currentTimeMillis();
        // 初始化成本设置常量
        setCostSetupConstMap();
        // 设置薪资档案相关信息
        setSalaryFileRelatedInfo(salaryFileArr);
        // 设置薪资档案关联成本配置信息
        setCostCfgInfoMap();
        // 初始化管理组织长编码
        initAdminOrgNumberMap();
        // 设置核算组织默认成本配置
        setDefaultCostCfgMap();
        // 设置分录ID关联成本结构
        setCostCfgEntryIdRefCostSegStoreIdMap();
        // 设置成本结构
        setCostSegStoreIdRefObjMap();
        // 初始化组织成本配置的扩展插件信息
        setCostTypeDeptInfo();
        // 日志
        this.messageList = Lists.newArrayListWithCapacity(10);
        long endTime = System.currentTimeMillis();
        LOGGER.info("initialize data end,total time : {} ms", (endTime - startTime));
    }

    /**
     * 生成成本设置
     *
     * @param generateStrategy the generate strategy
     */
    public int generateCostSetUp(String generateStrategy) {
        // 系统异常不能中断输出，不能进行抛出
        try {
            // Any exception from loading, building or saving is logged and turned into -1, while 0
            // means the batch ran to the end. Failures inside the queued CostSetUpSaveRunnable
            // tasks happen on pool threads and never reach this catch.
            long startTime = System.currentTimeMillis();
            LOGGER.info("generateCostSetUp start ....");
            doGenerateCostSetUp(generateStrategy);
            long endTime = System.currentTimeMillis();
            LOGGER.info("generateCostSetUp end ....total time : {} ms", (endTime - startTime));
            return 0;
        } catch (Exception e) {
            LOGGER.error("GenerateCostSetUpRunnable generateCostSetUp error,errorMsg: ", e);
            return -1;
        }
    }

    /**
     * 生成成本设置具体实现
     *
     * @param generateStrategy the generate strategy
     */
    private void doGenerateCostSetUp(String generateStrategy) {
        // This record id tags every per-file log block written through CostLogUtils below.
        Long costAllocationRecordId = setUpCommonInfo.getCostAllocationRecordId();
        long startTime = System.currentTimeMillis();
        // 查询薪资档案
        String salaryFileFiled = setUpCommonInfo.getSalaryFileField();
        // Only the fields named by getSalaryFileField are loaded. The returned array drives the
        // main loop, so an id the query does not return gets no result at all, not even from the
        // supplement steps.
        DynamicObject[] salaryFileArr = GenerateCostSetUpHelper.querySalaryfileArr(salaryFileIdList, salaryFileFiled);
        LOGGER.info("this batch total salaryFile size is : {}", salaryFileArr.length);
        // 依赖数据
        initData(salaryFileArr);
        // 自定义成本设置
        Map<String, Long> definedCostSetUpMap = new HashMap<>(16);
        Long calTaskId = setUpCommonInfo.getCalTaskId();
        // 如果规则策略为“自动生成未定义数据”时，查询已经定义的成本设置
        if ("2".equals(generateStrategy)) {
            // Under strategy "2" the map holds user-defined results, keyed
            // "salaryFileId_salaryItemId" with their result ids. These pairs are skipped here and
            // in supplementSalaryItemInfo, and their ids are excluded from deletion. For any other
            // strategy the map stays empty and nothing is skipped.
            definedCostSetUpMap = GenerateCostSetUpHelper.queryDefinedCostSetUp(calTaskId, salaryFileIdList);
        }
        // 薪资档案、薪资项目、品质 关联的成本计算方式
        Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap = setUpCommonInfo.getCostSalaryItemAndQualityCfgMap();
        // 有品质字段的成本方案
        Map<Long, String> costCfgQualityFieldMap = setUpCommonInfo.getCostCfgQualityFieldMap();
        // costBasicCfgInfoMap is keyed by cost type and then by source id as text, which is why
        // the employee and position ids below go through String.valueOf before the lookup.
        Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap = setUpCommonInfo.getCostBasicCfgInfoMap();
        Map<Long, DynamicObject> salaryItemInfoMap = setUpCommonInfo.getSalaryItemInfoMap();
        // One ORM instance is shared by every entry built in this batch, including those built in
        // the supplement steps after the loop.
        ORM orm = ORM.create();
        // 循环所有的薪资档案
        for (DynamicObject salaryFile : salaryFileArr) {
            // 薪资档案Id
            String salaryFileId = salaryFile.getString("id");
            // Lines gathered in messageList form one log block per salary file; the block is
            // written and the list cleared at the end of that file's iteration.
            messageList.add(String.format(Locale.ROOT, "########salaryfile id is : %s#############", salaryFileId));
            // 通过薪资档案Id拿到人员Id
            Long empId = salaryFileEmpMap.get(salaryFileId);
            // 根据人员Id拿到人员配置信息
            CostCfg empCostCfg = empId == null ? null : costBasicCfgInfoMap.get(SWCCostConstants.COST_TYPE_EMP).get(String.valueOf(empId));
            // JSON.toJSONString renders an absent configuration as null, so each log block shows
            // which of the employee, position and department levels were missing.
            messageList.add(String.format(Locale.ROOT, "empCostCfg value is: %s", JSON.toJSONString(empCostCfg)));
            // 通过薪资档案Id拿到岗位Id
            Long posId = salaryFilePosMap.get(salaryFileId);
            // 通过岗位Id拿到岗位成本配置
            CostCfg posCostCfg = posId == null ? null : costBasicCfgInfoMap.get(SWCCostConstants.COST_TYPE_POST).get(String.valueOf(posId));
            messageList.add(String.format(Locale.ROOT, "posCostCfg value is: %s", JSON.toJSONString(posCostCfg)));
            // 通过薪资档案Id拿到管理组织Id
            Long deptId = salaryFileDeptMap.get(salaryFileId);
            messageList.add(String.format(Locale.ROOT, "########deptId id is : %s#############", deptId));
            // 根据管理组织Id拿到管理组织成本配置
            CostCfg deptCostCfg = getDeptCostCfg(deptId);
            // 根据管理组织Id拿到核算组织成本默认配置
            Map<String, Object> currentDefaultCostCfgMap = getDefaultCostCfgMapByDeptId(String.valueOf(deptId));
            // 管理组织成本配置不为空的情况下
            if (deptCostCfg != null) {
                // 管理组织成本配置中的成本核算维度：核算组织
                deptId = deptCostCfg.getSourceId();
                // When a department configuration is found, possibly inherited from an ancestor
                // organisation, defaults come from that configuration's source organisation
                // instead of the file's own department. If that configuration has no source id,
                // the file gets no defaults at all.
                currentDefaultCostCfgMap = deptId == null ? null : getDefaultCostCfgMapByDeptId(String.valueOf(deptId));
            }
            messageList.add(String.format(Locale.ROOT, "deptCostCfg value is : %s", JSON.toJSONString(deptCostCfg)));
            // 封装薪资档案相关配置信息-人员、岗位、管理组织
            SalaryfileInfo salaryfileInfo = new SalaryfileInfo(salaryFileId, empCostCfg, posCostCfg, deptCostCfg, currentDefaultCostCfgMap);
            // 依次循环每一个薪资项目，如果当前薪资档案下有该薪资项目,取该薪资项目的成本配置
            for (Map.Entry<Long, DynamicObject> entry : salaryItemInfoMap.entrySet()) {
                // Items come from the common item map, not from the file, so every file is tried
                // against every salary item. A null key is skipped.
                Long salaryItemId = entry.getKey();
                if (salaryItemId == null) {
                    continue;
                }
                // Uses the same "fileId_itemId" layout as definedCostSetUpMap, for example file
                // 1001 and item 55 give "1001_55".
                String key = String.join("_", salaryFileId, salaryItemId.toString());
                // 当规则策略为：2：自动生成未定义数据，并且该薪资档案以标准定义的成本设置，则跳过
                if ("2".equals(generateStrategy) && definedCostSetUpMap.containsKey(key)) {
                    continue;
                }
                String salaryItemName = entry.getValue().getString("name");
                messageList.add(String.format(Locale.ROOT, "#####salaryItem is : %s#####", salaryItemName));
                // 找到薪资档案关联的当前成本项中的成本项（计算方式）
                Map<String, List<Map<String, Object>>> salaryItemCostCfgInfo =
                        GenerateCostSetUpHelper.getCostSalaryItemAndQualityCfgMap(costSalaryItemAndQualityCfgMap, costCfgQualityFieldMap, salaryFile, salaryItemId);
                // A null result means no cost method matched this file and item. calCostSetUp then
                // uses only the file, employee, position and department layers, with the full 100
                // percent to distribute.
                if (salaryItemCostCfgInfo == null) {
                    messageList.add("salaryItemCostCfgInfo is null");
                    // 计算并组装此薪资档案薪资项下的成本信息
                    calCostSetUp(null, salaryfileInfo, salaryItemId, CostCfgConstants.HUNDRED, orm, null);
                } else {
                    // 计算此薪资项目的成本配置(取出成本配置中的计算方式id值=PRIORITY值)
                    List<Map<String, Object>> priorityCostSets = salaryItemCostCfgInfo.get("PRIORITY");
                    // 依次处理此薪资项目下的成本配置优先级方式
                    // 如果薪资项目中的优先级分摊方式为空
                    if (priorityCostSets == null || priorityCostSets.isEmpty()) {
                        messageList.add("no priorityCostSets ...");
                        // "计算并组装此薪资档案薪资项下的成本信息"
                        calCostSetUp(salaryItemCostCfgInfo, salaryfileInfo, salaryItemId, CostCfgConstants.HUNDRED, orm, null);
                    } else {
                        messageList.add(String.format(Locale.ROOT, "priorityCostSets is not empty,is : %s", JSON.toJSONString(priorityCostSets)));
                        // Only the first PRIORITY entry's costProportion is read, yet the whole
                        // list goes into the new result, where entries with the same structure
                        // value are merged. That first proportion decides how much is left for the
                        // layered configurations.
                        Map<String, Object> priorityCostSet = priorityCostSets.get(0);
                        BigDecimal costProportion = (BigDecimal) priorityCostSet.get("costProportion");
                        DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryfileInfo, priorityCostSets, CostCfgConstants.HUNDRED, orm, null);
                        // 如果计算方式百分比小于100%，则需要处理剩下的计算方式
                        if (costProportion.compareTo(CostCfgConstants.HUNDRED) < 0) {
                            messageList.add(String.format(Locale.ROOT, "priorityCostSet is %s, Less than 100 ...", costProportion.toPlainString()));
                            // The remainder is 100 minus the first entry's share, so 70 leaves 30.
                            // calCostSetUp then adds its entries to costSetupRstObj scaled by
                            // 30/100, so a layer entry of 50 becomes 15.
                            calCostSetUp(salaryItemCostCfgInfo, salaryfileInfo, salaryItemId, CostCfgConstants.HUNDRED.subtract(costProportion), orm, costSetupRstObj);
                        } else {
                            messageList.add("priorityCostSet is 100% ...");
                            // At 100 percent or more the priority entries are final, and the
                            // layered configurations are never consulted for this item.
                            this.costSetupRstColl.add(costSetupRstObj);
                        }
                    }
                }
            }
            // Joins the file's lines with newlines and writes them as one record before clearing
            // the list for the next file.
            String messageStr = StringUtils.join(messageList.toArray(), "\n");
            CostLogUtils.info(HR_LOG, costAllocationRecordId, messageStr);
            messageList.clear();
        }
        // 补充默认的成本配置信息
        Map<Long, Set<Long>> createdSalaryItemMap = supplementDefaultCostCfInfo();

        // 补充薪资项目信息
        supplementSalaryItemInfo(orm, createdSalaryItemMap, definedCostSetUpMap);

        // 保存计算结果
        doSaveSetUpInfo(generateStrategy, definedCostSetUpMap);

        long endTime = System.currentTimeMillis();
        LOGGER.info("save success,total time: {} ms", (endTime - startTime));
    }

    /**
     * 根据管理组织ID拿到核算组织成本默认配置
     *
     * @param deptId the dept id
     * @return the default cost cfg map by dept id
     */
    private Map<String, Object> getDefaultCostCfgMapByDeptId(String deptId) {
        // Returns null when the long numbers were never loaded. Otherwise the long number is split
        // on "!" and walked from the last segment back to the first, returning the first non-empty
        // default map stored under a segment. For example, "A!B!C" tries C, then B, then A. When
        // there is no long number, the id text itself is the key.
        if (this.adminOrgLongNumberMap == null) {
            return null;
        }
        Map<String, Object> currentDefaultCostCfgMap = null;
        String longNumber = this.adminOrgLongNumberMap.get(deptId);
        if (SWCStringUtils.isEmpty(longNumber)) {
            currentDefaultCostCfgMap = this.deptDefaultCostCfgMap.get(deptId);
        } else {
            String[] split = longNumber.split("!");
            List<String> splitList = Arrays.asList(split);
            // 从此组织起逐级向上取默认配置信息
            for (int i = splitList.size() - 1; i >= 0; i--) {
                Map<String, Object> defaultCostCfgMap = this.deptDefaultCostCfgMap.get(splitList.get(i));
                if (defaultCostCfgMap != null && !defaultCostCfgMap.isEmpty()) {
                    currentDefaultCostCfgMap = defaultCostCfgMap;
                    break;
                }
            }
        }
        return currentDefaultCostCfgMap;
    }

    /**
     * 根据管理组织ID拿到当前管理组织结构下的成本设置
     * @param deptId the dept id
     * @return the dept cost cfg
     */
    private CostCfg getDeptCostCfg(Long deptId) {
        // Returns null unless both the common department configurations and the long-number map
        // are present. It also returns null when the department has no long number.
        Map<String, CostCfg> adminOrgStructNumberMap = this.setUpCommonInfo.getAdminOrgStructNumberMap();
        if (!CollectionUtils.isEmpty(adminOrgStructNumberMap) && !CollectionUtils.isEmpty(this.adminOrgLongNumberMap)) {
            String longNumber = this.adminOrgLongNumberMap.get(String.valueOf(deptId));
            this.messageList.add(String.format(Locale.ROOT, "########longNumber id is : %s#############", longNumber));
            if (SWCStringUtils.isEmpty(longNumber)) {
                return null;
            } else {
                String[] split = longNumber.split("!");
                List<String> splitList = Arrays.asList(split);
                CostCfg deptCostCfg = null;
                // 从此组织起逐级向上取调整后成本配置信息
                for (int i = splitList.size() - 1; i >= 0; i--) {
                    // The department's own segment, the last one, is accepted as soon as a
                    // configuration exists there. A configuration found on an ancestor segment is
                    // accepted only if the extension plugin leaves checkPass true. For example,
                    // with long number A!B!C and configurations on A and B but not C, B is checked
                    // first and A only if B is rejected; when none passes, null is returned.
                    CostCfg costCfg = adminOrgStructNumberMap.get(splitList.get(i));
                    if (null == costCfg) {
                        continue;
                    }
                    // 如果是部门定义则直接处理完成
                    if (i == splitList.size() - 1) {
                        deptCostCfg = costCfg;
                        break;
                    } else {
                        // 上级组织的成本配置需通过扩展插件校验
                        this.costCfgTypeDeptArgs.setSelectedId(costCfg.getId());
                        this.costCfgTypeDeptArgs.setCheckPass(Boolean.TRUE);
                        this.hrPluginProxy.callReplaceIfPresent(proxy -> {
                            proxy.checkCostTypeDept(costCfgTypeDeptArgs);
                            return null;
                        });
                        if (this.costCfgTypeDeptArgs.getCheckPass()) {
                            deptCostCfg = costCfg;
                            break;
                        }
                    }
                }
                return deptCostCfg;
            }
        }
        return null;
    }

    /**
     * 初始化管理组织的长编码
     */
    private void initAdminOrgNumberMap() {
        // Both maps are recreated per batch and keyed by organisation id as text. An empty
        // department map leaves them empty, and getDeptCostCfg then returns null for every file.
        this.adminOrgLongNumberMap = new HashMap<>(16);
        this.adminOrgStructNumberMap = new HashMap<>(16);
        Collection<Long> orgIdList = this.salaryFileDeptMap.values();
        if (CollectionUtils.isEmpty(orgIdList)) {
            return;
        }
        // Departments shared by many files are de-duplicated before the organisation query.
        Set<Long> orgIdSet = new HashSet<>(orgIdList);
        LOGGER.info("GenerateCostSetUpService initAdminOrgNumberMap getAdminOrgInfo begin");
        Map<String, Map<String, Object>> adminOrgMap = GenerateCostSetUpHelper.getAdminOrgInfo(new ArrayList<>(orgIdSet));
        LOGGER.info("GenerateCostSetUpService initAdminOrgNumberMap getAdminOrgInfo end");
        Iterator<Map.Entry<String, Map<String, Object>>> iterator = adminOrgMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> next = iterator.next();
            String orgId = next.getKey();
            Map<String, Object> value = next.getValue();
            Object longNumber = value.get("longnumber");
            Object structNumber = value.get("structnumber");
            this.adminOrgLongNumberMap.put(orgId, String.valueOf(longNumber));
            this.adminOrgStructNumberMap.put(orgId, String.valueOf(structNumber));
        }
    }

    /**
     * 成本设置信息保存
     *
     * @param generateStrategy       the generate strategy
     * @param queryDefinedCostSetUpMap the query defined cost set up map
     */
    private void doSaveSetUpInfo(String generateStrategy, Map<String, Long> queryDefinedCostSetUpMap) {
        // 开启事务
        TXHandle txHandle = TX.requiresNew();
        // Everything below runs in a new transaction: stale results are deleted, new constants get
        // ids and are saved, then results are queued for saving. Any exception removes this
        // batch's newly cached constants, marks rollback and is rethrown wrapped in a
        // RuntimeException. The finally block always closes the handle.
        try {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetuprst");

            // 根据规则策略删除不必要的成本设置信息
            deleteSetUpByGenerateStrategy(generateStrategy, queryDefinedCostSetUpMap, serviceHelper);

            DynamicObjectCollection costSetupConstColl;
            // The lock is held only while ids are assigned. addCostSetupConstId gives an id to
            // every cached constant still lacking one, including those added by other batches, and
            // writes the map back. setCostSetupConstId then copies those ids onto this batch's
            // entries. Both work on the same map read once here.
            try (DLock lock = lockCostSetupConstCache()) {
                Map<String, Map<String, Object>> costSetupConstMapFromCache = getCostSetupConstMapFromCache();
                costSetupConstColl = addCostSetupConstId(costSetupConstMapFromCache);

                setCostSetupConstId(costSetupConstMapFromCache);
            }

            serviceHelper.setEntityName("pcs_costsetupconst");
            // Only constants that received an id in this call are in the collection; constants
            // that already had ids were saved earlier and are not saved again.
            if (!costSetupConstColl.isEmpty()) {
                // 自定义成本设置常量保存
                serviceHelper.save(costSetupConstColl);
                LOGGER.info("save costSetupConstColl success! costSetupConstColl size:{}", costSetupConstColl.size());
            }

            if (!SWCListUtils.isEmpty(costSetupRstColl)) {
                LOGGER.info("CostSetUpSaveRunnable begin");
                // 当前计算方案下的成本设置保存
                List<List<DynamicObject>> batchSubLists = Lists.partition(costSetupRstColl, SAVE_BATCH_SIZE);
                for (List<DynamicObject> subList : batchSubLists) {
                    CostSetUpSaveRunnable costSetUpSaveRunnable = new CostSetUpSaveRunnable(subList);
                    SWCThreadPoolFactory.getCostsetupSaveThreadpool().execute(costSetUpSaveRunnable);
                }
            }

            LOGGER.info("save costSetupRstColl success! costSetupRstColl size:{}", costSetupRstColl.size());
        } catch (Exception e) {
            clearCurrentCostSetupConstData();
            LOGGER.error("save error : ", e);
            txHandle.markRollback();
            throw new RuntimeException(e);
        } finally {
            txHandle.close();
        }
    }

    /**
     * Assigns database ids to cached constants that have none. genLongIds reserves exactly as many
     * ids as getCostSetupConstMapFromCacheIdIsNullSize counts, and index walks them in the same
     * iteration order; for example, 5 cached constants of which 2 lack ids reserve 2 ids. Each new
     * id is written back into the cached map and copied, with every other key, onto a new
     * pcs_costsetupconst object. The updated map is put back into the cache, and the caller must
     * hold the cache lock.
     */
    private DynamicObjectCollection addCostSetupConstId(Map<String, Map<String, Object>> costSetupConstMapFromCache) {
        Collection<Map<String, Object>> costSetupConstCollCache = costSetupConstMapFromCache.values();
        DynamicObjectCollection costSetupConstColl = new DynamicObjectCollection();
        if (costSetupConstCollCache.isEmpty()) {
            return costSetupConstColl;
        }
        ORM orm = ORM.create();
        DynamicObject costSetupConstObj = BusinessDataServiceHelper.newDynamicObject("pcs_costsetupconst");
        long[] costSetupConstObjIds = orm.genLongIds(costSetupConstObj.getDataEntityType(),
            getCostSetupConstMapFromCacheIdIsNullSize(costSetupConstCollCache));
        int index = 0;
        for (Map<String, Object> costSetupConsInfoMap : costSetupConstCollCache) {
            DynamicObject costSetupConst = createObjAndSetDefaultVal("pcs_costsetupconst");
            Long constId = (Long) costSetupConsInfoMap.get("id");
            if (constId == null) {
                long costSetupConstId = costSetupConstObjIds[index++];
                costSetupConstObj.set("id", costSetupConstId);
                costSetupConsInfoMap.put("id", costSetupConstId);
                for (Map.Entry<String, Object> entry : costSetupConsInfoMap.entrySet()) {
                    costSetupConst.set(entry.getKey(), entry.getValue());
                }
                costSetupConstColl.add(costSetupConst);
            }
        }
        ISWCAppCache appCache = SWCAppCache.get("generateCostSetUp_newConst_appCache");
        appCache.put(this.setUpCommonInfo.getCostStruId().toString(), costSetupConstMapFromCache);
        return costSetupConstColl;
    }

    /**
     * For each result entry whose aotucostsetupconst is still 0, meaning no id was known when it
     * was built, this takes the id from the cached constant with the same structure value and sets
     * both the auto and default constant fields. It relies on addCostSetupConstId having just
     * given every cached constant an id; every such value must be a key of the cache map.
     */
    private void setCostSetupConstId(Map<String, Map<String, Object>> costSetupConstMapFromCache) {
        costSetupRstColl.forEach(costSetupRst -> {
            DynamicObjectCollection costSetupRstEnt = costSetupRst.getDynamicObjectCollection("entryentity");
            if (costSetupRstEnt != null && !costSetupRstEnt.isEmpty()) {
                costSetupRstEnt.forEach(costSetupEntryObj -> {
                    long autoCostSetupConstId = costSetupEntryObj.getLong("aotucostsetupconst");
                    if (autoCostSetupConstId == 0) {
                        String costSetupConstVal = costSetupEntryObj.getString("aotucostsetupconstval");
                        Map<String, Object> costSetupConsInfoMap = costSetupConstMapFromCache.get(costSetupConstVal);
                        costSetupEntryObj.set("aotucostsetupconst", costSetupConsInfoMap.get("id"));
                        costSetupEntryObj.set("defcostsetupconst", costSetupConsInfoMap.get("id"));
                    }
                });
            }
        });
    }

    /**
     * Counts cached constants with no id, and this count sizes the id block reserved in
     * addCostSetupConstId. An empty collection gives 0.
     */
    private int getCostSetupConstMapFromCacheIdIsNullSize(Collection<Map<String, Object>> costSetupConstCollCache) {
        int index = 0;
        for (Map<String, Object> costSetupConsInfoMap : costSetupConstCollCache) {
            Long constId = (Long) costSetupConsInfoMap.get("id");
            if (constId == null) {
                index++;
            }
        }
        return index;
    }

    /**
     * 补充薪资项目信息
     *
     * @param orm                    the orm
     * @param createdSalaryItemMap   the created salary item map
     * @param queryDefinedCostSetUpMap the query defined cost set up map
     */
    private void supplementSalaryItemInfo(ORM orm, Map<Long, Set<Long>> createdSalaryItemMap, Map<String, Long> queryDefinedCostSetUpMap) {
        // 薪资项目
        Map<Long, DynamicObject> salaryItemInfoMap = setUpCommonInfo.getSalaryItemInfoMap();
        // Gives every file that already has at least one result a result for each remaining salary
        // item, unless that file-and-item pair was user-defined. Files with no result at all are
        // absent from createdSalaryItemMap and get nothing here.
        List<String> isRequiredFieldList = setUpCommonInfo.getIsRequiredFieldList();
        Set<Long> totalSalaryItemSet = salaryItemInfoMap.keySet();
        for (Map.Entry<Long, Set<Long>> entry : createdSalaryItemMap.entrySet()) {
            Long salaryFileId = entry.getKey();
            if (salaryFileId == null) {
                continue;
            }
            Set<Long> createdSalaryItemIdSet = entry.getValue();
            for (Long salaryItemId : totalSalaryItemSet) {
                String key = String.join("_", salaryFileId.toString(), salaryItemId.toString());
                // 当薪资档案中不存在此薪资项目，并且该薪资档案该薪资项目未自定义成本设置，需要生成该薪资项目成本设置并且将其成本方案字段设为空
                if (!createdSalaryItemIdSet.contains(salaryItemId) && !queryDefinedCostSetUpMap.containsKey(key)) {
                    SalaryfileInfo salaryfileInfo = getSalaryFileInfo(salaryFileId.toString());

                    // An empty entry list with zero percentage creates no entries. The new object
                    // only records, with its state, that the item exists for the file.
                    DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryfileInfo, new ArrayList<>(), BigDecimal.ZERO, orm, null);
                    if (costSetupRstObj == null) {
                        continue;
                    }
                    // A result already marked "0", for example because the item maps to no cost
                    // item, stays "0"; any other becomes "2". A non-empty required-field list
                    // forces "0", since an entry-less placeholder cannot supply those fields.
                    String dataStatus = SWCStringUtils.equals(costSetupRstObj.getString("enable"), "0") ? "0" : "2";
                    // 如果存在必输段，数据状态也变为错误
                    if (isRequiredFieldList != null && !isRequiredFieldList.isEmpty()) {
                        dataStatus = "0";
                    }
                    costSetupRstObj.set("enable", dataStatus);
                    // 加入待保存集合
                    this.costSetupRstColl.add(costSetupRstObj);
                }
            }
        }
    }

    /**
     * 根据薪资档案ID拿到 薪资档案相关配置信息-人员、岗位、管理组织
     *
     * @param salaryFileId the salary file id
     * @return the salary file info
     */
    private SalaryfileInfo getSalaryFileInfo(String salaryFileId) {
        // Rebuilds the same employee, position, department and default lookups as the main loop in
        // doGenerateCostSetUp, for files handled again in supplementSalaryItemInfo. Missing ids
        // give null configurations rather than failing.
        Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap = this.setUpCommonInfo.getCostBasicCfgInfoMap();
        Long empId = this.salaryFileEmpMap.get(salaryFileId);
        CostCfg empCostCfg = empId == null ? null : costBasicCfgInfoMap.get(SWCCostConstants.COST_TYPE_EMP).get(empId.toString());
        Long posId = this.salaryFilePosMap.get(salaryFileId);
        CostCfg posCostCfg = posId == null ? null : costBasicCfgInfoMap.get(SWCCostConstants.COST_TYPE_POST).get(posId.toString());
        Long deptId = this.salaryFileDeptMap.get(salaryFileId);
        CostCfg deptCostCfg = getDeptCostCfg(deptId);
        // 核算组织默认成本配置
        Map<String, Object> currentDefaultCostCfgMap = getDefaultCostCfgMapByDeptId(String.valueOf(deptId));
        if (deptCostCfg != null) {
            // 管理组织成本配置中的成本核算维度：核算组织
            deptId = deptCostCfg.getSourceId();
            currentDefaultCostCfgMap = deptId == null ? null : getDefaultCostCfgMapByDeptId(String.valueOf(deptId));
        }
        return new SalaryfileInfo(salaryFileId, empCostCfg, posCostCfg, deptCostCfg, currentDefaultCostCfgMap);
    }

    /**
     * 补充默认成本配置信息
     *
     * @return the set
     */
    private Map<Long, Set<Long>> supplementDefaultCostCfInfo() {
        ORM orm = ORM.create();
        // Sized to the result count and keyed by file id. Results for the same file, such as one
        // per item, all add their item to one set.
        Map<Long, Set<Long>> createdSalaryItemMap = Maps.newHashMapWithExpectedSize(costSetupRstColl.size());
        for (DynamicObject costSetUpRst : costSetupRstColl) {
            long salaryFileId = costSetUpRst.getLong("salaryfile");
            Long salaryFileIdLong = salaryFileId;
            Set<Long> salaryItemIdSet = createdSalaryItemMap.get(salaryFileIdLong);
            if (salaryItemIdSet == null) {
                salaryItemIdSet = new HashSet<>(10);
                createdSalaryItemMap.put(salaryFileIdLong, salaryItemIdSet);
            }
            // The item is recorded before the default check, so results that get no default entry
            // still count as created for supplementSalaryItemInfo.
            salaryItemIdSet.add(costSetUpRst.getLong("salaryitem"));
            // 补充默认成本配置信息
            Long deptId = this.salaryFileDeptMap.get(salaryFileIdLong.toString());
            Map<String, Object> costDefaultSegStoreMap = deptId == null ? null : getDefaultCostCfgMapByDeptId(String.valueOf(deptId));

            // The remainder is 100 minus the sum of all entry percentages: entries of 40 and 35
            // leave 25, which becomes one extra default entry of 25 (costProportion 25 times a
            // restPercentage of 100, divided by 100). A remainder of exactly zero adds no entry.
            BigDecimal totalPercent = getTotalPercent(costSetUpRst);
            BigDecimal restPercent = CostCfgConstants.HUNDRED.subtract(totalPercent);
            boolean isHundred = restPercent.compareTo(BigDecimal.ZERO) == 0;
            if (costDefaultSegStoreMap == null) {
                // Without defaults, an incomplete result is marked "2" unless it is already "0"; a
                // result totalling exactly 100 keeps its state.
                if (!isHundred && !SWCStringUtils.equals("0", costSetUpRst.getString("enable"))) {
                    costSetUpRst.set("enable", "2");
                }
                continue;
            }
            DynamicObjectCollection costSetUpRstEntColl = costSetUpRst.getDynamicObjectCollection("entryentity");
            // 最大分录号+1
            int seq = costSetUpRstEntColl.size() + 1;
            // 如果剩余百分比为0，则不需要新增分录
            if (!isHundred) {
                // The remainder is written into the default map held in deptDefaultCostCfgMap
                // itself, so that shared map keeps the last remainder written until the next
                // result overwrites it.
                costDefaultSegStoreMap.put("costProportion", restPercent);
                // 创建成本设置分录大对象
                DynamicObject costSetupEntryObj = createSetUpEntryDynamicObj(costDefaultSegStoreMap, CostCfgConstants.HUNDRED, seq, true, orm);
                costSetUpRst.getDynamicObjectCollection("entryentity").add(costSetupEntryObj);
            }
        }
        return createdSalaryItemMap;
    }

    /**
     * Sums the percentage field of every entry of the result; a result with no entries gives 0.
     */
    private BigDecimal getTotalPercent(DynamicObject costSetUpRst) {
        DynamicObjectCollection costSetUpRstEntColl = costSetUpRst.getDynamicObjectCollection("entryentity");
        BigDecimal totalPercent = BigDecimal.ZERO;
        for (DynamicObject costSetUpRstEnt : costSetUpRstEntColl) {
            totalPercent = totalPercent.add(costSetUpRstEnt.getBigDecimal("percentage"));
        }
        return totalPercent;
    }

    /**
     * Gets default cost cfg map.
     *
     * @return the default cost cfg map
     */
    private Map<String, Map<String, Object>> getDefaultCostCfgMap() {
        // Looks up each department's default configuration valid for the adapter at the task end
        // date, keyed by the department's struct number, falling back to the department id text
        // when none is known. Only the first entry of a configuration is used, at 100 percent,
        // with segment values filled from its cost structure object. Struct numbers of departments
        // not yet known are fetched and added without replacing existing ones.
        Collection<Long> deptIdColl = salaryFileDeptMap.values();
        Long costAdapterId = setUpCommonInfo.getCostAdapterId();
        Date calTaskEndDate = setUpCommonInfo.getCalTaskEndDate();
        DynamicObject[] deptDefaultCostCfArr = GenerateCostSetUpHelper.queryDeptDefalutCostCfg(deptIdColl, costAdapterId, calTaskEndDate);
        List<Long> costSegStoreIds = GenerateCostSetUpHelper.getCostSegstoreIds(deptDefaultCostCfArr);
        Map<Long, DynamicObject> costSagStoreIdRefObjMap = GenerateCostSetUpHelper.queryCostSegstoreIdRefObjeMap(costSegStoreIds);
        List<Long> deptIdList = new ArrayList<>(10);
        for (DynamicObject deptCostCfg : deptDefaultCostCfArr) {
            DynamicObjectCollection costDefaultCfgEntryColl = deptCostCfg.getDynamicObjectCollection("costcfgtypeentryentity");
            if (!costDefaultCfgEntryColl.isEmpty()) {
                Long deptId = deptCostCfg.getLong("source.id");
                deptIdList.add(deptId);
            }
        }
        Map<String, Map<String, Object>> adminOrgInfo = GenerateCostSetUpHelper.getAdminOrgInfo(deptIdList);

        Iterator<Map.Entry<String, Map<String, Object>>> iterator = adminOrgInfo.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> next = iterator.next();
            String key = next.getKey();
            Map<String, Object> value = next.getValue();
            Object structNumber = value.get("structnumber");
            if (!this.adminOrgStructNumberMap.containsKey(key)) {
                this.adminOrgStructNumberMap.put(key, String.valueOf(structNumber));
            }
        }

        Map<String, Map<String, Object>> defaultCostCfgMap = new HashMap<>(deptDefaultCostCfArr.length);
        for (DynamicObject deptCostCfg : deptDefaultCostCfArr) {
            String deptId = deptCostCfg.getString("source.id");
            String adminOrgStructNumber = this.adminOrgStructNumberMap.get(String.valueOf(deptId));
            if (adminOrgStructNumber == null || adminOrgStructNumber.isEmpty()) {
                adminOrgStructNumber = deptId;
            }
            DynamicObjectCollection costDefaultCfgEntryColl = deptCostCfg.getDynamicObjectCollection("costcfgtypeentryentity");
            if (!costDefaultCfgEntryColl.isEmpty()) {
                // Several configurations that share one struct number write into the same map, so
                // values from the later one replace those from the earlier one.
                Map<String, Object> costDefaultSegstoreMap = defaultCostCfgMap.get(adminOrgStructNumber);
                if (costDefaultSegstoreMap == null) {
                    costDefaultSegstoreMap = new HashMap<>(16);
                    defaultCostCfgMap.put(adminOrgStructNumber, costDefaultSegstoreMap);
                }
                DynamicObject costPriorityCfgEntry = costDefaultCfgEntryColl.get(0);
                Long costSegStoreId = costPriorityCfgEntry.getLong("costtypesegstore.id");
                String costStruCfgValue = costPriorityCfgEntry.getString("coststrutypecfgvalue");
                DynamicObject costSegStoreObj = costSagStoreIdRefObjMap.get(costSegStoreId);
                costDefaultSegstoreMap.put("costStruCfgValue", costStruCfgValue);
                costDefaultSegstoreMap.put("costProportion", CostCfgConstants.HUNDRED);
                CostUtils.setSegmentVal(costSegStoreObj, costDefaultSegstoreMap);
            }
        }
        return defaultCostCfgMap;
    }

    /**
     * 计算并组装此薪资档案薪资项下的成本信息
     *
     * @param costItemCfgInfo   the cost item cfg info 成本计算方式
     * @param salaryFileInfo    the salary file info
     * @param salaryItemId      the salary item id
     * @param restPercentage    the rest percentage
     * @param orm               the orm
     * @param costSetupRst      the cost setup rst
     */
    private void calCostSetUp(Map<String, List<Map<String, Object>>> costItemCfgInfo, SalaryfileInfo salaryFileInfo,
        Long salaryItemId, BigDecimal restPercentage, ORM orm, DynamicObject costSetupRst) {
        LOGGER.info("calCostSetUp: {}", costItemCfgInfo);
        Map<Long, DynamicObject> salaryItemInfoMap = this.setUpCommonInfo.getSalaryItemInfoMap();
        DynamicObject salaryItemObj = salaryItemInfoMap.get(salaryItemId);
        // isfixedcost picks the path. Fixed-cost items use only the file-and-item configuration
        // and the cost method, while other items go through the full chain of layers.
        boolean isFixedCost = salaryItemObj.getBoolean("isfixedcost");
        if (isFixedCost) {
            this.messageList.add("isFixedCost is true...");
            dealFixedCost(costItemCfgInfo, salaryFileInfo, salaryItemId, restPercentage, orm, costSetupRst);
        } else {
            this.messageList.add("isFixedCost is false...");
            // 查询薪资档案配置信息
            Map<String, CostCfg> salaryFileItemCostCfgMap = this.costSalaryFileCfgInfoMap.get(SWCCostConstants.COST_TYPE_SALARYFILEITEM);
            String salaryFileId = salaryFileInfo.getSalaryfileId();
            // File-and-item configurations are keyed "itemId_fileId", the reverse of the
            // "fileId_itemId" keys used for defined results.
            String sourceIdKey = String.join("_", salaryItemId.toString(), salaryFileId);
            CostCfg salaryFileItemCostCfgObj = salaryFileItemCostCfgMap.get(sourceIdKey);
            Map<String, CostCfg> salaryFileCostCfgMap = this.costSalaryFileCfgInfoMap.get(SWCCostConstants.COST_TYPE_SALARYFILE);
            CostCfg salaryFileCostCfg = salaryFileCostCfgMap.get(salaryFileId);
            CostCfg posCostCfg = salaryFileInfo.getPosCostCfg();
            CostCfg deptCostCfg = salaryFileInfo.getDeptCostCfg();
            CostCfg empCostCfg = salaryFileInfo.getEmpCostCfg();
            // 按顺序执行计算并保存
            SuperpositionChain superpositionChain = new SuperpositionChain(salaryFileInfo, salaryItemId, restPercentage, orm, costSetupRst, this.costSetupRstColl);
            // 薪资项目、薪资档案、人员、岗位、核算组织、成本计算方式(回调)
            superpositionChain
                .add(new SalaryfileItemCostCfgNode(salaryFileItemCostCfgObj))
                .add(new SalaryfileCostCfgNode(salaryFileCostCfg))
                .add(new EmpCostCfgNode(empCostCfg))
                .add(new PostCostCfgNode(posCostCfg))
                .add(new DepartmentCostCfgNode(deptCostCfg))
                .add(new SalaryItemCostCfgNode(costItemCfgInfo));
            // 执行叠加
            Map<String, Object> resultMap = superpositionChain.doSuperposition(this.setUpCommonInfo, this.costSegStoreIdRefObjMap, costSetupConstMap, newCostSetupKeyList);
            StringBuilder logString = superpositionChain.getLogString();
            this.messageList.add(String.valueOf(logString));
            // 是否全路径
            if ((Boolean) resultMap.get("isFull")) {
                // When the chain reports isFull, this method adds nothing further for the item.
                return;
            }
            List<Map<String, Object>> superpositionRstList = (List<Map<String, Object>>) resultMap.get("superpositionRstList");
            // Combined entries become a result scaled by restPercentage; when costSetupRst was
            // passed in, its entries are extended instead of creating a new object.
            if (!superpositionRstList.isEmpty()) {
                DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo, superpositionRstList, restPercentage, orm, costSetupRst);
                this.costSetupRstColl.add(costSetupRstObj);
            } else {
                // 全都为空，才使用默认的成本定义
                this.messageList.add("superpositionRstList value is null");
                // No layer produced entries, so the inherited department default is used as a
                // single entry with seq 1, scaled by restPercentage. Without a default either,
                // only a partial result passed in, if any, is kept; otherwise the item gets
                // nothing here.
                Map<String, Object> currentDefaultCostCfgMap = salaryFileInfo.getDeptDefaultCostCfgMap();
                if (!MapUtils.isEmpty(currentDefaultCostCfgMap)) {
                    this.messageList.add(String.format(Locale.ROOT, "deptDefaultCostCfgMap value is: %s", JSON.toJSONString(currentDefaultCostCfgMap)));
                    DynamicObject costSetupRstObj = setCostSetUpObjBaseInfo(salaryItemId, salaryFileInfo, costSetupRst);
                    if (costSetupRstObj != null) {
                        DynamicObjectCollection costSetUpRstEntryColl = costSetupRstObj.getDynamicObjectCollection("entryentity");
                        DynamicObject costSetupEntryObj = createSetUpEntryDynamicObj(currentDefaultCostCfgMap, restPercentage, 1, true, orm);
                        costSetUpRstEntryColl.add(costSetupEntryObj);
                        this.costSetupRstColl.add(costSetupRstObj);
                    }
                } else if (costSetupRst != null) {
                    this.costSetupRstColl.add(costSetupRst);
                }
            }
        }
    }

    /**
     * 已叠加的成本配置与指定成本配置叠加处理
     *
     * @param superpositionCostCfgRstList 已叠加的成本配置结果
     * @param costCfg the cost cfg
     * @return list 叠加后的成本配置集合
     */
    public List<Map<String, Object>> superpositionRst(List<Map<String, Object>> superpositionCostCfgRstList, CostCfg costCfg) {
        // 如果为空取成本配置，如果不为空取成本配置与成本配置已展现的部分再叠加
        if (superpositionCostCfgRstList.isEmpty() || costCfg == null) {
            // When the accumulated list is empty or costCfg is null, the list passed in is
            // extended in place, only if costCfg is present, and then returned. Otherwise a new
            // cross-product list from superpositionCostCfg is returned and the input list is left
            // as it was.
            if (costCfg != null) {
                superpositionCostCfgRstList.addAll(costCfgEntry2List(costCfg));
            }
        } else {
            List<Map<String, Object>> posCostCfgEntryList = costCfgEntry2List(costCfg);
            return superpositionCostCfg(superpositionCostCfgRstList, posCostCfgEntryList);
        }
        return superpositionCostCfgRstList;
    }

    /**
     * 固定成本的成本计算方式处理
     *
     * @param costItemCfgInfo the cost item cfg info
     * @param salaryFileInfo  the salary file info
     * @param salaryItemId    the salary item id
     * @param restPercentage     the percentage
     * @param orm             the orm
     * @param costSetupRst    the cost setup rst
     */
    private void dealFixedCost(Map<String, List<Map<String, Object>>> costItemCfgInfo, SalaryfileInfo salaryFileInfo, Long salaryItemId, BigDecimal restPercentage, ORM orm, DynamicObject costSetupRst) {
        // Fixed costs consult only the file-and-item configuration, keyed "itemId_fileId", and the
        // cost method's COST entries; employee, position and department layers play no part.
        Map<String, CostCfg> salaryFileItemCostCfgMap = this.costSalaryFileCfgInfoMap.get(SWCCostConstants.COST_TYPE_SALARYFILEITEM);
        String salaryFileId = salaryFileInfo.getSalaryfileId();
        String sourceIdKey = String.join("_", salaryItemId.toString(), salaryFileId);
        CostCfg salaryFileItemCostCfgObj = salaryFileItemCostCfgMap.get(sourceIdKey);
        // 如果薪资档案关联的成本配置为空，但是需要考虑成本计算方式的影响
        if (salaryFileItemCostCfgObj == null) {
            // Without a file-and-item configuration, the cost method's entries decide alone.
            saveSetUpUseSalaryItemCfg(costItemCfgInfo, salaryFileInfo, salaryItemId, orm, costSetupRst, restPercentage);
            return;
        }
        // 如果存在薪资档案关联的成本配置，仍需要考虑成本计算方式的影响
        List<Map<String, Object>> salaryItemCfgEntryList = costCfgEntry2List(salaryFileItemCostCfgObj);
        // 如果当前成本计算方式为null直接保存薪资项目的成本配置
        if (costItemCfgInfo == null) {
            // With no cost method, the file-and-item entries are used as they are, including the
            // filler entry that costCfgEntry2List adds when they total under 100.
            // mergerCostSetInfo later drops that filler because it names no segment.
            DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo, salaryItemCfgEntryList, restPercentage, orm, costSetupRst);
            this.costSetupRstColl.add(costSetupRstObj);
            return;
        }
        List<Map<String, Object>> costItemCfgEntryList = costItemCfgInfo.get("COST");
        if (costItemCfgEntryList == null || costItemCfgEntryList.isEmpty()) {
            DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo, salaryItemCfgEntryList, restPercentage, orm, costSetupRst);
            this.costSetupRstColl.add(costSetupRstObj);
        } else {
            // 考虑成本计算方式的影响,如果当前配置是满的，忽略计算方式的影响
            boolean isFull = validateSalaryFileCostCfgIsFull(salaryFileItemCostCfgObj);
            if (isFull) {
                DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo, salaryItemCfgEntryList, restPercentage, orm, costSetupRst);
                this.costSetupRstColl.add(costSetupRstObj);
            } else {
                // 叠加后再保存
                List<Map<String, Object>> costItemCfgSuperpositionRstList = superpositionCostCfg(salaryItemCfgEntryList, costItemCfgEntryList);
                DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo, costItemCfgSuperpositionRstList, restPercentage, orm, costSetupRst);
                this.costSetupRstColl.add(costSetupRstObj);
            }
        }
    }

    /**
     * 薪资项目中的成本配置，与叠加后薪资、人员、岗位、核算组织中的成本配置信息叠加
     *
     * @param priorityList the priority list
     *                     薪资档案、岗位、核算组织中的成本配置信息
     * @param costCfgEntryList
     *           成本计算方式的优先级配置
     * @return list
     */
    public List<Map<String, Object>> superpositionCostCfg(List<Map<String, Object>> priorityList, List<Map<String, Object>> costCfgEntryList) {
        // When either list is empty, the other is returned as the same instance, unchanged.
        if (priorityList.isEmpty()) {
            return costCfgEntryList;
        }
        if (costCfgEntryList.isEmpty()) {
            return priorityList;
        }
        // The flag is true only when the cost-method entries that have a structure value total
        // exactly 100; the very last product then takes the rounding remainder.
        boolean isRevealFlag = isNeedRevealFlag(costCfgEntryList);
        // 大层（成本计算方式）循环 循环中处理计算公式信息
        BigDecimal costProportionCalSum = BigDecimal.ZERO;
        List<Map<String, Object>> superpositionCfgRstList = new ArrayList<Map<String, Object>>(10);
        // Every cost-method entry is paired with every priority entry, so m and n inputs give m×n
        // outputs. Each share is methodProportion × priorityProportion / 100, and dividing by 100
        // always terminates, so divide without a scale cannot throw. Method entries 60 and 40 with
        // priority entries 50 and 50 give 30, 30, 20, and then 100 − 80 = 20 when the flag is set.
        for (int i = 0; i < costCfgEntryList.size(); i++) {
            Map<String, Object> costItemCfgEntry = costCfgEntryList.get(i);
            // 成本计算方式比例
            BigDecimal costItemProportion = (BigDecimal) costItemCfgEntry.get("costProportion");
            // 小层（薪资、人员/岗位/核算组织）循环
            BigDecimal priorityTotalProportion = BigDecimal.ZERO;
            for (int j = 0; j < priorityList.size(); j++) {
                // For each segment the priority entry's value wins, and the cost-method entry
                // fills only the segments the priority entry leaves empty.
                Map<String, Object> priorityCfEntry = priorityList.get(j);
                Map<String, Object> calculateRstMap = new HashMap<String, Object>(16);
                // 循环一组成本结构存入map中，并且将每一层的中文名称 添加"."后拼接到字符串中往后传递
                StringBuilder builder = setSegment(costItemCfgEntry, priorityCfEntry, calculateRstMap);
                // 成本方案按优先级叠加
                BigDecimal priorityProportion = (BigDecimal) priorityCfEntry.get("costProportion");
                BigDecimal cfgProportion;
                // 循环的最后一层的最后一行，如果需要修正 则精度相减
                if (isRevealFlag && i == costCfgEntryList.size() - 1 && j == priorityList.size() - 1) {
                    // Taking the remainder from the running total makes the outputs sum to exactly
                    // 100 even if earlier products carried long decimals.
                    cfgProportion = CostCfgConstants.HUNDRED.subtract(costProportionCalSum);
                    LOGGER.info("pay attention to generatecostup use subtract only once,costProportionCalSum:{}", costProportionCalSum);
                } else {
                    // 转换后为百分比值，除以100
                    cfgProportion = costItemProportion.multiply(priorityProportion).divide(CostCfgConstants.HUNDRED);
                    LOGGER.info("pay attention to generatecostup use divide");
                }
                priorityTotalProportion = priorityTotalProportion.add(cfgProportion);
                costProportionCalSum = costProportionCalSum.add(cfgProportion);
                calculateRstMap.put("costProportion", cfgProportion);
                // 去掉最后的.
                calculateRstMap.put("costStruCfgValue", builder.length() > 0 ? builder.substring(0, builder.lastIndexOf(".")) : "");
                superpositionCfgRstList.add(calculateRstMap);
            }
        }
        return superpositionCfgRstList;
    }

    /**
     * True when the sum from getCostProPortionSum equals 100 by compareTo, so both 100 and 100.00
     * count.
     */
    private boolean isNeedRevealFlag(List<Map<String, Object>> costCfgEntryList) {
        BigDecimal costProportionSum = getCostProPortionSum(costCfgEntryList);
        boolean isRevealFlag = false;
        if (CostCfgConstants.HUNDRED.compareTo(costProportionSum) == 0) {
            isRevealFlag = true;
        }
        return isRevealFlag;
    }

    /**
     * Sums costProportion over entries whose proportion and structure value are both non-empty
     * once turned into text. The filler entry from costCfgEntry2List, with its empty structure
     * value, is left out: 60, 30 and a filler of 10 sum to 90, so the rounding fix is not applied.
     */
    private BigDecimal getCostProPortionSum(List<Map<String, Object>> costCfgEntryList) {
        BigDecimal costProportionSum = BigDecimal.ZERO;
        for (Map<String, Object> costCfgEntryMap : costCfgEntryList) {
            Object costProportionObj = costCfgEntryMap.get("costProportion");
            String costProportionStr = String.valueOf(costProportionObj);
            if (SWCStringUtils.isNotEmpty(costProportionStr)) {
                BigDecimal costProportion = new BigDecimal(costProportionStr);
                // 去除成本结构为null的
                Object costStruCfgValueObj = costCfgEntryMap.get("costStruCfgValue");
                String costStruCfgValueStr = String.valueOf(costStruCfgValueObj);
                if (SWCStringUtils.isNotEmpty(costStruCfgValueStr)) {
                    costProportionSum = costProportionSum.add(costProportion);
                }
            }
        }
        return costProportionSum;
    }

    /**
     * 叠加后关键属性的处理
     *
     * @param costItemCfgEntry the cost item cfg entry 成本项目
     * @param prorityCfgEntry the prority cfg entry 优先级
     * @param calculateRstMap the calculate rst map
     */
    private StringBuilder setSegment(Map<String, Object> costItemCfgEntry, Map<String, Object> prorityCfgEntry, Map<String, Object> calculateRstMap) {
        // Walks the segments in storageArr order, with keys "segment" plus each number, so
        // storageArr {1, 3} reads segment1 then segment3. Chosen values go into calculateRstMap
        // and their names into the builder, each followed by "."; a segment empty on both sides
        // adds " .". The caller later drops the final dot, so names A, missing, C give "A. .C".
        StringBuilder builder = new StringBuilder();
        int[] storageArr = this.setUpCommonInfo.getStorageArr();
        int costStruDimensionLen = storageArr.length;
        for (int i = 0; i < costStruDimensionLen; i++) {
            String segmentKey = "segment" + storageArr[i];
            String proritySegmentVal = (String) prorityCfgEntry.get(segmentKey);
            if (!SWCStringUtils.isEmpty(proritySegmentVal)) {
                calculateRstMap.put(segmentKey, proritySegmentVal);
                builder.append(CostUtils.getNameVal(proritySegmentVal)).append('.');
            } else {
                String costCfgSegmentVal = (String) costItemCfgEntry.get(segmentKey);
                if (!SWCStringUtils.isEmpty(costCfgSegmentVal)) {
                    calculateRstMap.put(segmentKey, costCfgSegmentVal);
                    builder.append(CostUtils.getNameVal(costCfgSegmentVal)).append('.');
                } else {
                    builder.append(' ').append('.');
                }
            }
        }
        return builder;
    }

    /**
     * 根据成本计算方式保存数据,没有薪资档案关联的成本配置
     *
     * @param costItemCfgInfo the cost item cfg info
     * @param salaryFileInfo  the salary file info
     * @param salaryItemId    the salary item id
     * @param orm             the orm
     * @param costSetupRst    the cost setup rst
     * @param restPercentage  剩余比例
     */
    private void saveSetUpUseSalaryItemCfg(Map<String, List<Map<String, Object>>> costItemCfgInfo, SalaryfileInfo salaryFileInfo, Long salaryItemId, ORM orm, DynamicObject costSetupRst, BigDecimal restPercentage) {
        // With no cost method, or one without COST entries, no new entries are recorded here; only
        // a partly built result passed in is kept.
        // supplementSalaryItemInfo may later add an empty placeholder for this pair.
        if (costItemCfgInfo == null) {
            return;
        }
        // The COST entries are used as they are: each keeps its own proportion and is scaled by
        // restPercentage when its entry is built, so 50 with 30 remaining becomes 15.
        List<Map<String, Object>> costItemCfgEntryList = costItemCfgInfo.get("COST");
        if (costItemCfgEntryList == null) {
            if (costSetupRst != null) {
                this.costSetupRstColl.add(costSetupRst);
            }
            return;
        }
        DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo, costItemCfgEntryList, restPercentage, orm, costSetupRst);
        this.costSetupRstColl.add(costSetupRstObj);
    }

    /**
     * 将成本配置实体类取值放入Map中
     *
     * @param costCfg the cost cfg
     * @return list
     */
    private List<Map<String, Object>> costCfgEntry2List(CostCfg costCfg) {
        // Turns a configuration into entry maps holding costProportion, costStruCfgValue and the
        // segment values. Entries whose cost structure object is missing are left out but still
        // counted in the total. A total under 100 adds a filler entry with no structure value for
        // the rest, so entries of 30 and 50 add a filler of 20. A null configuration gives an
        // empty list.
        List<Map<String, Object>> costCfgEntryInfoList = new ArrayList<Map<String, Object>>(10);
        if (costCfg == null) {
            return costCfgEntryInfoList;
        }
        List<CostCfgEntry> costCfgEntryList = costCfg.getCostCfgEntryList();
        BigDecimal totalPercent = BigDecimal.ZERO;
        for (CostCfgEntry costCfgEntry : costCfgEntryList) {
            BigDecimal costProportion = costCfgEntry.getCostProportion();
            Long costSegStoreId = costCfgEntry.getCostSegstore();
            String costStruCfgValue = costCfgEntry.getCostStruCfgValue();
            Map<String, Object> costCfgValMap = new HashMap<String, Object>(16);
            costCfgValMap.put("costProportion", costProportion);
            costCfgValMap.put("costStruCfgValue", costStruCfgValue);
            DynamicObject costSegStoreObj = this.costSegStoreIdRefObjMap.get(costSegStoreId);
            totalPercent = totalPercent.add(costProportion);
            if (costSegStoreObj == null) {
                continue;
            }
            CostUtils.setSegmentVal(costSegStoreObj, costCfgValMap);
            costCfgEntryInfoList.add(costCfgValMap);
        }
        if (totalPercent.compareTo(CostCfgConstants.HUNDRED) < 0) {
            Map<String, Object> costCfgValMap = new HashMap<String, Object>(1);
            costCfgValMap.put("costProportion", CostCfgConstants.HUNDRED.subtract(totalPercent));
            costCfgValMap.put("costStruCfgValue", "");
            costCfgEntryInfoList.add(costCfgValMap);
        }
        return costCfgEntryInfoList;
    }

    /**
     * 验证薪资档案关联的成本配置是否是全维度的
     *
     * @param costCfgObj the cost cfg obj
     * @return the boolean
     */
    private boolean validateSalaryFileCostCfgIsFull(CostCfg costCfgObj) {
        // True when each entry's cost structure object has a non-empty value for every segment in
        // storageArr. An empty entry list is true, and the first gap found returns false.
        List<CostCfgEntry> costCfgEntryList = costCfgObj.getCostCfgEntryList();
        int[] storageArr = this.setUpCommonInfo.getStorageArr();
        for (CostCfgEntry costcfgEntry : costCfgEntryList) {
            Long segStoreId = costcfgEntry.getCostSegstore();
            DynamicObject costSegStoreObj = this.costSegStoreIdRefObjMap.get(segStoreId);
            for (int i = 0; i < storageArr.length; i++) {
                String segStoreKey = "segment" + storageArr[i];
                if (SWCObjectUtils.isEmpty(costSegStoreObj.get(segStoreKey))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 验证成本设置结果是否是全维度的
     *
     * @param costItemCfgSuperpositionRstList the list
     * @return the boolean
     */
    public boolean validateSetUpRstIsFull(List<Map<String, Object>> costItemCfgSuperpositionRstList) {
        // Marks each entry that fills every segment with isFull TRUE, modifying the maps passed
        // in. Returns true only when those full entries total exactly 100: full entries of 60 and
        // 40 give true, while a full 60 with a partial 40 gives false.
        BigDecimal totalPercent = BigDecimal.ZERO;
        int[] storageArr = this.setUpCommonInfo.getStorageArr();
        for (Map<String, Object> costCfgEntry : costItemCfgSuperpositionRstList) {
            boolean isFull = true;
            for (int i = 0; i < storageArr.length; i++) {
                String segStoreKey = "segment" + storageArr[i];
                if (SWCObjectUtils.isEmpty(costCfgEntry.get(segStoreKey))) {
                    isFull = false;
                    break;
                }
            }
            if (isFull) {
                BigDecimal costProportion = (BigDecimal) costCfgEntry.get("costProportion");
                totalPercent = totalPercent.add(costProportion);
                costCfgEntry.put("isFull", Boolean.TRUE);
            }
        }
        if (CostCfgConstants.HUNDRED.compareTo(totalPercent) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 验证叠加后的结果是否为null
     *
     * @param superpositionRst the superposition rst
     * @return the boolean
     */
    private boolean validateSuperpositionRstIsEmpty(Map<String, Object> superpositionRst) {
        // True when no segment key from storageArr has a non-null value. mergerCostSetInfo uses it
        // to drop entries, such as the filler from costCfgEntry2List, that name no segment.
        int[] storageArr = this.setUpCommonInfo.getStorageArr();
        for (int i = 0; i < storageArr.length; i++) {
            String segStoreKey = "segment" + storageArr[i];
            if (superpositionRst.get(segStoreKey) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 创建成本设置表对应的动态实体
     *
     * @param salaryItemId      the salary item id
     * @param salaryFileInfo     the salary file info
     * @param costSetList 成本设置
     * @param restPercentage    the rest percentage
     * @param orm               the orm
     * @param costSetupRstObj   the cost setup rst obj
     * @return dynamic object
     */
    public DynamicObject createCostSetUpDynamicObj(Long salaryItemId, SalaryfileInfo salaryFileInfo, List<Map<String, Object>> costSetList, BigDecimal restPercentage, ORM orm, DynamicObject costSetupRstObj) {
        // 设置成本设置基本信息
        costSetupRstObj = setCostSetUpObjBaseInfo(salaryItemId, salaryFileInfo, costSetupRstObj);
        // The given result is reused, or a new one is created with defaults. A result without an
        // entry collection is returned without entries.
        DynamicObjectCollection costSetUpRstEntryColl = costSetupRstObj.getDynamicObjectCollection("entryentity");
        if (costSetUpRstEntryColl == null) {
            return costSetupRstObj;
        }
        // New entries continue the existing sequence: a result that already has 2 entries starts
        // at seq 3.
        int seq = costSetUpRstEntryColl.size() + 1;
        List<String> isRequiredFieldList = this.setUpCommonInfo.getIsRequiredFieldList();
        // Entries are merged by structure value first, so their order, and therefore their seq,
        // follows HashMap iteration rather than the order of the input list.
        Map<String, Map<String, Object>> mergedCostSetInfoMap = mergerCostSetInfo(costSetList);
        for (Map<String, Object> costSetInfo : mergedCostSetInfoMap.values()) {
            for (String isRequiredField : isRequiredFieldList) {
                // While the result is still enabled, the first merged entry missing any required
                // field sets enable to "0", a data error; the entry is still added.
                if (costSetupRstObj.getBoolean("enable") && costSetInfo.get(isRequiredField) == null) {
                    // 如果关键字段存在空值，则需要置为数据错误
                    costSetupRstObj.set("enable", "0");
                    break;
                }
            }
            DynamicObject costSetupEntryObj = createSetUpEntryDynamicObj(costSetInfo, restPercentage, seq++, orm);
            costSetUpRstEntryColl.add(costSetupEntryObj);
        }
        return costSetupRstObj;
    }

    /**
     * Drops entries that name no segment or have no structure value, then merges the rest by
     * structure value and sums their proportions: "X.Y" at 30 and "X.Y" at 20 become one entry at
     * 50. The first entry for each value is copied, so the summing never changes the input maps.
     */
    private Map<String, Map<String, Object>> mergerCostSetInfo(List<Map<String, Object>> costSetList) {
        int costSetListSize = costSetList.size();
        Map<String, Map<String, Object>> mergedCostSetInfoMap = Maps.newHashMapWithExpectedSize(costSetListSize);
        for (Map<String, Object> costSetInfo : costSetList) {
            if (validateSuperpositionRstIsEmpty(costSetInfo)) {
                continue;
            }
            String costStruCfgValue = (String) costSetInfo.get("costStruCfgValue");
            if (SWCStringUtils.isEmpty(costStruCfgValue)) {
                continue;
            }
            Map<String, Object> mergedCostSetInfo = mergedCostSetInfoMap.get(costStruCfgValue);
            if (mergedCostSetInfo == null) {
                mergedCostSetInfo = Maps.newHashMapWithExpectedSize(costSetListSize);
                mergedCostSetInfo.putAll(costSetInfo);
                mergedCostSetInfoMap.put(costStruCfgValue, mergedCostSetInfo);
                continue;
            }
            // 合并相同成本结构的构成比例
            BigDecimal costProportion = (BigDecimal) mergedCostSetInfo.get("costProportion");
            mergedCostSetInfo.put("costProportion", costProportion.add((BigDecimal) costSetInfo.get("costProportion")));
        }
        return mergedCostSetInfoMap;
    }

    /**
     * 设置成本设置基本信息
     *
     * @param salaryItemId    the salary item id
     * @param salaryFileInfo  the salary file info
     * @param costSetupRstObj the cost setup rst obj
     * @return the dynamic object
     */
    private DynamicObject setCostSetUpObjBaseInfo(Long salaryItemId, SalaryfileInfo salaryFileInfo, DynamicObject costSetupRstObj) {
        // The file id text must parse as a long, which holds for ids taken from
        // salaryFile.getString("id").
        Long salaryFileId = Long.parseLong(salaryFileInfo.getSalaryfileId());
        // A result passed in is returned untouched, and only a new one gets defaults. A new result
        // starts enabled ("1") and drops to "0" when the item maps to no cost item or to id 0.
        if (costSetupRstObj == null) {
            costSetupRstObj = createObjAndSetDefaultVal("pcs_costsetuprst");
            // 设置成本设置基本信息
            costSetupRstObj.set("enable", "1");
            Long calTaskId = this.setUpCommonInfo.getCalTaskId();
            Long costAdapterId = this.setUpCommonInfo.getCostAdapterId();
            Map<Long, Long> salaryItemRefCostItemMap = this.setUpCommonInfo.getSalaryItemRefCostItemMap();
            costSetupRstObj.set("caltask", calTaskId);
            costSetupRstObj.set("salaryfile", salaryFileId);
            costSetupRstObj.set("costadapter", costAdapterId);
            costSetupRstObj.set("salaryitem", salaryItemId);
            costSetupRstObj.set("belongperiod", this.setUpCommonInfo.getPayRollDate());
            costSetupRstObj.set("hrorg", this.setUpCommonInfo.getCreateOrgId());
            Long costItemId = salaryItemRefCostItemMap.get(salaryItemId);
            if (costItemId == null || costItemId == 0) {
                costSetupRstObj.set("enable", "0");
            }
            costSetupRstObj.set("costitem", costItemId);
        }
        return costSetupRstObj;
    }

    /**
     * 创建成本设置分录动态实体
     *
     * @param costSetInfo        the cost set info
     * @param restPercentage     剩余比例
     * @param index              the index
     * @param orm                the orm
     * @return the dynamic object
     */
    private DynamicObject createSetUpEntryDynamicObj(Map<String, Object> costSetInfo, BigDecimal restPercentage,
                                                     int index,
                                                     ORM orm) {
        return createSetUpEntryDynamicObj(costSetInfo, restPercentage, index, false, orm);
    }

    /**
     * 创建成本设置分录动态实体
     *
     * @param costSetInfo        the cost set info
     * @param index              the index
     * @param isDefault          the is default
     * @param restPercentage     剩余比例
     * @param orm                the orm
     * @return the dynamic object
     */
    private DynamicObject createSetUpEntryDynamicObj(Map<String, Object> costSetInfo, BigDecimal restPercentage, int index, boolean isDefault, ORM orm) {
        // The entry type is resolved from the metadata cache on each call, and every new entry
        // comes from that type.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("pcs_costsetuprst");
        EntityType type = (EntityType) mainType.getAllEntities().get("entryentity");
        DynamicObject costSetupEntryObj = (DynamicObject) type.createInstance();
        BigDecimal costProportion = (BigDecimal) costSetInfo.get("costProportion");
        String costStruCfgValue = (String) costSetInfo.get("costStruCfgValue");
        // percentage = costProportion × restPercentage / 100, rounded half up to 6 places. For
        // example, 50 with 30 remaining gives 15.000000, and 33.333333 with 100 remaining gives
        // 33.333333.
        BigDecimal multiplyResult = costProportion.multiply(restPercentage.divide(CostCfgConstants.HUNDRED));
        BigDecimal percentage = multiplyResult.setScale(6, BigDecimal.ROUND_HALF_UP);
        costSetupEntryObj.set("percentage", percentage);
        costSetupEntryObj.set("aotucostsetupconstval", costStruCfgValue);
        costSetupEntryObj.set("defcostsetupconstval", costStruCfgValue);
        costSetupEntryObj.set("seq", index);
        costSetupEntryObj.set("isrevealdetail", isDefault ? "1" : "0");
        // The MD5 of the structure value identifies this constant inside the cache entry and in
        // newCostSetupKeyList.
        String costStruCfgValueMd5 = SWCStringUtils.getMD5str(costStruCfgValue);

        // A constant already in the database, found through queryCostSetupConstMap by structure
        // value, supplies both the auto and default constant ids straight away.
        Long costSetupConstId = this.costSetupConstMap.get(costStruCfgValue);
        if (costSetupConstId != null) {
            costSetupEntryObj.set("aotucostsetupconst", costSetupConstId);
            costSetupEntryObj.set("defcostsetupconst", costSetupConstId);
        } else {
            Map<String, Map<String, Object>> costSetupConstMapFromCache = getCostSetupConstMapFromCache();

            Map<String, Object> costSetupConstInfoCache = costSetupConstMapFromCache.get(costStruCfgValue);
            // 如果缓存中没有该成本设置常量
            if (costSetupConstInfoCache == null) {
                // A new value is added to the cache without an id and its MD5 is recorded for
                // cleanup after a failed save. The entry's constant ids stay 0 until
                // setCostSetupConstId fills them at save time.
                long startTime = System.currentTimeMillis();
                Map<String, Object> costSetupConstInfo = Maps.newHashMapWithExpectedSize(16);
                Long costStruId = this.setUpCommonInfo.getCostStruId();
                costSetupConstInfo.put("coststru", costStruId);
                costSetupConstInfo.put("segmentval", costStruCfgValue);
                costSetupConstInfo.put("segmentvalmd5", costStruCfgValueMd5);
                for (Map.Entry<String, Object> costSetInfoEntry : costSetInfo.entrySet()) {
                    String propName = costSetInfoEntry.getKey();
                    if (propName.startsWith("segment")) {
                        String segStoreValue = (String) costSetInfoEntry.getValue();
                        // A segment value containing "||" is cut just before it, so "abc||def" is
                        // stored as "abc".
                        if (segStoreValue != null && segStoreValue.contains("||")) {
                            segStoreValue = segStoreValue.substring(0, segStoreValue.indexOf("||"));
                        }
                        costSetupConstInfo.put(propName, segStoreValue);
                    }
                }
                // endTime is taken before the cache write, so the logged time covers only building
                // the map and not waiting for the lock.
                long endTime = System.currentTimeMillis();
                // 1,缓存中无相关信息，则新增到缓存
                addCostConstMap2Cache(costStruCfgValue, costSetupConstInfo);
                // 2,将常量MD5添加到新增常量集合中(用于保存失败时清理缓存)
                newCostSetupKeyList.add(costStruCfgValueMd5);
                LOGGER.info("no const info in cache,put new const in cache success,total time:{} ms", (endTime - startTime));
            } else {
                // If another batch's save already gave the cached constant an id, that id is used.
                // If it has none yet, the ids stay 0 for setCostSetupConstId.
                Long constId = (Long) costSetupConstInfoCache.get("id");
                if (constId != null) {
                    costSetupEntryObj.set("aotucostsetupconst", constId);
                    costSetupEntryObj.set("defcostsetupconst", constId);
                    this.costSetupConstMap.put(costStruCfgValueMd5, constId);
                }
            }
        }
        return costSetupEntryObj;
    }

    /**
     * Create obj and set default val dynamic object.
     *
     * @param entityName the entity name
     * @return the dynamic object
     */
    private DynamicObject createObjAndSetDefaultVal(String entityName) {
        // Each new object gets the current time for creation and modification and the current user
        // from RequestContext as creator and modifier, so the running thread must carry a request
        // context.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityName);
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
        long userId = RequestContext.get().getCurrUserId();
        // 设置创建人与修改人
        dynamicObject.set("creator", userId);
        dynamicObject.set("modifier", userId);
        return dynamicObject;
    }

    /**
     * 设置薪资档案相关信息
     *
     * @param salaryFileArr the salary file arr
     */
    private void setSalaryFileRelatedInfo(DynamicObject[] salaryFileArr) {
        // The three maps are rebuilt per batch and keyed by file id text; a file missing from a
        // map has no employee, position or department.
        int len = salaryFileArr.length;
        this.salaryFileDeptMap = new HashMap<>(len);
        this.salaryFilePosMap = new HashMap<>(len);
        this.salaryFileEmpMap = new HashMap<>(len);

        Long calTaskId = this.setUpCommonInfo.getCalTaskId();
        // Department and position come from the task's calculation-person record for each file
        // rather than from the salary file. A file without such a record gets neither.
        Map<Long, DynamicObject> salaryFileCalPersonMap = getSalaryFileIdAndCalPersonDyMap(calTaskId);

        List<Long> sourceTypeList = Arrays.asList(SWCCostConstants.COST_TYPE_DEPT,
            SWCCostConstants.COST_TYPE_POST, SWCCostConstants.COST_TYPE_EMP);
        Long costAdapterId = this.setUpCommonInfo.getCostAdapterId();
        // 查询不启用的
        Map<Long, Set<String>> disableMap = GenerateCostSetUpHelper.getDisableCostCfg(costAdapterId, sourceTypeList);
        // Disabled configurations for the adapter, per cost type, are held as sets of source id
        // text; isEnabled checks ids against these sets.
        Set<String> deptDisableSet = disableMap.get(SWCCostConstants.COST_TYPE_DEPT);
        Set<String> postDisableSet = disableMap.get(SWCCostConstants.COST_TYPE_POST);
        Set<String> empDisableSet = disableMap.get(SWCCostConstants.COST_TYPE_EMP);

        for (DynamicObject salaryFileObj : salaryFileArr) {
            long salaryFileId = salaryFileObj.getLong("id");
            String salaryFileIdStr = String.valueOf(salaryFileId);
            long empId = salaryFileObj.getLong("employee.id");
            // getLong gives 0 when no value is present, so 0 means no employee, position or
            // department. Employees and positions are recorded only when isEnabled is true, that
            // is, when the id is not in the disabled set. Departments are recorded regardless.
            if (empId != 0L) {
                if (isEnabled(empDisableSet, empId)) {
                    salaryFileEmpMap.put(salaryFileIdStr, empId);
                }
            }
            DynamicObject calPersonDy  = salaryFileCalPersonMap.get(salaryFileId);
            if(calPersonDy != null) {
                long deptId = calPersonDy.getLong("empposorgrelhrv.adminorg.id");
                long posId = calPersonDy.getLong("empposorgrelhrv.position.id");
                LOGGER.info("setSalaryFileRelatedInfo deptId :{}", deptId);
                LOGGER.info("setSalaryFileRelatedInfo posId :{}", posId);
                if (deptId != 0L){
                    salaryFileDeptMap.put(salaryFileIdStr, deptId);
                }
                if (posId != 0L) {
                    if (isEnabled(postDisableSet, posId)) {
                        salaryFilePosMap.put(salaryFileIdStr, posId);
                    }
                }
            }
        }
    }

    /**
     * Loads this task's calculation persons for the batch's files, keyed by file id. If a file has
     * more than one record, the last one read wins.
     */
    private Map<Long, DynamicObject> getSalaryFileIdAndCalPersonDyMap(Long calTaskId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter salaryFileFilter = new QFilter("salaryfile.id", "in", salaryFileIdList);
        salaryFileFilter.and(new QFilter("caltask.id", "=", calTaskId));
        String selectProperties = "id,salaryfile,empposorgrelhrv.position,empposorgrelhrv.adminorg";
        DynamicObject[] calPersonArr = serviceHelper.query(selectProperties, new QFilter[] {salaryFileFilter});
        Map<Long, DynamicObject> salaryFileCalPersonMap = new HashMap<>(16);
        for (DynamicObject calPersonDy : calPersonArr) {
            long salaryFileId =  calPersonDy.getLong("salaryfile.id");
            salaryFileCalPersonMap.put(salaryFileId, calPersonDy);
        }
        return salaryFileCalPersonMap;
    }

    /**
     * 是否启用
     *
     * @param disableSet the deptdisable set
     * @param id         the dept id
     * @return the boolean
     */
    private boolean isEnabled(Set<String> disableSet, long id) {
        // Enabled when the disabled set is null or empty, or does not contain the id as text.
        return CollectionUtils.isEmpty(disableSet) || !CollectionUtils.isEmpty(disableSet) && !disableSet.contains(String.valueOf(id));
    }

    /**
     * 设置分录ID关联成本结构关系
     */
    private void setCostCfgEntryIdRefCostSegStoreIdMap() {
        // Both file-level and common configurations add entry-id to structure-id pairs, so
        // setCostSegStoreIdRefObjMap then loads every cost structure object that either kind
        // references.
        putCostCfgEntryIdRefCostSegStoreIdMap(this.costSalaryFileCfgInfoMap);
        putCostCfgEntryIdRefCostSegStoreIdMap(this.setUpCommonInfo.getCostBasicCfgInfoMap());
    }

    /**
     * Cost types with no configurations are skipped; every other type's configurations are walked
     * entry by entry.
     */
    private void putCostCfgEntryIdRefCostSegStoreIdMap(Map<Long, Map<String, CostCfg>> costCfgInfoMap) {
        for (Map.Entry<Long, Map<String, CostCfg>> entry : costCfgInfoMap.entrySet()) {
            Map<String, CostCfg> value = entry.getValue();
            if (value.isEmpty()) {
                continue;
            }
            initCostSegStoreIdMap(value);
        }
    }

    /**
     * Init cost seg store id map.
     *
     * @param value the value
     */
    private void initCostSegStoreIdMap(Map<String, CostCfg> value) {
        // Entry ids act as keys, so a repeated entry id keeps the structure id seen last.
        for (Map.Entry<String, CostCfg> costEntry : value.entrySet()) {
            CostCfg costCfg = costEntry.getValue();
            List<CostCfgEntry> costCfgEntryEntity = costCfg.getCostCfgEntryList();
            for (CostCfgEntry costCfgDetail : costCfgEntryEntity) {
                this.costCfgEntryIdRefCostSegStoreIdMap.put(costCfgDetail.getEntryId(), costCfgDetail.getCostSegstore());
            }
        }
    }
    /**
     * 根据规则策略删除不必要的成本设置信息
     *
     * @param generateStrategy       the generate strategy
     * @param queryDefinedCostSetUpMap the query defined cost set up map
     * @param serviceHelper          the service helper
     */
    private void deleteSetUpByGenerateStrategy(String generateStrategy, Map<String, Long> queryDefinedCostSetUpMap, SWCDataServiceHelper serviceHelper) {
        // Strategy "1" deletes every result of this task for the batch's files, while "2" deletes
        // them except the user-defined result ids; any other value deletes nothing. It runs inside
        // the save transaction, before new results are queued.
        Long calTaskId = this.setUpCommonInfo.getCalTaskId();
        if ("1".equals(generateStrategy)) {
            serviceHelper.deleteByFilter(new QFilter[] {new QFilter("caltask.id", "=", calTaskId), new QFilter("salaryfile.id", "in", salaryFileIdList)});
        } else if ("2".equals(generateStrategy)) {
            serviceHelper.deleteByFilter(new QFilter[] {new QFilter("id", "not in", queryDefinedCostSetUpMap.values()), new QFilter("caltask.id", "=", calTaskId), new QFilter("salaryfile.id", "in", salaryFileIdList)});
        }
    }

    /**
     * 设置薪资档案关联成本配置信息
     */
    private void setCostCfgInfoMap() {
        // File-level configurations valid for the adapter at the task end date, limited to the
        // batch's files and keyed by cost type.
        Long costAdapterId = this.setUpCommonInfo.getCostAdapterId();
        Date calTaskEndDate = this.setUpCommonInfo.getCalTaskEndDate();
        this.costSalaryFileCfgInfoMap = GenerateCostSetUpHelper.querySalaryfileCostCfgMap(costAdapterId, calTaskEndDate, salaryFileIdList);
    }

    /**
     * 设置成本结构实体信息
     */
    private void setCostSegStoreIdRefObjMap() {
        // Must run after setCostCfgEntryIdRefCostSegStoreIdMap, and it replaces any map given to
        // the constructor.
        this.costSegStoreIdRefObjMap = GenerateCostSetUpHelper.queryCostSegstoreIdRefObjeMap(this.costCfgEntryIdRefCostSegStoreIdMap.values());
    }

    /**
     * 设置核算组织默认成本配置
     */
    private void setDefaultCostCfgMap() {
        this.deptDefaultCostCfgMap = getDefaultCostCfgMap();
    }

    /**
     * 设置成本设置常量
     */
    private void setCostSetupConstMap() {
        // Database constants of the task's cost structure, keyed by structure value; replaces any
        // map given to the constructor.
        costSetupConstMap = GenerateCostSetUpHelper.queryCostSetupConstMap(this.setUpCommonInfo.getCostStruId());
    }

    /**
     * Returns the cached map of new constants for this cost structure, or a fresh empty map that
     * is not stored. Callers that change it must put it back.
     */
    private Map<String, Map<String, Object>> getCostSetupConstMapFromCache() {
        Long costStruId = setUpCommonInfo.getCostStruId();
        ISWCAppCache appCache = SWCAppCache.get("generateCostSetUp_newConst_appCache");
        Map<String, Map<String, Object>> costSetupConstCacheMap = appCache.get(costStruId.toString(), Map.class);
        if (costSetupConstCacheMap == null) {
            costSetupConstCacheMap = Maps.newHashMapWithExpectedSize(16);
        }
        return costSetupConstCacheMap;
    }

    private void addCostConstMap2Cache(String costStruCfgValue, Map<String, Object> costSetupConstInfo) {
        Long costStruId = setUpCommonInfo.getCostStruId();
        ISWCAppCache appCache = SWCAppCache.get("generateCostSetUp_newConst_appCache");
        String costStruStr = costStruId.toString();
        // Read, modify, then write back the whole map for this cost structure. Another batch may have
        // added the same constant, and given it an id, since the caller looked, so it is not replaced.
        try (DLock lock = lockCostSetupConstCache()) {
            Map<String, Map<String, Object>> costSetupConstMapFromCache = getCostSetupConstMapFromCache();
            costSetupConstMapFromCache.putIfAbsent(costStruCfgValue, costSetupConstInfo);
            appCache.put(costStruStr, costSetupConstMapFromCache);
        }
    }

    /**
     * Removes from the shared cache every constant whose MD5 this instance recorded, then writes
     * the map back. With no recorded keys it does nothing and takes no lock.
     */
    private void clearCurrentCostSetupConstData() {
        if (newCostSetupKeyList == null) {
            return;
        }
        if (newCostSetupKeyList.isEmpty()) {
            return;
        }
        try (DLock lock = lockCostSetupConstCache()) {
            Map<String, Map<String, Object>> costSetupConstMapFromCache = getCostSetupConstMapFromCache();
            costSetupConstMapFromCache.values().removeIf(info -> newCostSetupKeyList.contains(info.get("segmentvalmd5")));
            ISWCAppCache appCache = SWCAppCache.get("generateCostSetUp_newConst_appCache");
            Long costStruId = setUpCommonInfo.getCostStruId();
            appCache.put(costStruId.toString(), costSetupConstMapFromCache);
        } catch (KDBizException e) {
            // Called while a failed save is rolled back: a lock that is not taken must not stop the rollback.
            LOGGER.error("clearCurrentCostSetupConstData error : ", e);
        }
    }

    /**
     * 锁定当前成本结构的新增常量缓存：各批次并发读取、修改并整体写回同一份缓存，不加锁会丢失其他批次的常量
     */
    private DLock lockCostSetupConstCache() {
        // Uses one lock per cost structure, so batches of different structures never wait on each
        // other. tryLock waits up to 1000 × 60 × 2 = 120,000 ms, two minutes; on timeout a
        // KDBizException is thrown and no lock is returned. Callers release the lock by closing it
        // in try-with-resources.
        Long costStruId = setUpCommonInfo.getCostStruId();
        DLock lock = DLock.create("_generateCostSetUpNewConst_" + costStruId);
        if (!lock.tryLock(1000 * 60 * 2)) {
            throw new KDBizException("lockCostSetupConstCache tryLock fail,costStruId=" + costStruId);
        }
        return lock;
    }

    /**
     * 获取成本设置的扩展插件
     */
    private void setCostTypeDeptInfo() {
        // Collects the ids of all department configurations into costCfgTypeDeptArgs, then lets
        // the extension plugin fill the args once through setCostTypeDeptInfo. getDeptCostCfg
        // later reuses this args object and proxy for every ancestor check.
        Map<String, CostCfg> adminOrgStructNumberMap = this.setUpCommonInfo.getAdminOrgStructNumberMap();
        List<Long> costCfgIdList = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(adminOrgStructNumberMap)) {
            costCfgIdList = adminOrgStructNumberMap.entrySet().stream().map(map -> map.getValue().getId()).collect(Collectors.toList());
        }
        ICostSetUpService extService = new CostSetUpExtService();
        this.costCfgTypeDeptArgs = new CostCfgTypeDeptArgs();
        this.costCfgTypeDeptArgs.setCostCfgIdList(costCfgIdList);
        this.hrPluginProxy = HRPlugInProxyFactory.create(extService, ICostSetUpService.class,
            "kd.sdk.swc.hscs.service.api.ICostSetUpService#handleCostCfgDept", null);
        this.hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.setCostTypeDeptInfo(costCfgTypeDeptArgs);
            return null;
        });
    }
}
