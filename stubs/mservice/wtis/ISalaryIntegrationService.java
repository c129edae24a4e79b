// Stand-in for the attendance application's salary-integration service: answers from the wtis_attrecord rows in the host store.
package mservice.wtis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * A wtis_attrecord row is one attendance value handed to salary under a version: its attendance
 * file, person, attendance item and period, tag number, value and dates. The version's files are
 * numbered from 0 in ascending id order.
 */
@SuppressWarnings("unchecked")
public class ISalaryIntegrationService {
    private static final String RECORD = "wtis_attrecord";
    private static final List<String> DATA_INDEX = Arrays.asList("id", "attfileid", "depempid", "employeeid",
        "personid", "attitemid", "attperiodid", "tagnumber", "value", "startdate", "enddate", "datastartdate",
        "dataenddate");

    /** The version's file ids from position "start" to "end", both included. */
    public List<Long> pullAttfile(Map<String, Object> param) {
        TreeSet<Long> fileIds = new TreeSet<>();
        for (DynamicObject record : records(param.get("version"))) {
            fileIds.add(record.getLong("attfileid"));
        }
        List<Long> ordered = new ArrayList<>(fileIds);
        int start = ((Number) param.get("start")).intValue();
        int end = Math.min(((Number) param.get("end")).intValue(), ordered.size() - 1);
        return start > end ? new ArrayList<>(0) : new ArrayList<>(ordered.subList(start, end + 1));
    }

    /** The records of the given files as value rows, named by "dataindex"; dates as milliseconds. */
    public Map<String, Object> pullAttRecord(Map<String, Object> param) {
        List<Long> fileIds = (List<Long>) param.get("successfileid");
        List<List<Object>> data = new ArrayList<>();
        for (DynamicObject record : records(param.get("version"))) {
            if (fileIds.contains(record.getLong("attfileid"))) {
                List<Object> row = new ArrayList<>(DATA_INDEX.size());
                for (String field : DATA_INDEX) {
                    row.add(valueOf(record, field));
                }
                data.add(row);
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("dataindex", DATA_INDEX);
        result.put("data", data);
        return result;
    }

    /** Marks each reported file's records with salary's result, and each reported item with its reason. */
    public Boolean setAttRecordState(Map<String, Object> result) {
        Map<Long, String> fileStates = new HashMap<>();
        ((List<Long>) result.get("successfileid")).forEach(id -> fileStates.put(id, "success"));
        ((List<Long>) result.get("ignoredfileid")).forEach(id -> fileStates.put(id, "ignored"));
        Map<Long, String> reasons = new HashMap<>();
        putDetails((List<Map<String, Object>>) result.get("ignoredinfo"), "partsuccess", fileStates, reasons);
        putDetails((List<Map<String, Object>>) result.get("errorinfo"), "failure", fileStates, reasons);
        for (DynamicObject record : records(result.get("version"))) {
            String state = fileStates.get(record.getLong("attfileid"));
            if (state != null) {
                record.set("salarystate", state);
                record.set("salaryreason", reasons.get(record.getLong("id")));
                Store.save(RECORD, record);
            }
        }
        return Boolean.TRUE;
    }

    private static void putDetails(List<Map<String, Object>> files, String state, Map<Long, String> fileStates,
                                   Map<Long, String> reasons) {
        for (Map<String, Object> file : files) {
            fileStates.put((Long) file.get("attfileid"), state);
            for (Map<String, Object> detail : (List<Map<String, Object>>) file.get("detail")) {
                reasons.put((Long) detail.get("id"), (String) detail.get("reasonCode"));
            }
        }
    }

    private static List<DynamicObject> records(Object version) {
        return Store.load(RECORD, new QFilter[] {new QFilter("version", "=", version)}, "id");
    }

    private static Object valueOf(DynamicObject record, String field) {
        if ("value".equals(field)) {
            return record.getBigDecimal(field);
        }
        if ("tagnumber".equals(field)) {
            return record.getString(field);
        }
        if (field.endsWith("date")) {
            Date date = record.getDate(field);
            return date == null ? null : date.getTime();
        }
        return record.getLong(field);
    }
}
