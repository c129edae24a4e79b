/*
 * Abstract base for handlers that write one kind of calculation result into a calc table's
 * entries; it holds the result kind, the calculation type and the task that subclasses read while
 * adding entries.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hscs.common.vo.CalResultItem;

/**
 * 结果保存：事项处理器基类
 *
 */
public abstract class BaseCalItemHandle {
	
	private CalResultItemEnum itemEnum;
	private String calType;
	//计算任务
	private DynamicObject task;
	
	BaseCalItemHandle(CalResultItemEnum itemEnum) {
		this.itemEnum = itemEnum;
	}
	
	/**
	 * Subclasses that read the task or the calculation type need both set before this is called.
	 */
	protected abstract void addEntryData(DynamicObject calTable, List<CalResultItem> itemResultList);

	public String getCalType() {
		return calType;
	}

	public void setCalType(String calType) {
		this.calType = calType;
	}
	
	public CalResultItemEnum getItemEnum() {
		return itemEnum;
	}

	public DynamicObject getTask() {
		return task;
	}

	public void setTask(DynamicObject task) {
		this.task = task;
	}
	
}
