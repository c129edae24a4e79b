// Stand-in for the extension SDK's attendance-integration plug-in interface.
package kd.sdk.swc.hsas.business.extpoint.attinteg;

import kd.sdk.swc.hsas.common.events.attinteg.AfterCreateBizDataEvent;

public interface IAttIntegrateExtPlugin {
    void afterCreateBizData(AfterCreateBizDataEvent evt);
}
