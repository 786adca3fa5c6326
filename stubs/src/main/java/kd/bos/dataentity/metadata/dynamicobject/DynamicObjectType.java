/* Stand-in for the platform's dynamic object type: a named, ordered set of properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty p) {
        IDataEntityProperty old = properties.get(p.getName());
        if (old != null) {
            properties.remove(old);
        }
        p.setParent(this);
        properties.add(p);
        for (int i = 0; i < properties.size(); i++) {
            ((DynamicProperty) properties.get(i)).setOrdinal(i);
        }
    }

    /** The type that holds this one: the bill for an entry, the entry for a sub-entry. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public String getPrimaryKeyName() {
        return "id";
    }

    @Override
    public String toString() {
        return name;
    }
}
