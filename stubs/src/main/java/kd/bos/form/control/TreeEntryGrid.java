/* Stand-in for the platform's tree entry grid. */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void setCollapse(boolean collapse) {
        state.put("collapse", collapse);
    }

    public void expand(int row) {
        state.put("expand#" + row, true);
    }
}
