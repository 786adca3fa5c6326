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

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows = row < 0 ? new int[0] : new int[] {row};
    }

    public void selectRows(int[] rows) {
        selectRows = rows == null ? new int[0] : rows.clone();
    }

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
}
