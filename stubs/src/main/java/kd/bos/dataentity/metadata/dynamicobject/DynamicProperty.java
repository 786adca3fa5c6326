/*
 * Stand-in for the platform's dynamic property. The kind is the field type of the metadata file:
 * text, integer, long, decimal, boolean, date, combo, multilang (a text per language), entry, the id of
 * a referenced entity (base data), mul:<entity> (multi-select base data) or itemclass:<field> (base data
 * whose entity the named field of the same row holds).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private static final java.util.Set<String> SIMPLE = new java.util.HashSet<>(java.util.Arrays.asList(
            "text", "integer", "long", "decimal", "boolean", "date", "combo", "entry", "object", "multilang"));
    private final String name;
    private final String kind;
    private String caption;
    private Object defaultValue;
    private int ordinal;
    private DynamicObjectType parent;
    private DynamicObjectType mulRowType;
    private java.util.Map<String, String> baseQtyLink;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The referenced entity of a base-data or multi-select field, else null (also for an item-class field). */
    public String getBaseEntityId() {
        if (kind.startsWith("mul:")) {
            return kind.substring(4);
        }
        return SIMPLE.contains(kind) || getTypeField() != null ? null : kind;
    }

    /** The field that names the entity of an item-class field, else null. */
    public String getTypeField() {
        return kind.startsWith("itemclass:") ? kind.substring(10) : null;
    }

    public boolean isBasedata() {
        return getTypeField() != null || !kind.startsWith("mul:") && getBaseEntityId() != null;
    }

    public boolean isMulBasedata() {
        return kind.startsWith("mul:");
    }

    /** The row type of a multi-select field: pkid, fbasedataid (the reference) and fbasedataid_id. */
    public DynamicObjectType getMulRowType() {
        if (mulRowType == null) {
            DynamicObjectType t = new DynamicObjectType(name);
            t.addProperty(new DynamicProperty("pkid", "long"));
            t.addProperty(new DynamicProperty("fbasedataid", getBaseEntityId()));
            t.addProperty(new DynamicProperty("fbasedataid_id", "long"));
            t.setParent(parent);
            mulRowType = t;
        }
        return mulRowType;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * For a quantity field whose base quantity the host derives: the fields named "baseQty", "unit",
     * "baseUnit" and "material" in the metadata; else null.
     */
    public java.util.Map<String, String> getBaseQtyLink() {
        return baseQtyLink;
    }

    public void setBaseQtyLink(java.util.Map<String, String> baseQtyLink) {
        this.baseQtyLink = baseQtyLink;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? name : caption);
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "integer":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            case "text":
            case "combo":
                return String.class;
            case "object":
                return Object.class;
            case "multilang":
                return LocaleString.class;
            default:
                return isBasedata() ? DynamicObject.class : DynamicObjectCollection.class;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
