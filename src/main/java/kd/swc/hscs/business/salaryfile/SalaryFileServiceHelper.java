/*
 * Matches salary file versions to employees by business date. One query loads every version for
 * all requested employees, then each request is filtered in memory. The result keeps request order
 * and adds the match count, plus the file id only when exactly one version matched.
 */
package kd.swc.hscs.business.salaryfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案服务
 */
public class SalaryFileServiceHelper {

    private SWCDataServiceHelper salaryFileService = new SWCDataServiceHelper("hsas_salaryfile");

    /**
     * 按员工与业务日期匹配薪资档案版本：版本的 bsed 不晚于该日期，bsled 为空或不早于该日期
     *
     * @param params 每项含 employeeId、depEmpId、endDate
     * @return 每项原样带回，加上匹配到的版本数 queryRowCount；只匹配到一个时加上 matchSalaryFileId
     */
    public List<Map<String, Object>> matchSalaryFileAndValidate(List<Map<String, Object>> params) {
        // Collected as a set so duplicate employee ids are queried once. Ids are later compared
        // with Long.equals, so employeeId must be a Long for any match.
        Set<Object> employeeIds = params.stream().map(param -> param.get("employeeId")).collect(Collectors.toSet());
        DynamicObjectCollection files = salaryFileService.queryOriginalCollection("id,employee.id,bsed,bsled",
                new QFilter[] {new QFilter("employee", "in", employeeIds)});
        List<Map<String, Object>> result = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            Date date = (Date) param.get("endDate");
            // Both ends are inclusive: with bsed on day 1 and bsled on day 30, an endDate on day
            // 30 matches and one on day 31 does not. A null bsled leaves the version open-ended.
            List<DynamicObject> matched = files.stream()
                    .filter(file -> Long.valueOf(file.getLong("employee.id")).equals(param.get("employeeId"))
                            && !file.getDate("bsed").after(date)
                            && (file.getDate("bsled") == null || !file.getDate("bsled").before(date)))
                    .collect(Collectors.toList());
            // Copies the request, so the input maps are left unchanged.
            Map<String, Object> match = new HashMap<>(param);
            match.put("queryRowCount", matched.size());
            if (matched.size() == 1) {
                match.put("matchSalaryFileId", matched.get(0).getLong("id"));
            }
            result.add(match);
        }
        return result;
    }
}
