/*
 * Writes fetched-item results into the calc table's hsas_calbcentry collection, with one entry per
 * item and date range. addEntryData sorts the results by end date and groups them by item id. It
 * then matches each result against the existing entries indexed by getExistFtEntryMap: matches are
 * updated, and the rest are appended with a new seq and proration index. setItemValue stores the
 * value in the column for its data type, and for after-tax calculation resetProrationIndex
 * renumbers every entry's index. The task must be set first, since its start and end dates define
 * the full period.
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
 * 取数项目结果
 *
 */
public class CalBCHandle extends BaseCalItemHandle{

	public CalBCHandle(CalResultItemEnum itemEnum) {
		super(itemEnum);
	}

	@Override
	protected void addEntryData(DynamicObject calTable, List<CalResultItem> itemResultList) {
		if (SWCListUtils.isEmpty(itemResultList)) {
			return;
		}
		DynamicObject task = getTask();
		// Range string for the whole task period; an entry whose own range equals it gets
		// proration index 0.
		String periodDateRange = CalUtils.getDataRange(task.getDate("startdate"), task.getDate("enddate"));
		// 按照结束日期排序
		itemResultList = itemResultList.stream().sorted(Comparator.comparing(CalResultItem::getEndDate))
				.collect(Collectors.toList());
		// 事项分组
		Map<Long, List<CalResultItem>> itemResulMap = itemResultList.stream()
				.collect(Collectors.groupingBy(CalResultItem::getItemId));
		// A missing collection is replaced by an empty one, so seq starts at 1 and the new entries
		// are written back at the end.
		DynamicObjectCollection bcEntryList = calTable.getDynamicObjectCollection("hsas_calbcentry");
		if (bcEntryList == null) {
			bcEntryList = new DynamicObjectCollection();
		}
		// 已经存在的明细
		Map<Long, Map<String, DynamicObject>> bcEntryMap = getExistFtEntryMap(bcEntryList);
		Map<String, DynamicObject> existBsDataMap = null;
		DynamicObject entry = null;
		// New entries continue numbering after the existing ones; seq rises only when an entry is
		// appended, not when one is updated.
		int seq = bcEntryList.size() + 1;
		CalResultItem item = null;
		String dateRange = null;
		// Groups come out of a HashMap in no fixed order, but inside each group the results keep
		// the end-date order from the sort, so proration indexes rise with end date.
		for (Map.Entry<Long, List<CalResultItem>> itemEntry : itemResulMap.entrySet()) {
			// 已经存在的区间
			existBsDataMap = bcEntryMap.getOrDefault(itemEntry.getKey(), new HashMap<>(16));
			// The counter is per item and counts only appended entries outside the full period:
			// for ranges A, B and the full period in end-date order, A gets 1, B gets 2 and the
			// full-period entry gets 0.
			int prorationIndex = 0;
			int size = itemEntry.getValue().size();
			for (int index = 0; index < size; index++) {
				item = itemEntry.getValue().get(index);
				// 当前区间数据是否已经存在
				dateRange = CalUtils.getDataRange(item.getStartDate(), item.getEndDate());
				entry = existBsDataMap.get(dateRange);
				// An existing entry with the same item and range is reused: its block is set to
				// "2" and its value overwritten, while seq, dates and index stay as they were.
				if (entry != null) {
					entry.set("bccalblock", "2");
					setItemValue(item, entry);
				} else {
					entry = bcEntryList.addNew();
					entry.set("seq", seq);
					entry.set("fetchitem", item.getItemId());
					// The block code comes from the calculation type: "1" after tax, "0" before
					// tax, otherwise a blank.
					entry.set("bccalblock", SaveCalItemHelper.getCalBlock(getCalType()));
					entry.set("bcstartdate", item.getStartDate());
					entry.set("bcenddate", item.getEndDate());
					// 分段索引
					entry.set("ftprorationindex", item.getProrationIndex());
					if (dateRange.equals(periodDateRange)) {
						entry.set("ftprorationindex", 0);
					} else {
						prorationIndex++;
						entry.set("ftprorationindex", prorationIndex);
					}
					setItemValue(item, entry);
					seq++;
				}
			}
		}
		// 税后计算，更新所有分段索引
		if ("afterTaxCal".equals(getCalType())) {
			// After tax, indexes are renumbered across all entries, old and new, because the
			// per-item counter above only saw appended ones.
			resetProrationIndex(bcEntryList, periodDateRange);
		}
		// Stores the collection back, which matters when a new one was created above.
		calTable.set("hsas_calbcentry", bcEntryList);
	}
	// 重新计算分段索引
	private DynamicObjectCollection resetProrationIndex(DynamicObjectCollection bcEntryList, String periodDateRange) {
		// 按结束日期排序
		List<DynamicObject> list = bcEntryList.stream().sorted(Comparator.comparing(obj -> obj.getDate("bcenddate")))
				.collect(Collectors.toList());
		// 将同一个取数项目的明细划分到一组
		Map<Long, List<DynamicObject>> resultMap = new HashMap<>(list.size());
		// Groups the entries, already sorted by bcenddate, into per-item lists that keep that
		// order.
		List<DynamicObject> tempList = null;
		for (DynamicObject temp : list) {
			// Reads the id through the fetchitem reference and falls back to the plain fetchitem
			// value when the reference id reads as 0.
			long itemId = temp.getLong("fetchitem.id");
			if (itemId == 0l) {
				itemId = temp.getLong("fetchitem");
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
		// This applies the same rule as addEntryData to every entry: full-period ranges get 0, and
		// the others count up from 1 per item in end-date order. The index is set on the entry
		// objects themselves, which are also collected into the returned collection.
		for (Map.Entry<Long, List<DynamicObject>> item : resultMap.entrySet()) {
			int prorationIndex = 0;
			for (DynamicObject obj : item.getValue()) {
				dateRange = CalUtils.getDataRange(obj.getDate("bcstartdate"), obj.getDate("bcenddate"));
				if (dateRange.equals(periodDateRange)) {
					obj.set("ftprorationindex", 0);
				} else {
					prorationIndex++;
					obj.set("ftprorationindex", prorationIndex);
				}
				entryList.add(obj);
			}
		}
		return entryList;
	}

	/**
	 * Indexes the existing entries by fetchitem id, then by range string; if two entries share an
	 * item and a range, the later one wins.
	 */
	private Map<Long, Map<String, DynamicObject>> getExistFtEntryMap(DynamicObjectCollection bcEntryList) {
		Map<Long, Map<String, DynamicObject>> ftEntryMap = new HashMap<>(bcEntryList.size());
		if (bcEntryList.size() == 0) {
			return ftEntryMap;
		}
		Map<String, DynamicObject> tempMap = null;
		for (DynamicObject obj : bcEntryList) {
			tempMap = ftEntryMap.getOrDefault(obj.getLong("fetchitem.id"), new HashMap<>(16));
			tempMap.put(CalUtils.getDataRange(obj.getDate("bcstartdate"), obj.getDate("bcenddate")), obj);
			ftEntryMap.put(obj.getLong("fetchitem.id"), tempMap);
		}
		return ftEntryMap;
	}

	/**
	 * Writes the result into the bc column for its data type. Numbers are rounded to the system
	 * scale, with null stored as 0; dates are converted and text is stringified. Any other type,
	 * including AMOUNT, writes nothing.
	 */
	private void setItemValue(CalResultItem itemParam, DynamicObject entry) {
		SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(itemParam.getDataShowType());
		switch (dataType) {
		case NUM:
			entry.set("bcnumvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getItemResult()));
			break;
		case DATE:
			entry.set("bcdatevalue", SaveCalItemHelper.getItemDateResult(itemParam.getItemResult()));
			break;
		case TEXT:
			entry.set("bctextvalue", SaveCalItemHelper.getItemStringResult(itemParam.getItemResult()));
			break;
		default:
			break;
		}
	}
}
