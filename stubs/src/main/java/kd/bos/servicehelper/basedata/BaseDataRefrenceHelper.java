/* Stand-in for the platform's reference check: whether any stored record refers to the given one. */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entity, Object pk) {
        Store store = Host.get().store();
        for (String table : store.entities()) {
            for (DynamicObject obj : store.loadAll(table)) {
                if (refers(obj, entity, pk)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject obj, String entity, Object pk) {
        for (IDataEntityProperty ip : obj.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp || p.isMulBasedata()) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (refers(row, entity, pk)) {
                        return true;
                    }
                }
            } else if (p.isBasedata() && entity.equals(p.getBaseEntityId())
                    && Values.same(obj.getRefPk(p.getName()), pk)) {
                return true;
            }
        }
        return false;
    }
}
