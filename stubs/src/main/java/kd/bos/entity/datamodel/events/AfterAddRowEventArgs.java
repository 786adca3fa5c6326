/* Stand-in for the platform's rows-added event. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final EntryProp entryProp;
    private final RowDataEntity[] rowDataEntities;

    private final int parentRow;

    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities, int parentRow) {
        super(entryProp);
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
        this.parentRow = parentRow;
    }

    /** The row of the parent entry that holds the added sub-entry rows, -1 for a top entry. */
    public int getParentRow() {
        return parentRow;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    public int getInsertRow() {
        return rowDataEntities.length == 0 ? -1 : rowDataEntities[0].getRowIndex();
    }
}
