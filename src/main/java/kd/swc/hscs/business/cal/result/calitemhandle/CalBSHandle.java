/*
 * Writes business-item results into the calc table's hsas_calbsentry collection, with one entry
 * per business item and date range. addEntryData sorts the results by end date, groups them by
 * item id, and looks each one up in the existing entries indexed by getExistBsEntryMap. A match
 * gets its value refreshed; anything else is appended with item type, prorate type, dates, seq and
 * a proration index. setItemValue picks the value columns by data type, including amounts with
 * their currency and exchange details. For after-tax calculation, resetProrationIndex renumbers
 * the indexes over all entries; the task must be set first because its dates define the full
 * period.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalResultItem;

/**
 * 业务数据
 *
 */
public class CalBSHandle extends BaseCalItemHandle{

	public CalBSHandle(CalResultItemEnum itemEnum) {
		super(itemEnum);
	}

	@Override
	protected void addEntryData(DynamicObject calTable, List<CalResultItem> itemResultList) {
		if (SWCListUtils.isEmpty(itemResultList)) {
			return;
		}
		DynamicObject task = getTask();
		// Range string of the whole task period; entries covering exactly this range get index 0.
		String periodDateRange = CalUtils.getDataRange(task.getDate("startdate"), task.getDate("enddate"));
		// 按照结束日期排序
		itemResultList = itemResultList.stream().sorted(Comparator.comparing(CalResultItem::getEndDate))
				.collect(Collectors.toList());
		// 事项分组
		Map<Long, List<CalResultItem>> itemResulMap = itemResultList.stream().collect(Collectors.groupingBy(CalResultItem::getItemId));
		// A missing collection is replaced by an empty one, so seq starts at 1 and the new entries
		// are written back at the end.
		DynamicObjectCollection bsEntryList = calTable.getDynamicObjectCollection("hsas_calbsentry");
		if (bsEntryList == null) {
			bsEntryList = new DynamicObjectCollection();
		}
		// 已经存在的明细
		Map<Long, Map<String, DynamicObject>> bsEntryMap = getExistBsEntryMap(bsEntryList);
		DynamicObject entry = null;
		Map<String,DynamicObject> existBsDataMap = null;
		// Seq continues after the existing entries and advances only on append.
		int seq = bsEntryList.size() + 1;
		CalResultItem item = null;
		String dateRange = null;
		// Entries for one item keep the end-date order from the sort, so indexes grow with end
		// date; the order of items comes from a HashMap and is not fixed.
		for (Map.Entry<Long, List<CalResultItem>> itemEntry : itemResulMap.entrySet()) {
			// 已经存在的区间
			existBsDataMap = bsEntryMap.getOrDefault(itemEntry.getKey(), new HashMap<>(16));
			// The per-item counter counts appended entries outside the full period: ranges X, Y
			// and the full period, in end-date order, get 1, 2 and 0. Existing entries are not
			// counted, so a new range added beside old ones starts again at 1.
			int prorationIndex = 0;
			int size = itemEntry.getValue().size();
			for (int index = 0; index < size; index++) {
				item = itemEntry.getValue().get(index);
				// 当前区间数据是否已经存在
				dateRange = CalUtils.getDataRange(item.getStartDate(), item.getEndDate());
				entry = existBsDataMap.get(dateRange);
				// A matching item and range is marked block "2" and its value overwritten, keeping
				// its seq, dates, type and index.
				if (entry != null) {
					entry.set("bscalblock", "2");
					setItemValue(item, entry);
				} else {
					entry = bsEntryList.addNew();
					entry.set("seq", seq);
					entry.set("bizitemtype", item.getItemType());
					entry.set("bizitem", item.getItemId());
					// The block code comes from the calculation type through getCalBlock: "1"
					// after tax, "0" before tax, otherwise a blank.
					entry.set("bscalblock", SaveCalItemHelper.getCalBlock(getCalType()));
					entry.set("bsstartdate", item.getStartDate());
					entry.set("bsenddate", item.getEndDate());
					entry.set("bsproratetype", item.getProrateType());
					if (dateRange.equals(periodDateRange)) {
						entry.set("bsprorationindex", 0);
					} else {
						prorationIndex++;
						entry.set("bsprorationindex", prorationIndex);
					}
					setItemValue(item, entry);
					seq ++;
				}
			}
		}
		// 税后计算，更新所有分段索引
		if ("afterTaxCal".equals(getCalType())) {
			// After tax, every entry of every item is renumbered, including entries that existed
			// before this call; the numbering is applied to the entry objects directly.
			resetProrationIndex(bsEntryList, periodDateRange);
		}
		calTable.set("hsas_calbsentry", bsEntryList);
	}

	// 重新计算分段索引
	private DynamicObjectCollection resetProrationIndex(DynamicObjectCollection bsEntryList, String periodDateRange) {
		// 按结束日期排序
		List<DynamicObject> list = bsEntryList.stream().sorted(Comparator.comparing(obj -> obj.getDate("bsenddate")))
				.collect(Collectors.toList());
		// 将同一个业务项目的明细划分到一组
		Map<Long, List<DynamicObject>> resultMap = new HashMap<>(list.size());
		// Builds per-item lists from entries already sorted by bsenddate, so each list stays in
		// end-date order.
		List<DynamicObject> tempList = null;
		for (DynamicObject temp : list) {
			// Uses the bizitem reference id, falling back to the raw bizitem value when that reads
			// as 0.
			long itemId = temp.getLong("bizitem.id");
			if (itemId == 0l) {
				itemId = temp.getLong("bizitem");
			}
			tempList = resultMap.get(itemId);
			if (tempList == null) {
				tempList = new ArrayList<>();
				resultMap.put(itemId, tempList);
			}
			tempList.add(temp);
		}
		// 更新分段索引
		DynamicObjectCollection entryList = new DynamicObjectCollection();
		String dateRange = null;
		// Full-period ranges get 0; the others get 1, 2 and so on per item, in end-date order.
		for (Map.Entry<Long, List<DynamicObject>> item : resultMap.entrySet()) {
			int prorationIndex = 0;
			for (DynamicObject obj : item.getValue()) {
				dateRange = CalUtils.getDataRange(obj.getDate("bsstartdate"), obj.getDate("bsenddate"));
				if (dateRange.equals(periodDateRange)) {
					obj.set("bsprorationindex", 0);
				} else {
					prorationIndex++;
					obj.set("bsprorationindex", prorationIndex);
				}
				entryList.add(obj);
			}
		}
		return entryList;
	}

	/**
	 * Two-level index from bizitem id, then range string, to entry; for a duplicate item and
	 * range, the last entry is kept.
	 */
	private Map<Long, Map<String, DynamicObject>> getExistBsEntryMap(DynamicObjectCollection bsEntryList) {
		Map<Long, Map<String, DynamicObject>> bsEntryMap = new HashMap<>(bsEntryList.size());
		if (bsEntryList.size() == 0) {
			return bsEntryMap;
		}
		Map<String, DynamicObject> tempMap = null;
		for (DynamicObject obj : bsEntryList) {
			tempMap = bsEntryMap.getOrDefault(obj.getLong("bizitem.id"), new HashMap<>(16));
			tempMap.put(CalUtils.getDataRange(obj.getDate("bsstartdate"), obj.getDate("bsenddate")), obj);
			bsEntryMap.put(obj.getLong("bizitem.id"), tempMap);
		}
		return bsEntryMap;
	}
	
	/**
	 * Stores the result in the bs column for its data type; NUM values are rounded to the system
	 * scale, with null stored as 0.
	 */
	private void setItemValue(CalResultItem itemParam, DynamicObject entry) {
		SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(itemParam.getDataShowType());
		switch (dataType) {
		case NUM:
			entry.set("bsnumvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getItemResult()));
			break;
		case DATE:
			entry.set("bsdatevalue", SaveCalItemHelper.getItemDateResult(itemParam.getItemResult()));
			break;
		case TEXT:
			entry.set("bstextvalue", SaveCalItemHelper.getItemStringResult(itemParam.getItemResult()));
			break;
		// Amounts fill both the calculated and the original value, each rounded, plus the original
		// currency, the exchange rate and a rate-type flag of "1" or "0" from getExRateType.
		case AMOUNT:
			entry.set("bscalamountvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getItemResult()));
			entry.set("bsoriamountvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getOriAmountValue()));
			entry.set("bsoricurrency", itemParam.getOriCurrencyId());
			entry.set("bsexratevalue", itemParam.getExRateValue());
			entry.set("bsexratetype", itemParam.getExRateType()?"1":"0");
			break;
		default:
			break;
		}
	}
}
