/* Stand-in for the platform's parameter of the field-tree builder: the entity and whether pk fields are shown. */
package kd.bos.designer.botp;

import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType entityType;
    private boolean includePKField;

    public BillTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
