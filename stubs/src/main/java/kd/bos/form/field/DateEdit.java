/* Stand-in for the platform's date field editor. */
package kd.bos.form.field;

public class DateEdit extends FieldEdit {

    public void hideTips() {
        state.remove("tips");
    }
}
