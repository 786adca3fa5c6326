/* Stand-in for the platform's main entity type, built from a metadata file. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType implements Cloneable {
    private static final long serialVersionUID = 1L;
    private String caption;

    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? getName() : caption);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** Every field of the bill and of its entries at any depth, by name (entries themselves left out). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, all, new LinkedHashMap<>());
        return all;
    }

    /** Every entry at any depth, by name. */
    public Map<String, EntryType> getAllEntities() {
        Map<String, EntryType> entries = new LinkedHashMap<>();
        collect(this, new LinkedHashMap<>(), entries);
        return entries;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields,
            Map<String, EntryType> entries) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                entries.put(p.getName(), ((EntryProp) p).getItemType());
                collect(((EntryProp) p).getItemType(), fields, entries);
            } else if (!"id".equals(p.getName()) && !fields.containsKey(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
    }

    /** Finds a property of the bill or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        if (getProperty(name) != null) {
            return getProperty(name);
        }
        IDataEntityProperty p = getAllFields().get(name);
        if (p == null) {
            for (Map.Entry<String, EntryType> e : getAllEntities().entrySet()) {
                if (e.getKey().equals(name)) {
                    return ((DynamicObjectType) e.getValue().getParent()).getProperty(name);
                }
            }
        }
        return p;
    }

    /** A copy with its own properties, which can take more without changing this type. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.caption = caption;
        copyProperties(this, copy);
        return copy;
    }

    private static void copyProperties(DynamicObjectType from, DynamicObjectType to) {
        for (IDataEntityProperty ip : from.getProperties()) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) ip;
            if (p instanceof EntryProp) {
                EntryType et = new EntryType(p.getName(), ((EntryProp) p).getItemType().isTree());
                et.setParent(to);
                copyProperties(((EntryProp) p).getItemType(), et);
                to.addProperty(new EntryProp(p.getName(), et));
            } else {
                kd.bos.dataentity.metadata.dynamicobject.DynamicProperty c =
                        new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(p.getName(), p.getKind());
                c.setCaption(p.getDisplayName().getLocaleValue());
                c.setDefaultValue(p.getDefaultValue());
                to.addProperty(c);
            }
        }
    }
}
