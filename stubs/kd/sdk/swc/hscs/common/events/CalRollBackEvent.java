// Stand-in for the extension SDK's calculation roll-back event.
package kd.sdk.swc.hscs.common.events;

public class CalRollBackEvent {
}
