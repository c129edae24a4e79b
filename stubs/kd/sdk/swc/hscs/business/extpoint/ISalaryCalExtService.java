// Stand-in for the extension SDK's after-salary-calculation extension point.
package kd.sdk.swc.hscs.business.extpoint;

import kd.sdk.swc.hscs.common.events.AfterSalaryCalEvent;

public interface ISalaryCalExtService {
    void afterSalaryCal(AfterSalaryCalEvent event);
}
