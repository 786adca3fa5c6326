/* Stand-in for the platform's entry grid. */
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {

    public void setMustInput(String fieldKey, Boolean mustInput) {
        state.put(fieldKey + ".mustInput", mustInput);
    }

    /** Sets cell styles: each one is kept in the grid's state as "<fieldKey>#<row>.foreColor". */
    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        for (kd.bos.entity.report.CellStyle style : styles) {
            state.put(style.getFieldKey() + "#" + style.getRow() + ".foreColor", style.getForeColor());
        }
    }
}
