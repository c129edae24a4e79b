// Stand-in for the extension SDK's event after the integration created business data.
package kd.sdk.swc.hsas.common.events.attinteg;

public class AfterCreateBizDataEvent {
}
