/*
 * Stand-in for the platform's query filter, evaluated on the stand-in's stored records: dotted
 * paths through references and entries (true when any entry row passes, or the bound row where a
 * query expands the entry), = != <> > >= < <= in, not in, like, is null, is not null, and/or; a
 * number in place of the property is a constant ("1 = 1").
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, "%" + value + "%");
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static boolean matchAll(DynamicObject obj, QFilter... filters) {
        return matchAll(obj, Collections.emptyMap(), filters);
    }

    public static boolean matchAll(DynamicObject obj, Map<String, DynamicObject> bound, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean matches(DynamicObject obj) {
        return matches(obj, Collections.emptyMap());
    }

    /** The nested filters are folded in left to right, each with its own and/or. */
    public boolean matches(DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean result = test(obj, bound);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(obj, bound);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean test(DynamicObject obj, Map<String, DynamicObject> bound) {
        if (property.matches("\\d+")) {
            return passes(Long.valueOf(property));
        }
        List<Object> values = new ArrayList<>();
        collect(obj, property.split("\\."), 0, "", bound, values);
        for (Object v : values) {
            if (passes(v)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object cur, String[] parts, int i, String prefix, Map<String, DynamicObject> bound,
            List<Object> out) {
        if (i == parts.length || !(cur instanceof DynamicObject || cur instanceof DynamicObjectCollection)) {
            out.add(i == parts.length ? cur : null);
            return;
        }
        if (cur instanceof DynamicObjectCollection) {
            DynamicObject row = bound.get(prefix);
            if (row != null) {
                collect(row, parts, i, prefix, bound, out);
            } else if (((DynamicObjectCollection) cur).isEmpty()) {
                out.add(null);
            } else {
                for (DynamicObject r : (DynamicObjectCollection) cur) {
                    collect(r, parts, i, prefix, bound, out);
                }
            }
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        DynamicObjectType t = obj.getDynamicObjectType();
        String rest = String.join(".", Arrays.copyOfRange(parts, i, parts.length));
        if (t.getProperty(rest) != null) {
            // a reference is compared by the pk it holds, as a foreign key, whether or not the record exists
            out.add(t.getProperty(rest).isBasedata() ? fk(obj, rest) : obj.get(rest));
            return;
        }
        String name = parts[i];
        if (i == parts.length - 2 && "id".equals(parts[i + 1]) && t.getProperty(name) != null
                && t.getProperty(name).isBasedata()) {
            out.add(fk(obj, name));
            return;
        }
        if (t.getProperty(name) == null && name.endsWith("_id") && i == parts.length - 1) {
            out.add(Values.pkOf(obj.get(name.substring(0, name.length() - 3))));
            return;
        }
        String next = prefix.isEmpty() ? name : prefix + "." + name;
        collect(obj.get(name), parts, i + 1, next, bound, out);
    }

    /** The pk a reference holds, 0 when empty, as the platform keeps a foreign key. */
    private static Object fk(DynamicObject obj, String name) {
        Object pk = obj.getRefPk(name);
        return pk == null ? 0L : pk;
    }

    private boolean passes(Object v) {
        switch (cp) {
            case "=":
                return Values.same(v, value);
            case "!=":
            case "<>":
                return !Values.same(v, value);
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return v != null && likeText(v.toString(), String.valueOf(value));
            case "not like":
                return v == null || !likeText(v.toString(), String.valueOf(value));
            case "is null":
                return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0);
            case "is not null":
                return !(v == null || "".equals(v));
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private boolean in(Object v) {
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            items = list;
        } else {
            items = Collections.singletonList(value);
        }
        for (Object item : items) {
            if (Values.same(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean likeText(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return text.matches("(?s)" + re);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (!cp.startsWith("is")) {
            sb.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }

    public String toSerializedString() {
        return toString();
    }
}
