/* Stand-in for the platform's metadata cache: entity types come from the metadata files. */
package kd.bos.entity;

import kd.bos.standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.get(entityNumber).entityType;
    }
}
