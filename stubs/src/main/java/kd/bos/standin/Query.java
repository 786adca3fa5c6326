/*
 * Part of the platform stand-in: flat queries on the store for QueryServiceHelper and DataSet. Each
 * selected path (or its alias, "path as alias" or "path alias") is a column; base data gives its pk;
 * selecting a field of an entry gives one row per entry row, and the filters see that row;
 * max/min/sum/count(path) columns fold the rows into one. The order-by may name paths that are not selected.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** The selected columns: alias to path, in order. */
    public static Map<String, String> columns(String selectFields) {
        Map<String, String> cols = new LinkedHashMap<>();
        for (String part : selectFields.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] w = s.split("\\s+");
            if (w.length >= 3 && "as".equalsIgnoreCase(w[1])) {
                cols.put(w[2], w[0]);
            } else if (w.length == 2) {
                cols.put(w[1], w[0]);
            } else {
                cols.put(w[0], w[0]);
            }
        }
        return cols;
    }

    public static List<Map<String, Object>> rows(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        Map<String, String> cols = columns(selectFields);
        Map<String, String> aggregates = aggregates(cols);
        // an order-by path that is not selected is read as a column of its own, dropped after the sort
        List<String> orderOnly = new ArrayList<>();
        for (String part : orderBy == null || !aggregates.isEmpty() ? new String[0] : orderBy.split(",")) {
            String path = part.trim().split("\\s+")[0];
            if (!path.isEmpty() && !cols.containsKey(path) && !cols.containsValue(path)) {
                cols.put(path, path);
                orderOnly.add(path);
            }
        }
        DynamicObjectType type = Meta.get(entity).entityType;
        List<String> entries = new ArrayList<>();
        for (String path : cols.values()) {
            String prefix = "";
            DynamicObjectType t = type;
            for (String part : path.split("\\.")) {
                DynamicProperty p = t.getProperty(part);
                if (!(p instanceof EntryProp)) {
                    break;
                }
                prefix = prefix.isEmpty() ? part : prefix + "." + part;
                if (!entries.contains(prefix)) {
                    entries.add(prefix);
                }
                t = ((EntryProp) p).getItemType();
            }
        }
        Collections.sort(entries, Comparator.comparingInt(String::length));
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject record : Host.get().store().loadAll(entity)) {
            expand(record, entries, 0, new LinkedHashMap<>(), cols, filters, out);
        }
        if (!aggregates.isEmpty()) {
            out = aggregate(out, aggregates);
        }
        sort(out, aliased(orderBy, cols));
        for (Map<String, Object> row : out) {
            row.keySet().removeAll(orderOnly);
        }
        return top > 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    private static void expand(DynamicObject record, List<String> entries, int i, Map<String, DynamicObject> bound,
            Map<String, String> cols, QFilter[] filters, List<Map<String, Object>> out) {
        if (i == entries.size()) {
            if (QFilter.matchAll(record, bound, filters)) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (Map.Entry<String, String> c : cols.entrySet()) {
                    row.put(c.getKey(), plain(value(record, c.getValue(), bound)));
                }
                out.add(row);
            }
            return;
        }
        String entry = entries.get(i);
        int dot = entry.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? record : bound.get(entry.substring(0, dot));
        DynamicObjectCollection rows = owner == null ? new DynamicObjectCollection()
                : owner.getDynamicObjectCollection(entry.substring(dot + 1));
        if (rows.isEmpty()) {
            expand(record, entries, i + 1, bound, cols, filters, out);
            return;
        }
        for (DynamicObject row : rows) {
            Map<String, DynamicObject> next = new LinkedHashMap<>(bound);
            next.put(entry, row);
            expand(record, entries, i + 1, next, cols, filters, out);
        }
    }

    /** Columns "max(path)", "min(path)", "sum(path)" or "count(path)": alias to function; the column is left with its path. */
    private static Map<String, String> aggregates(Map<String, String> cols) {
        Map<String, String> aggregates = new LinkedHashMap<>();
        for (Map.Entry<String, String> c : cols.entrySet()) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(max|min|sum|count)\\((.+)\\)")
                    .matcher(c.getValue());
            if (m.matches()) {
                aggregates.put(c.getKey(), m.group(1).toLowerCase());
                c.setValue(m.group(2).trim());
            }
        }
        return aggregates;
    }

    /** Folds all rows into one, as a query with aggregates and no grouping does (null where no row has a value). */
    private static List<Map<String, Object>> aggregate(List<Map<String, Object>> rows, Map<String, String> aggregates) {
        Map<String, Object> one = new LinkedHashMap<>();
        for (Map.Entry<String, String> a : aggregates.entrySet()) {
            Object result = "count".equals(a.getValue()) ? (Object) 0L : null;
            for (Map<String, Object> row : rows) {
                Object v = row.get(a.getKey());
                if (v == null) {
                    continue;
                }
                switch (a.getValue()) {
                    case "max":
                        result = result == null || Values.compare(v, result) > 0 ? v : result;
                        break;
                    case "min":
                        result = result == null || Values.compare(v, result) < 0 ? v : result;
                        break;
                    case "sum":
                        result = result == null ? Values.toDecimal(v) : Values.toDecimal(result).add(Values.toDecimal(v));
                        break;
                    default:
                        result = (Long) result + 1;
                        break;
                }
            }
            one.put(a.getKey(), result);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        out.add(one);
        return out;
    }

    /** The value at a path, with entry rows taken from the bound rows. */
    private static Object value(DynamicObject record, String path, Map<String, DynamicObject> bound) {
        Object cur = record;
        String prefix = "";
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject) cur;
            String name = parts[i];
            if (obj.getDynamicObjectType().getProperty(name) == null && name.endsWith("_id")) {
                return obj.getRefPk(name.substring(0, name.length() - 3));
            }
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = obj.getDynamicObjectType().getProperty(name);
            boolean last = i == parts.length - 1 || (i == parts.length - 2 && "id".equals(parts[i + 1]));
            if (last && p != null && p.isBasedata()) {
                // a reference reads as the pk it holds (0 when empty), as a foreign key column
                Object pk = obj.getRefPk(name);
                return pk == null ? 0L : pk;
            }
            cur = obj.get(name);
            prefix = prefix.isEmpty() ? name : prefix + "." + name;
            if (cur instanceof DynamicObjectCollection && obj.getDynamicObjectType().getProperty(name) instanceof EntryProp) {
                cur = bound.get(prefix);
            }
        }
        return cur;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    /** The order-by with each selected path that has an alias written as that alias. */
    private static String aliased(String orderBy, Map<String, String> cols) {
        if (orderBy == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+", 2);
            for (Map.Entry<String, String> c : cols.entrySet()) {
                if (c.getValue().equals(w[0]) && !cols.containsKey(w[0])) {
                    w[0] = c.getKey();
                }
            }
            sb.append(sb.length() > 0 ? "," : "").append(String.join(" ", w));
        }
        return sb.toString();
    }

    static void sort(List<Map<String, Object>> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            String key = w[0];
            Comparator<Map<String, Object>> c = (a, b) -> Values.compare(a.get(key), b.get(key));
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    /** The rows as a collection of flat objects, one property a column. */
    public static DynamicObjectCollection collection(List<Map<String, Object>> rows, String selectFields) {
        DynamicObjectType type = new DynamicObjectType("queryrow");
        for (String alias : columns(selectFields).keySet()) {
            type.addProperty(new DynamicProperty(alias, "object"));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Map<String, Object> r : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (Map.Entry<String, Object> e : r.entrySet()) {
                obj.set(e.getKey(), e.getValue());
            }
            out.add(obj);
        }
        return out;
    }
}
