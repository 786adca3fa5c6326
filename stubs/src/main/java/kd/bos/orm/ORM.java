/* Stand-in for the platform's ORM: new ids from the stand-in store's sequence. */
package kd.bos.orm;

import kd.bos.standin.Host;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return Host.get().store().nextId();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(entity);
        }
        return ids;
    }

    /** A new object of an entity, or of one of its entries when named "entity.entry". */
    public kd.bos.dataentity.entity.DynamicObject newDynamicObject(String entity) {
        int dot = entity.indexOf('.');
        if (dot > 0) {
            return new kd.bos.dataentity.entity.DynamicObject(
                    kd.bos.standin.Meta.get(entity.substring(0, dot)).entry(entity.substring(dot + 1)));
        }
        return new kd.bos.dataentity.entity.DynamicObject(kd.bos.standin.Meta.get(entity).entityType);
    }
}
