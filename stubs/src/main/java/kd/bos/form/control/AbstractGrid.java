/* Stand-in for the platform's grid base: the grid's selected rows, kept apart from the model's current row. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    protected int[] selectRows = new int[0];
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<CellClickListener> cellClickListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public String getEntryKey() {
        return key;
    }

    /** The selected rows that the entry still has (deleting rows drops them from the selection). */
    public int[] getSelectRows() {
        if (view == null || view.getModel().getDataEntityType().getAllEntities().get(key) == null) {
            return selectRows.clone();
        }
        int count = view.getModel().getEntryRowCount(key);
        return java.util.Arrays.stream(selectRows).filter(r -> r >= 0 && r < count).toArray();
    }

    public void selectRows(int row) {
        selectRows = row < 0 ? new int[0] : new int[] {row};
    }

    public void selectRows(int[] rows) {
        selectRows = rows == null ? new int[0] : rows.clone();
    }

    /**
     * The focusRow argument is ignored in this stub, which only replaces the selection; the
     * platform also moves the grid's focus to that row.
     */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addCellClickListener(CellClickListener listener) {
        if (!cellClickListeners.contains(listener)) {
            cellClickListeners.add(listener);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperLinkListeners.contains(listener)) {
            hyperLinkListeners.add(listener);
        }
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    public void fireRowClick(int row) {
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    private final List<kd.bos.form.control.events.EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public void selectRows(int row, boolean clearOthers) {
        selectRows(row);
    }

    /** Moves the focus to a cell: the row becomes the entry's current row. */
    public void focusCell(int row, String fieldKey) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        state.put("focusCell", fieldKey + "#" + row);
    }

    /** The client's state of the grid: its focused row. */
    public GridState getEntryState() {
        return new GridState(view.getModel().getEntryCurrentRowIndex(key), getSelectRows());
    }

    /** The rows the grid shows. */
    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        state.put(fieldKey + "." + property, value);
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            state.put("lock#" + row, lock);
        }
    }

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        if (!bindListeners.contains(listener)) {
            bindListeners.add(listener);
        }
    }

    public List<kd.bos.form.control.events.EntryGridBindDataListener> getBindListeners() {
        return bindListeners;
    }

    /** The editors of the entry's fields. */
    public List<kd.bos.form.field.FieldEdit> getFieldEdits() {
        List<kd.bos.form.field.FieldEdit> edits = new ArrayList<>();
        kd.bos.entity.EntryType type = view.getModel().getDataEntityType().getAllEntities().get(key);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            Control c = view.getControl(p.getName());
            if (c instanceof kd.bos.form.field.FieldEdit) {
                edits.add((kd.bos.form.field.FieldEdit) c);
            }
        }
        return edits;
    }

    /** A click on a row, as the client reports it: the row becomes current and selected. */
    public void entryRowClick(int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        selectRows(row);
        fireRowClick(row);
    }

    /** The client's grid state. */
    public static class GridState {
        private final int focusRow;
        private final int[] selectedRows;

        public GridState(int focusRow, int[] selectedRows) {
            this.focusRow = focusRow;
            this.selectedRows = selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }

    /** The rows a grid shows. */
    public static class EntryData {
        private final kd.bos.dataentity.entity.DynamicObject[] dataEntitys;

        public EntryData(kd.bos.dataentity.entity.DynamicObject[] dataEntitys) {
            this.dataEntitys = dataEntitys;
        }

        public kd.bos.dataentity.entity.DynamicObject[] getDataEntitys() {
            return dataEntitys;
        }
    }
}
