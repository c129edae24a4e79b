/*
 * Scheduled job that reruns integration for every hsas_attintegbatchlog row whose message state is
 * complete but whose write-back state is still incomplete. Each matching row's id and creator id
 * build a fresh AttIntegrateService, and its integrate() call does the work. Rows are handled one
 * after another on the scheduler thread.
 */
package kd.swc.hscs.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.MessageStateEnum;
import kd.swc.hsbp.common.enums.WriteBackStateEnum;
import kd.swc.hscs.business.attintegrate.AttIntegrateService;

public class AttIntegrateReplenishTask extends AbstractTask {
    private static Log LOGGER = LogFactory.getLog(AttIntegrateReplenishTask.class);

    public AttIntegrateReplenishTask() {
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_attintegbatchlog");
        // Only id and creator.id are read. Both filters must hold, so a row already written back,
        // or one whose message is not complete, is skipped. An empty result leaves the loop with
        // nothing to do.
        DynamicObjectCollection dyCollection = swcDataServiceHelper.queryOriginalCollection("id,creator.id", new QFilter[]{new QFilter("msgstate", "=", MessageStateEnum.COMPLETE.getCode()),
                new QFilter("writebackstate", "=", WriteBackStateEnum.INCOMPLETE.getCode())});
        for (DynamicObject logDy : dyCollection) {
            AttIntegrateService attIntegrateService = new AttIntegrateService(logDy.getLong("id"), logDy.getLong("creator.id"));
            // Runs synchronously, so an exception here leaves execute and the later rows go
            // unprocessed in this run.
            attIntegrateService.integrate();
        }
    }
}
