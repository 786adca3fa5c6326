/*
 * Stand-in for the platform's dynamic object: the values of one record or entry row, by property.
 * Values are converted to the property's type when set; a base-data value set as a pk is loaded
 * from the stand-in's store when it is first read. get("a.b") follows references and entries.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Values;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /**
     * The pk is always the value named id here, whereas the platform reads the property that its
     * type marks as primary key.
     */
    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty p) {
        return get(p.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
                return Values.path(this, name);
            }
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        if (!values.containsKey(name)) {
            values.put(name, Values.initial(p, this));
        }
        Object v = values.get(name);
        if (v instanceof Values.Ref && p.getTypeField() != null) {
            // an item-class value loads from the entity its row names now
            String entity = getString(p.getTypeField());
            if (entity == null || entity.isEmpty()) {
                return null;
            }
            v = Values.ref(entity, ((Values.Ref) v).pk);
        }
        if (v instanceof Values.Ref) {
            DynamicObject ref = shared((Values.Ref) v);
            if (ref == null) {
                // the record is not stored: the value reads as empty but keeps its pk
                return null;
            }
            values.put(name, ref);
            v = ref;
        }
        return v;
    }

    /** The pk of a base-data value without loading it. */
    public Object getRefPk(String name) {
        Object v = values.get(name);
        if (v instanceof Values.Ref) {
            return ((Values.Ref) v).pk;
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : null;
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        Object v = Values.convert(p, value, this);
        if (p instanceof EntryProp && v != null) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                row.setParent(this);
            }
        }
        values.put(name, v);
        if ("fbasedataid".equals(name) && type.getProperty("fbasedataid_id") != null) {
            values.put("fbasedataid_id", v == null ? 0L : Values.pkOf(v));
        } else if ("fbasedataid_id".equals(name) && type.getProperty("fbasedataid") != null) {
            values.put("fbasedataid", Values.convert(type.getProperty("fbasedataid"), value, this));
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public String getString(int index) {
        return getString(type.getProperties().get(index).getName());
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public int getInt(int index) {
        return getInt(type.getProperties().get(index).getName());
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public BigDecimal getBigDecimal(int index) {
        return getBigDecimal(type.getProperties().get(index).getName());
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public boolean getBoolean(int index) {
        return getBoolean(type.getProperties().get(index).getName());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Date getDate(int index) {
        return getDate(type.getProperties().get(index).getName());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(type.getProperties().get(index).getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return getDynamicObjectCollection(type.getProperties().get(index).getName());
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** Two objects of one entity with the same pk (not 0) are equal: loaded references of one record. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DynamicObject) || type == null || ((DynamicObject) o).type == null
                || !type.getName().equals(((DynamicObject) o).type.getName()) || pkText() == null) {
            return false;
        }
        return pkText().equals(((DynamicObject) o).pkText());
    }

    @Override
    public int hashCode() {
        return pkText() == null ? System.identityHashCode(this) : (type.getName() + "#" + pkText()).hashCode();
    }

    private String pkText() {
        Object pk = values.get("id");
        return pk == null || "0".equals(pk.toString()) || "".equals(pk.toString()) ? null : pk.toString();
    }

    /** The stand-in tracks no per-value state, so initialisation brackets change nothing. */
    public void beginInit() {
    }

    public void endInit() {
    }

    /** Base data read in one data entity, by entity and pk: its rows share one object per record. */
    private transient Map<String, DynamicObject> refs;

    private DynamicObject shared(Values.Ref ref) {
        DynamicObject root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        if (root.refs == null) {
            root.refs = new HashMap<>();
        }
        return root.refs.computeIfAbsent(ref.entity + "#" + ref.pk, k -> ref.resolve());
    }
}
