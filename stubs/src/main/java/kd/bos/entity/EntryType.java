/* Stand-in for the platform's entry type: the row type of an entry (or of a tree entry). */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;
    private final boolean tree;

    public EntryType(String name, boolean tree) {
        super(name);
        this.tree = tree;
    }

    public boolean isTree() {
        return tree;
    }

    private int defaultRows;

    /** The rows a new bill starts with (metadata "rows"). */
    public int getDefaultRows() {
        return defaultRows;
    }

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }
}
