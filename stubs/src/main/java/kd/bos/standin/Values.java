/*
 * Part of the platform stand-in: how values are typed, defaulted, compared and followed along
 * dotted paths, shared by DynamicObject, the model, the store and QFilter.
 */
package kd.bos.standin;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public final class Values {
    private Values() {
    }

    /** A base-data value not yet loaded: the referenced entity and pk. */
    public static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String entity;
        public final Object pk;

        Ref(String entity, Object pk) {
            this.entity = entity;
            this.pk = pk;
        }

        public DynamicObject resolve() {
            return Host.get().store().load(entity, pk);
        }
    }

    public static Object initial(DynamicProperty p, DynamicObject owner) {
        if (p instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) p).getItemType(), owner);
        }
        if (p.isMulBasedata()) {
            return new MulBasedataDynamicObjectCollection(p.getMulRowType(), owner);
        }
        if ("today".equals(p.getDefaultValue()) && "date".equals(p.getKind())) {
            java.util.Calendar today = java.util.Calendar.getInstance();
            today.set(java.util.Calendar.HOUR_OF_DAY, 0);
            today.set(java.util.Calendar.MINUTE, 0);
            today.set(java.util.Calendar.SECOND, 0);
            today.set(java.util.Calendar.MILLISECOND, 0);
            return today.getTime();
        }
        if (p.getDefaultValue() != null) {
            return convert(p, p.getDefaultValue(), owner);
        }
        return convert(p, null, owner);
    }

    public static Object convert(DynamicProperty p, Object v, DynamicObject owner) {
        if (v instanceof LocaleString && !(p.getPropertyType() == LocaleString.class)) {
            v = ((LocaleString) v).getLocaleValue();
        }
        switch (p.getKind()) {
            case "text":
                return v == null ? "" : v.toString();
            case "combo":
                // a combo without a default reads null until it is set
                return v == null ? null : v.toString();
            case "integer":
                return (int) toLong(v);
            case "long":
                return toLong(v);
            case "decimal":
                return toDecimal(v);
            case "boolean":
                return toBoolean(v);
            case "date":
                return toDate(v);
            case "object":
                return v;
            case "multilang":
                if (v == null) {
                    return null;
                }
                OrmLocaleValue texts = new OrmLocaleValue(null);
                if (v instanceof java.util.Map) {
                    for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) v).entrySet()) {
                        texts.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
                    }
                } else {
                    texts.setLocaleValue(v.toString());
                }
                return texts;
            case "entry":
                DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType(), owner);
                if (v != null) {
                    rows.addAll((Collection<DynamicObject>) v);
                }
                return rows;
            default:
                break;
        }
        if (p.isMulBasedata()) {
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(p.getMulRowType(), owner);
            for (Object item : items(v)) {
                if (item instanceof DynamicObject
                        && ((DynamicObject) item).getDynamicObjectType() == p.getMulRowType()) {
                    rows.add((DynamicObject) item);
                    continue;
                }
                if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                    item = ((DynamicObject) item).getRefPk("fbasedataid");
                }
                DynamicObject row = new DynamicObject(p.getMulRowType());
                row.set("fbasedataid", item);
                if (row.getRefPk("fbasedataid") != null) {
                    rows.add(row);
                }
            }
            return rows;
        }
        return ref(p.getBaseEntityId(), v);
    }

    private static List<Object> items(Object v) {
        List<Object> items = new ArrayList<>();
        if (v instanceof Collection) {
            items.addAll((Collection<?>) v);
        } else if (v instanceof Object[]) {
            for (Object o : (Object[]) v) {
                items.add(o);
            }
        } else if (v != null) {
            items.add(v);
        }
        return items;
    }

    /** A base-data value: the object itself, or a pk (0, "0", "" and null clear it). */
    public static Object ref(String entity, Object v) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() == 0 ? null : new Ref(entity, ((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty() || "0".equals(s)) {
            return null;
        }
        try {
            return new Ref(entity, Long.parseLong(s));
        } catch (NumberFormatException e) {
            return new Ref(entity, s);
        }
    }

    public static Object pkOf(Object v) {
        if (v instanceof Ref) {
            return ((Ref) v).pk;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** A deep copy of an object and its entries; with clearPk every id is 0. */
    public static DynamicObject copy(DynamicObject obj, boolean clearPk) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        for (kd.bos.dataentity.metadata.IDataEntityProperty ip : obj.getDynamicObjectType().getProperties()) {
            String name = ip.getName();
            if (ip instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    rows.add(copy(row, clearPk));
                }
            } else if (((DynamicProperty) ip).isMulBasedata()) {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    pks.add(row.getRefPk("fbasedataid"));
                }
                copy.set(name, pks);
            } else if (((DynamicProperty) ip).isBasedata()) {
                copy.set(name, obj.getRefPk(name));
            } else if (!(clearPk && "id".equals(name))) {
                copy.set(name, obj.get(name));
            }
        }
        return copy;
    }

    /** Follows a dotted path; an entry on the way gives the values of all its rows, as a list. */
    public static Object path(Object start, String path) {
        List<Object> found = new ArrayList<>();
        boolean many = walk(start, path.split("\\."), 0, found);
        return many ? found : (found.isEmpty() ? null : found.get(0));
    }

    private static boolean walk(Object cur, String[] parts, int i, List<Object> found) {
        if (i == parts.length) {
            found.add(cur);
            return false;
        }
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                walk(row, parts, i, found);
            }
            return true;
        }
        if (!(cur instanceof DynamicObject)) {
            if (cur == null) {
                found.add(null);
            }
            return false;
        }
        DynamicObject obj = (DynamicObject) cur;
        DynamicObjectType t = obj.getDynamicObjectType();
        String rest = String.join(".", java.util.Arrays.copyOfRange(parts, i, parts.length));
        if (t.getProperty(rest) != null) {
            found.add(obj.get(rest));
            return false;
        }
        if (t.getProperty(parts[i]) == null) {
            throw new IllegalArgumentException("entity " + t.getName() + " has no property " + parts[i]);
        }
        return walk(obj.get(parts[i]), parts, i + 1, found);
    }

    /** Compares two values loosely: numbers by value, references by pk, dates by time, else as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }
}
