/* Stand-in for the platform's entry property: a property whose value is a collection of rows. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }

    public EntryType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
