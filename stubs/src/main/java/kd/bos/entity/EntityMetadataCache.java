/* Stand-in of the ERP platform that loads these plug-ins: the entity types, known by name. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;

public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String entity) {
        return new DynamicObjectType(entity);
    }
}
