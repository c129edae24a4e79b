// Stand-in for the HR base's extension-plug-in proxy: no other plug-in is registered, so it calls the given one.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T implementation;

    HRPluginProxy(T implementation) {
        this.implementation = implementation;
    }

    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>(1);
        results.add(call.apply(implementation));
        return results;
    }

    /** The replacing plug-in's answer; the one handed in is the only plug-in here. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return callAfter(call);
    }
}
