/* Stand-in for the platform's ORM helper: deep copies of objects. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Values;

public class OrmUtils {
    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKey) {
        // onlyDbProperty is ignored here; the platform then copies only stored properties.
        return Values.copy(obj, clearPrimaryKey);
    }
}
