// Stand-in for the host platform's property collection of an entity type: entities are schema-less, so any property may be held.
package kd.bos.dataentity.metadata.clr;

public class DataEntityPropertyCollection {
    public boolean containsKey(String name) {
        return true;
    }
}
