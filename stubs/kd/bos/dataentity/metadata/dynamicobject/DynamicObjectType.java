// Stand-in for the host platform's DynamicObjectType: only the entity's name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** A new empty row of this entity. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection();
    }

    public String getName() {
        return name;
    }
}
