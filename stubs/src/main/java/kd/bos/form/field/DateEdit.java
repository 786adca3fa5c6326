/* Stand-in for the platform's date field editor. */
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
