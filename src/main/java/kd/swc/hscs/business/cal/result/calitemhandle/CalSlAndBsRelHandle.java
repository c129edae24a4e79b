/*
 * Records which salary item relates to which business item, at which proration index, by appending
 * one hsas_calslbsrelentry row per relation. Seq continues after the existing rows, and an empty
 * list leaves the table unchanged. The class stands apart from BaseCalItemHandle and needs no task
 * or calculation type.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.common.vo.CalResultItemRel;

/**
 * 薪资项目与业务项目关系
 *
 */
public class CalSlAndBsRelHandle {

	public void addEntryData(DynamicObject calTable, List<CalResultItemRel> calResultItemRelList) {
		if (SWCListUtils.isEmpty(calResultItemRelList)) {
			return;
		}
		DynamicObjectCollection relEntryList = calTable.getDynamicObjectCollection("hsas_calslbsrelentry");
		if (relEntryList == null) {
			relEntryList = new DynamicObjectCollection();
		}
		int seq = relEntryList.size() + 1;
		DynamicObject entry = null;
		for (CalResultItemRel rel : calResultItemRelList) {
			entry = relEntryList.addNew();
			entry.set("seq", seq);
			entry.set("slitem", rel.getSalaryItemId());
			entry.set("bsitem", rel.getBizItemId());
			entry.set("relprorationindex", rel.getProrationIndex());
			seq ++;
		}
		calTable.set("hsas_calslbsrelentry", relEntryList);
	}

}
