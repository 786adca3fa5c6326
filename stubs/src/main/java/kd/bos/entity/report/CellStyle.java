/* Stand-in for the platform's cell style of a grid: the fore colour of one cell. */
package kd.bos.entity.report;

public class CellStyle {
    private String foreColor;
    private String fieldKey;
    private int row;

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    /** Applies the settings; the stand-in keeps them as they are. */
    public void setStyles() {
    }
}
