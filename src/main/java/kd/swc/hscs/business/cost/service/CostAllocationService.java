/*
 * Starts cost setup generation for one cost allocation record. It builds the shared setup info and
 * collects the distinct salary files of the pay task's calculation persons. It seeds the progress
 * cache entry that the worker batches count down, and then calls the service's calCostSetup with
 * those files.
 */
package kd.swc.hscs.business.cost.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper;
import kd.swc.hscs.business.cost.runnable.GenerateCostSetUpRunnable;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;

/**
 * 成本归集：为一条成本归集记录生成计薪任务的成本设置
 */
public class CostAllocationService {
    /**
     * 按计薪任务核算人员的薪资档案生成成本设置，各批次在成本设置线程池中执行
     *
     * @param costAllocationId       成本归集Id
     * @param costAllocationRecordId 成本归集记录Id
     * @param costAdapterId          成本适配方案
     * @param calTaskId              计薪任务Id
     * @param generateStrategy       生成策略：1 全部重新生成，2 自动生成未定义数据
     */
    public static void generateCostSetUp(Long costAllocationId, Long costAllocationRecordId, Long costAdapterId,
                                         Long calTaskId, String generateStrategy) {
        SetUpCommonInfo setUpCommonInfo = GenerateCostSetUpHelper.getSetUpCommonInfo(costAllocationId,
            costAllocationRecordId, costAdapterId, calTaskId, generateStrategy);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calperson");
        // distinct stops a salary file that appears in several calculation person rows from being
        // counted twice in restcount, which would keep the progress total from reaching zero.
        List<Long> salaryFileIdList = Arrays.stream(serviceHelper.query("salaryfile",
                new QFilter[] {new QFilter("caltask.id", QCP.equals, calTaskId)}))
            .map(calPerson -> calPerson.getLong("salaryfile.id")).distinct().collect(Collectors.toList());
        Map<String, Integer> progress = new HashMap<>(2);
        progress.put("restcount", salaryFileIdList.size());
        progress.put("failcount", 0);
        // The entry must exist before calCostSetup runs, because each batch reads it by record id
        // when it finishes.
        SWCAppCache.get(GenerateCostSetUpRunnable.PROGRESS_CACHE).put(costAllocationRecordId.toString(), progress);
        new GenerateCostSetUpService(setUpCommonInfo, salaryFileIdList).calCostSetup();
    }
}
