/* Stand-in for the platform's binding context: the data entity (and its row index) that a control binds to. */
package kd.bos.form;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BindingContext {
    private final IDataEntityType entityType;
    private final Object dataEntity;
    private final int rowIndex;

    public BindingContext(IDataEntityType entityType, Object dataEntity, int rowIndex) {
        this.entityType = entityType;
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public IDataEntityType getEntityType() {
        return entityType;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
