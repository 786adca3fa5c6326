/* Stand-in for the platform's metadata service: an entity's type, read from its metadata file. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.get(entityNumber).entityType;
    }
}
