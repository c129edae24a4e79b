// Stand-in for the salary accounting application's save of a salary slip release batch: slips and release states into the store.
package mservice.hsas;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipPersonRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;

/**
 * The message {recordId, resultKey} names the batch result in cache region SWC_CAL_SALARY_<record>. Each cal person
 * gets its release state (salarystatus). Each slip of a released person becomes its hsas_salaryslip row (id the
 * slip's primary key; the structure as salaryslipdata; sent now); a new slip is the person's last version
 * (islastversion "1") and its earlier slips are not, a reused slip (update) keeps its row and version.
 */
public class SalarySlipSaveConsumer implements MessageConsumer {
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        Map<?, ?> params = (Map<?, ?>) message;
        String recordId = (String) params.get("recordId");
        CalSalarySlipRecordDTO result = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId))
                .get((String) params.get("resultKey"), CalSalarySlipRecordDTO.class);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        for (CalSalarySlipPersonRecordDTO person : result.getPersonRecordList()) {
            DynamicObject calPerson = calPersonHelper.queryOne("id,salarystatus", person.getCalPersonId());
            calPerson.set("salarystatus", person.getReleaseState());
            calPersonHelper.updateOne(calPerson);
        }
        if (result.getCalSalarySlipList() != null && result.getPersonRecordList().stream()
                .allMatch(person -> ReleaseStateEnum.RELEASED.getCode().equals(person.getReleaseState()))) {
            result.getCalSalarySlipList().forEach(SalarySlipSaveConsumer::save);
        }
        acker.ack(messageId);
    }

    private static void save(CalSalarySlipDTO slip) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryslip");
        Date now = new Date();
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("id", slip.getPrimaryKey());
        if (!Boolean.TRUE.equals(slip.getUpdate())) {
            for (DynamicObject earlier : helper.query("id,islastversion", new QFilter[]{
                    new QFilter("calpersonid", QCP.equals, slip.getCalpersonId()), new QFilter("islastversion", QCP.equals, "1")})) {
                earlier.set("islastversion", "0");
                helper.updateOne(earlier);
            }
            row.set("calpersonid", slip.getCalpersonId());
            row.set("person", slip.getPersonId());
            row.set("salaryfile", slip.getSalaryfileId());
            row.set("salaryfilev", slip.getSalaryfilevId());
            row.set("caltable", slip.getCaltableId());
            row.set("payrolldate", slip.getPayrolldate());
            row.set("calcount", slip.getCalcount());
            row.set("startdate", slip.getStartdate());
            row.set("enddate", slip.getEnddate());
            row.set("salaryview", reference("hsbs_salaryslipview", slip.getSalaryviewId()));
            row.set("salaryviewv", slip.getSalaryviewvId());
            row.set("caption", slip.getCaption());
            row.set("remark", slip.getRemark());
            row.set("encryptlevel", slip.getEncryptLevel());
            row.set("encrypttype", slip.getEncryptType());
            row.set("islastversion", "1");
        }
        row.set("issend", slip.getIssend());
        row.set("salaryslipdata", slip.getStructureJsonString());
        row.set("sendtime", now);
        row.set("modifytime", now);
        helper.saveOne(row);
    }

    private static DynamicObject reference(String entity, Long id) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        row.set("id", id);
        return row;
    }
}
