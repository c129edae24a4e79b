// Stand-in for the extension SDK's insurance-data query extension point: by default it adds no filter.
package kd.sdk.swc.hscs.business.extpoint;

import kd.sdk.swc.hscs.common.events.QueryInsuranceDataEvent;

public interface IQueryInsuranceDataExtService {
    default void setFilter(QueryInsuranceDataEvent event) {
    }
}
