/* Stand-in for the platform's entry grid. */
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {

    public void setMustInput(String fieldKey, Boolean mustInput) {
        state.put(fieldKey + ".mustInput", mustInput);
    }

    /** One row's cell required or not, with its tip: kept in the grid's state as "<fieldKey>#<row>.mi" and ".mustInputTip". */
    public void setMustInput(String fieldKey, int row, boolean mustInput, String tip) {
        state.put(fieldKey + "#" + row + ".mi", mustInput);
        state.put(fieldKey + "#" + row + ".mustInputTip", tip);
    }

    /** What the grid keeps for one cell, keyed by what follows "<fieldKey>#<row>.". */
    public java.util.Map<String, Object> getCellState(String fieldKey, int row) {
        java.util.Map<String, Object> cell = new java.util.LinkedHashMap<>();
        String prefix = fieldKey + "#" + row + ".";
        for (java.util.Map.Entry<String, Object> e : state.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                cell.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        return cell;
    }

    /** The values a row shows, in the order of its type's fields (base data by pk), as the client gets them. */
    public java.util.List<Object> getRowBindValue(kd.bos.form.BindingContext ctx) {
        java.util.List<Object> values = new java.util.ArrayList<>();
        kd.bos.dataentity.entity.DynamicObject row = (kd.bos.dataentity.entity.DynamicObject) ctx.getDataEntity();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : ctx.getEntityType().getProperties()) {
            if (!(p instanceof kd.bos.entity.property.EntryProp)) {
                values.add(kd.bos.standin.Values.pkOf(row.get(p.getName())));
            }
        }
        return values;
    }

    /** Sets cell styles: each one is kept in the grid's state as "<fieldKey>#<row>.foreColor". */
    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        for (kd.bos.entity.report.CellStyle style : styles) {
            state.put(style.getFieldKey() + "#" + style.getRow() + ".foreColor", style.getForeColor());
        }
    }
}
