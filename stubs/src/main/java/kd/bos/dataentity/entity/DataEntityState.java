/* Stand-in for the platform's data-entity state: whether the object came from the store, and change marks. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean fromDatabase;
    private boolean bizChanged;
    private final Set<Integer> unchanged = new HashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            unchanged.remove(ordinal);
        } else {
            unchanged.add(ordinal);
        }
    }
}
