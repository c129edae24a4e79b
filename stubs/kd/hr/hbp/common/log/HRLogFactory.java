// Stand-in for the HR base's business log factory.
package kd.hr.hbp.common.log;

public class HRLogFactory {
    public static HRLog getLog(String name, Class<?> type) {
        return new HRLog(name, type);
    }
}
