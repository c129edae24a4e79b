/*
 * Writes supplementary-item results into hsas_calspentry, keyed by item id alone. An existing
 * entry for the item is updated; otherwise a new one is appended spanning the whole task period.
 * There is no per-range matching and no proration renumbering.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.common.vo.CalResultItem;

/**
 * 附加项结果
 *
 */
public class CalSPHandle extends BaseCalItemHandle{

	public CalSPHandle(CalResultItemEnum itemEnum) {
		super(itemEnum);
	}

	@Override
	protected void addEntryData(DynamicObject calTable, List<CalResultItem> itemResultList) {
		if (SWCListUtils.isEmpty(itemResultList)) {
			return;
		}
		DynamicObjectCollection spEntryList = calTable.getDynamicObjectCollection("hsas_calspentry");
		if (spEntryList == null) {
			spEntryList = new DynamicObjectCollection();
		}
		// Assumes one entry per supportitem id; Collectors.toMap throws IllegalStateException if
		// two existing entries share an id.
		Map<Long, DynamicObject> spEntryMap = spEntryList.stream().collect(Collectors.toMap(obj->obj.getLong("supportitem.id"), obj->obj));
		DynamicObject entry = null;
		DynamicObject task = getTask(); 
		// New entries take the task's start and end dates, not the result's own dates.
		Date startDate = task.getDate("startdate");
		Date endDate = task.getDate("enddate");
		int seq = spEntryList.size() + 1;
		for (CalResultItem item : itemResultList) {
			// Appended entries are not added to the map, so if the same item id appears twice in
			// the results, the second also misses and gets its own row.
			entry = spEntryMap.get(item.getItemId());
			if (entry != null) {
				entry.set("spcalblock", "2");
				setItemValue(item, entry);
				continue;
			}
			entry = spEntryList.addNew();
			entry.set("seq", seq);
			entry.set("supportitem", item.getItemId());
			entry.set("spcalblock", SaveCalItemHelper.getCalBlock(getCalType()));
			entry.set("spstartdate", startDate);
			entry.set("spenddate",endDate);
			entry.set("spprorationindex", item.getProrationIndex());
			setItemValue(item, entry);
			seq ++;
		}
		calTable.set("hsas_calspentry", spEntryList);
	}
	
	/**
	 * Only NUM, DATE and TEXT are stored; other types leave the value columns untouched.
	 */
	private void setItemValue(CalResultItem itemParam, DynamicObject entry) {
		SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(itemParam.getDataShowType());
		switch (dataType) {
		case NUM:
			entry.set("spnumvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getItemResult()));
			break;
		case DATE:
			entry.set("spdatevalue", SaveCalItemHelper.getItemDateResult(itemParam.getItemResult()));
			break;
		case TEXT:
			entry.set("sptextvalue", SaveCalItemHelper.getItemStringResult(itemParam.getItemResult()));
			break;
		default:
			break;
		}
	}
}
