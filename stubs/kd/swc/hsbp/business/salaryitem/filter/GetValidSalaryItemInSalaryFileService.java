// Stand-in for the suite base module's valid-salary-item service: a file's items are those of the qualification groups its entries assign on some day of the period.
package kd.swc.hsbp.business.salaryitem.filter;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * hsas_salaryfile entry qualifygroupentry: qualifygroup (hsbs_qualifygroup, entry itementry.salaryitem),
 * startdate, enddate (empty: open).
 */
public class GetValidSalaryItemInSalaryFileService {
    public static GetValidSalaryItemInSalaryFileService createInstance() {
        return new GetValidSalaryItemInSalaryFileService();
    }

    /** Salary file id to its valid item ids in [startDate, endDate], kept to itemIdSet when that is given. */
    public Map<Long, HashSet<Long>> getValidSalaryItemMap(List<Long> salaryFileIdList, Date startDate, Date endDate,
        HashSet<Long> itemIdSet) {
        Map<Long, HashSet<Long>> result = new HashMap<>(16);
        if (salaryFileIdList == null || salaryFileIdList.isEmpty()) {
            return result;
        }
        DynamicObject[] files = new SWCDataServiceHelper("hsas_salaryfile").query("id,qualifygroupentry",
            new QFilter[] {new QFilter("id", "in", salaryFileIdList)});
        for (DynamicObject file : files) {
            HashSet<Long> items = new HashSet<>(16);
            for (DynamicObject entry : file.getDynamicObjectCollection("qualifygroupentry")) {
                Date from = entry.getDate("startdate");
                Date to = entry.getDate("enddate");
                DynamicObject group = entry.getDynamicObject("qualifygroup");
                if (group == null || (from != null && from.after(endDate)) || (to != null && to.before(startDate))) {
                    continue;
                }
                for (DynamicObject itemEntry : group.getDynamicObjectCollection("itementry")) {
                    long itemId = itemEntry.getLong("salaryitem.id");
                    if (itemIdSet == null || itemIdSet.isEmpty() || itemIdSet.contains(itemId)) {
                        items.add(itemId);
                    }
                }
            }
            result.put(file.getLong("id"), items);
        }
        return result;
    }
}
