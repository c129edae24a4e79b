/*
 * Runs a list of cost configuration nodes in insertion order, giving each node the results merged
 * so far so that earlier levels keep priority. After every node it appends the intermediate list
 * to a log buffer and asks the service whether the result is full. The first full result is turned
 * into a cost setup object and added to the collection passed to the constructor, and no later
 * node runs. The caller receives an isFull flag and the last result list.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.SalaryfileInfo;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;

/**
 * 成本配置叠加链：按加入的顺序逐层叠加，先加入的层级优先；叠加结果为全维度且合计100%时即生成成本设置
 */
public class SuperpositionChain {
    /**
     * Nodes run in the order add is called, so callers must add higher-priority levels first.
     */
    private final List<AbstractCostCfgNode> nodeList = new ArrayList<>(6);
    private final SalaryfileInfo salaryfileInfo;
    private final Long salaryItemId;
    private final BigDecimal restPercentage;
    private final ORM orm;
    private final DynamicObject costSetupRst;
    private final DynamicObjectCollection costSetupRstColl;
    /**
     * Gets one line per executed node. It is never cleared, so running doSuperposition again
     * appends to the earlier output.
     */
    private final StringBuilder logString = new StringBuilder();

    public SuperpositionChain(SalaryfileInfo salaryfileInfo, Long salaryItemId, BigDecimal restPercentage, ORM orm,
                              DynamicObject costSetupRst, DynamicObjectCollection costSetupRstColl) {
        this.salaryfileInfo = salaryfileInfo;
        this.salaryItemId = salaryItemId;
        this.restPercentage = restPercentage;
        this.orm = orm;
        this.costSetupRst = costSetupRst;
        this.costSetupRstColl = costSetupRstColl;
    }

    public SuperpositionChain add(AbstractCostCfgNode node) {
        nodeList.add(node);
        return this;
    }

    /**
     * 执行叠加
     *
     * @return isFull：已生成全维度的成本设置并加入待保存集合；superpositionRstList：叠加结果
     */
    public Map<String, Object> doSuperposition(SetUpCommonInfo setUpCommonInfo,
                                               Map<Long, DynamicObject> costSegStoreIdRefObjMap,
                                               Map<String, Long> costSetupConstMap, List<String> newCostSetupKeyList) {
        // One service instance serves every node in a run, so state built from these maps applies
        // to all levels.
        GenerateCostSetUpService service = new GenerateCostSetUpService(setUpCommonInfo, costSegStoreIdRefObjMap,
            costSetupConstMap, newCostSetupKeyList);
        List<Map<String, Object>> superpositionRstList = new ArrayList<>(10);
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("isFull", Boolean.FALSE);
        for (AbstractCostCfgNode node : nodeList) {
            superpositionRstList = node.superposition(service, superpositionRstList);
            logString.append(String.format(Locale.ROOT, "%s superpositionRstList is : %s%n",
                node.getClass().getSimpleName(), JSON.toJSONString(superpositionRstList)));
            // The empty check avoids validating before any node has produced entries.
            if (!superpositionRstList.isEmpty() && service.validateSetUpRstIsFull(superpositionRstList)) {
                costSetupRstColl.add(service.createCostSetUpDynamicObj(salaryItemId, salaryfileInfo,
                    superpositionRstList, restPercentage, orm, costSetupRst));
                resultMap.put("isFull", Boolean.TRUE);
                break;
            }
        }
        // The list is returned whether or not it became full; when isFull is false it holds the
        // merge after the last node.
        resultMap.put("superpositionRstList", superpositionRstList);
        return resultMap;
    }

    public StringBuilder getLogString() {
        return logString;
    }
}
