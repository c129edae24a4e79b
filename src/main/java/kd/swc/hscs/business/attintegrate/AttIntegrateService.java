/*
 * Runs attendance data integration for one batch. The constructor loads the batch log by id, and
 * through its attintegsumlog reference loads the parent summary log. integrate then chooses a
 * handler from the summary log's storepage flag and passes it both logs and the operator id.
 */
package kd.swc.hscs.business.attintegrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hscs.business.attintegrate.handler.AbstractIntegrateHandler;
import kd.swc.hscs.business.attintegrate.handler.AttBizDataIntegrateHandler;
import kd.swc.hscs.business.attintegrate.handler.BizDataIntegrateHandler;

/**
 * 考勤数据集成服务主类
 */
public class AttIntegrateService {
	private static final Log LOGGER = LogFactory.getLog(AttIntegrateService.class);

	private Long summaryLogId;

	private DynamicObject summaryLog;

	private Long operator;

	// 汇总日志数据库操作服务
	private SWCDataServiceHelper sumLogService = new SWCDataServiceHelper("hsas_attintegsumlog");

	// 批次日志数据库操作服务
	private SWCDataServiceHelper batchLogService = new SWCDataServiceHelper("hsas_attintegbatchlog");

	private DynamicObject batchLog;

	public AttIntegrateService(Long batchLogId, Long operator) {
		this.operator = operator;

		// The batch log is read once at construction, including its processing states and the
		// start and end indexes of the batch.
		this.batchLog = this.batchLogService.queryOriginalOne("id,attintegsumlog,processstate,writebackstate,startindex,endindex"
				, new QFilter[] {
						new QFilter("id", "=", batchLogId)
		});
		this.summaryLogId = this.batchLog.getLong("attintegsumlog");
		this.summaryLog = this.sumLogService.queryOriginalOne("id,attdatatype,filequantity,batchversionid,"
				+ "processstate,writebackstate,storepage,integrationstatus",
				new QFilter[] { new QFilter("id", "=", this.summaryLogId) });
	}

	public void integrate() {
		AbstractIntegrateHandler handler;
		// Only storepage "1" selects the attendance business-data handler; any other value, null
		// included, falls back to the general handler.
		if ("1".equals(this.summaryLog.getString("storepage"))) {
			handler = new AttBizDataIntegrateHandler(this.summaryLog, this.batchLog, operator);
		} else {
			handler = new BizDataIntegrateHandler(this.summaryLog, this.batchLog, operator);
		}
		handler.integrate();
	}

}
