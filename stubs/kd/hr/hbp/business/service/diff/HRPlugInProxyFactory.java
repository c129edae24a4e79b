// Stand-in for the HR base's extension-plug-in proxy factory: the proxy calls the implementation handed in.
package kd.hr.hbp.business.service.diff;

import java.util.Map;

public class HRPlugInProxyFactory {
    public static <T> HRPluginProxy<T> create(T implementation, Class<T> type, String extensionPoint, Map<String, Object> params) {
        return new HRPluginProxy<>(implementation);
    }
}
