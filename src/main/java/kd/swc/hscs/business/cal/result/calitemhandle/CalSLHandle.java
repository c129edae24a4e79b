/*
 * Appends one hsas_caltableentry row per salary-item result, without matching against existing
 * rows, so calling it twice with the same results duplicates them. Each result must be a
 * CalResultVO, or the cast throws.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.CalResultVO;

/**
 * 薪资项目结果
 *
 */
public class CalSLHandle extends BaseCalItemHandle{

	/**
	 * Package-private, so only code in this package can create it.
	 */
	CalSLHandle(CalResultItemEnum itemEnum) {
		super(itemEnum);
	}

	@Override
	protected void addEntryData(DynamicObject calTable, List<CalResultItem> itemResultList) {
		if (SWCListUtils.isEmpty(itemResultList)) {
			return;
		}
		DynamicObjectCollection slEntryList = calTable.getDynamicObjectCollection("hsas_caltableentry");
		if (slEntryList == null) {
			slEntryList = new DynamicObjectCollection();
		}
		DynamicObject entry = null;
		// Numbering continues after the existing rows and rises once per result.
		int seq = slEntryList.size() + 1;
		CalResultVO calResult = null;
		for (CalResultItem item : itemResultList) {
			entry = slEntryList.addNew();
			calResult = (CalResultVO) item;
			entry.set("seq", seq);
			entry.set("salaryitem", calResult.getSalaryItemId());
			// 比例
			entry.set("proportion", calResult.getProration() == null ? BigDecimal.ZERO : calResult.getProration());
			entry.set("slstartdate", calResult.getStartDate());
			entry.set("slenddate", calResult.getEndDate());
			entry.set("slprorationindex", calResult.getProrationIndex());
			entry.set("resultcover", calResult.isResultCover());
			setItemValue(calResult, entry);
			seq ++;
		}

		calTable.set("hsas_caltableentry", slEntryList);
	}
	/**
	 * Picks the column by data type, reading getCalResultValue rather than getItemResult; AMOUNT
	 * fills only calamountvalue, and unknown types write nothing.
	 */
	private void setItemValue(CalResultVO  itemParam, DynamicObject entry) {
		SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(itemParam.getDataShowType());
		switch (dataType) {
		case NUM:
			entry.set("numvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getCalResultValue()));
			break;
		case DATE:
			entry.set("datevalue", SaveCalItemHelper.getItemDateResult(itemParam.getCalResultValue()));
			break;
		case TEXT:
			entry.set("textvalue", SaveCalItemHelper.getItemStringResult(itemParam.getCalResultValue()));
			break;
		case AMOUNT:
			entry.set("calamountvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getCalResultValue()));
			break;
		default:
			break;
		}
	}

}
