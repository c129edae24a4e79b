// Stand-in for the HR base's business log: a named log, to standard error as the host's logs.
package kd.hr.hbp.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HRLog {
    private final String name;
    private final Log log;

    HRLog(String name, Class<?> type) {
        this.name = name;
        this.log = LogFactory.getLog(type);
    }

    public void info(String message, Object... args) {
        log.info("[" + name + "] " + message, args);
    }
}
