/*
 * Part of the platform stand-in: the in-memory store behind the data service helpers. Records are
 * kept per entity in the raw form of the data file (references by id, entries as lists of rows);
 * loading builds fresh objects, saving gives new ids from the store's sequence and writes back.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class Store {
    private final Map<String, Map<Object, JSONObject>> tables = new LinkedHashMap<>();
    private long sequence = 100000L;

    /** Loads records from data-file text: { "entity": [ {"id": 1, ...} ] }. */
    public void loadJson(String text) {
        JSONObject data = JSON.parseObject(text, Feature.OrderedField);
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                JSONObject raw = rows.getJSONObject(i);
                learn(Meta.get(entity), Meta.get(entity).entityType, raw);
                table(entity).put(key(raw.get("id")), raw);
                seen(raw);
            }
        }
    }

    /** An entity without a metadata file takes the fields its records bring. */
    private static void learn(Meta meta, DynamicObjectType type, JSONObject raw) {
        if (meta.declared) {
            return;
        }
        for (String k : raw.keySet()) {
            if (type.getProperty(k) == null) {
                Object v = raw.get(k);
                String kind = v instanceof Boolean ? "boolean"
                        : v instanceof BigDecimal ? "decimal" : v instanceof Number ? "long" : "text";
                type.addProperty(new DynamicProperty(k, kind));
            }
        }
    }

    private void seen(JSONObject raw) {
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            if ("id".equals(e.getKey()) && e.getValue() instanceof Number) {
                sequence = Math.max(sequence, ((Number) e.getValue()).longValue());
            } else if (e.getValue() instanceof JSONArray) {
                for (Object o : (JSONArray) e.getValue()) {
                    if (o instanceof JSONObject) {
                        seen((JSONObject) o);
                    }
                }
            }
        }
    }

    private Map<Object, JSONObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String) {
            try {
                return Long.parseLong((String) pk);
            } catch (NumberFormatException e) {
                return pk;
            }
        }
        return pk instanceof DynamicObject ? key(((DynamicObject) pk).getPkValue()) : pk;
    }

    public long nextId() {
        return ++sequence;
    }

    public DynamicObject load(String entity, Object pk) {
        JSONObject raw = table(entity).get(key(pk));
        if (raw == null) {
            return null;
        }
        DynamicObject obj = build(Meta.get(entity).entityType, raw, null);
        return obj;
    }

    /** Loads a record into objects of the given type (a form's own copy of its entity's type). */
    public DynamicObject load(DynamicObjectType type, Object pk) {
        JSONObject raw = table(type.getName()).get(key(pk));
        return raw == null ? null : build(type, raw, null);
    }

    public List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> all = new ArrayList<>();
        for (JSONObject raw : new ArrayList<>(table(entity).values())) {
            all.add(build(Meta.get(entity).entityType, raw, null));
        }
        return all;
    }

    /** The records of an entity that pass all the filters. */
    public List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : loadAll(entity)) {
            if (QFilter.matchAll(obj, filters)) {
                found.add(obj);
            }
        }
        return found;
    }

    public boolean contains(String entity, Object pk) {
        return table(entity).containsKey(key(pk));
    }

    private DynamicObject build(DynamicObjectType type, JSONObject raw, DynamicObject parent) {
        DynamicObject obj = new DynamicObject(type);
        obj.setParent(parent);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            Object v = raw.get(p.getName());
            if (v == null && "combo".equals(p.getKind())) {
                // a stored record's combo column holds text: its default or empty, not null
                obj.set(p.getName(), p.getDefaultValue() == null ? "" : p.getDefaultValue());
                continue;
            }
            if (!raw.containsKey(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                JSONArray list = (JSONArray) v;
                for (int i = 0; list != null && i < list.size(); i++) {
                    rows.add(build(((EntryProp) p).getItemType(), list.getJSONObject(i), obj));
                }
            } else {
                obj.set(p.getName(), v instanceof JSONArray ? new ArrayList<>((JSONArray) v) : v);
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** Saves objects (new ids where the id is 0) and returns them, now marked as stored. */
    public void save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            table(obj.getDynamicObjectType().getName()).put(key(obj.getPkValue()), raw(obj));
            markStored(obj);
        }
    }

    public void delete(String entity, Object pk) {
        table(entity).remove(key(pk));
    }

    private void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || Values.toLong(pk) == 0L) {
            obj.set("id", nextId());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private void markStored(DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    markStored(row);
                }
            }
        }
    }

    private static JSONObject raw(DynamicObject obj) {
        JSONObject raw = new JSONObject(true);
        for (IDataEntityProperty ip : obj.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String name = p.getName();
            if (p instanceof EntryProp) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    rows.add(raw(row));
                }
                raw.put(name, rows);
            } else if (p.isMulBasedata()) {
                JSONArray pks = new JSONArray();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    pks.add(row.getRefPk("fbasedataid"));
                }
                raw.put(name, pks);
            } else if (p.isBasedata()) {
                raw.put(name, obj.getRefPk(name));
            } else {
                raw.put(name, obj.get(name));
            }
        }
        return raw;
    }

    /** The stored records of an entity as text, one a line, for the runner's store command. */
    public List<String> dump(String entity, QFilter filter) {
        List<String> lines = new ArrayList<>();
        for (DynamicObject obj : loadAll(entity)) {
            if (filter == null || filter.matches(obj)) {
                lines.add(JSON.toJSONStringWithDateFormat(raw(obj), "yyyy-MM-dd"));
            }
        }
        return lines;
    }

    public static Date date(Object v) {
        return Values.toDate(v);
    }

    public Collection<String> entities() {
        return tables.keySet();
    }

    /** A copy of every stored record, for a transaction to roll back to (the id sequence runs on). */
    public Object snapshot() {
        Map<String, Map<Object, JSONObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, JSONObject>> t : tables.entrySet()) {
            Map<Object, JSONObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, JSONObject> r : t.getValue().entrySet()) {
                rows.put(r.getKey(), (JSONObject) deepCopy(r.getValue()));
            }
            copy.put(t.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public void restore(Object snapshot) {
        tables.clear();
        tables.putAll((Map<String, Map<Object, JSONObject>>) snapshot);
    }

    private static Object deepCopy(Object v) {
        if (v instanceof Map) {
            JSONObject copy = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                copy.put(String.valueOf(e.getKey()), deepCopy(e.getValue()));
            }
            return copy;
        }
        if (v instanceof List) {
            JSONArray copy = new JSONArray();
            for (Object o : (List<?>) v) {
                copy.add(deepCopy(o));
            }
            return copy;
        }
        return v;
    }
}
