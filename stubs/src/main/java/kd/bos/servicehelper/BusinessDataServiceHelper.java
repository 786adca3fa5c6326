/* Stand-in for the platform's data loading service, on the stand-in's store (whole records are loaded). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Meta;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Host.get().store().find(entity, filters).toArray(new DynamicObject[0]);
    }

    /**
     * The order is ignored in this stub, so records come back in the store's order, unlike the
     * platform, which sorts the result by orderBy.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return load(entity, selectFields, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Host.get().store().load(type.getName(), pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Host.get().store().load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = Host.get().store().find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(load(pks, Meta.get(entity).entityType));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(load(pks, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return byPk(load(entity, selectFields, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        return byPk(load(entity, selectFields, filters, orderBy));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(load(entity, null, filters));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.get(entity).entityType);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }
}
