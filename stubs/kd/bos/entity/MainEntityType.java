// Stand-in for the host platform's MainEntityType.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** Its entry entities by name: schema-less, so any name gives an entry entity of that name. */
    public Map<String, EntityType> getAllEntities() {
        return new HashMap<String, EntityType>() {
            private static final long serialVersionUID = 1L;

            @Override
            public EntityType get(Object name) {
                return new EntityType(String.valueOf(name));
            }
        };
    }
}
