// Stand-in for the payslip application's service: the released salary slips kept in the store.
package mservice.hspp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.dto.salary.RepeatSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.SalaryCalTableDTO;
import kd.swc.hsbp.common.dto.salary.SalarySlipDTO;

/**
 * Each slip sent is a hspp_salarycalendar row under its calendar id: the person's encrypted structure and summary,
 * its period and view, send and invalid time, and "repeat" for a repeated release. The latest row of a slip
 * ("islatest") is the one its person sees; a repeated release replaces the slip's earlier rows.
 */
public class IHSPPService {
    private final SWCDataServiceHelper helper = new SWCDataServiceHelper("hspp_salarycalendar");

    public String releaseSalary(SalarySlipDTO slips) {
        for (SalaryCalTableDTO calTable : slips.getSalaryCalTableDTOList()) {
            save(calTable, slips, false);
        }
        return "success";
    }

    public String repeatReleaseSalary(List<RepeatSalarySlipDTO> slips) {
        for (RepeatSalarySlipDTO slip : slips) {
            save(slip.getSalaryCalTableDTO(), slip, true);
        }
        return "success";
    }

    private void save(SalaryCalTableDTO calTable, SalarySlipDTO release, boolean repeat) {
        for (DynamicObject earlier : helper.query("id,islatest",
                new QFilter[]{new QFilter("slip", QCP.equals, calTable.getSlipId())})) {
            earlier.set("islatest", false);
            helper.updateOne(earlier);
        }
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("id", calTable.getSalarySlipCalendarId());
        row.set("slip", calTable.getSlipId());
        row.set("person", calTable.getPersonId());
        row.set("salaryfile", calTable.getSalaryFileId());
        row.set("salaryfilev", calTable.getSalaryFileVId());
        row.set("payrollgroup", calTable.getPayrollgroupId());
        row.set("payrolldate", calTable.getPayRollDate());
        row.set("calcount", calTable.getCalCount());
        row.set("startdate", calTable.getStartDate());
        row.set("enddate", calTable.getEndDate());
        row.set("paydate", calTable.getPayDate());
        row.set("salaryviewv", release.getSalaryViewVId());
        row.set("caption", release.getCaption());
        row.set("encryptlevel", release.getEncryptLevel());
        row.set("encrypttype", release.getEncryptType());
        row.set("invalidtime", release.getInvalidTime());
        row.set("sendtime", release.getSendTime());
        row.set("creator", release.getCurrUserId());
        row.set("structuresalary", calTable.getStructureSalary());
        row.set("structuresumsalary", calTable.getStructureSumSalary());
        row.set("repeat", repeat);
        row.set("islatest", true);
        helper.saveOne(row);
    }
}
