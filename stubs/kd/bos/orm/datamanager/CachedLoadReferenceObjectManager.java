// Stand-in for the host platform's reference cache switch: the store resolves references on every load, so there is no cache.
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {
    public static void disableRefBasedataCache(boolean disable) {
    }
}
