// Stand-in for the extension SDK's insurance-data query event: the filters a plug-in adds.
package kd.sdk.swc.hscs.common.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QueryInsuranceDataEvent {
    private final Long calTaskId;
    private final List<QFilter> filters = new ArrayList<>(1);

    public QueryInsuranceDataEvent(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
