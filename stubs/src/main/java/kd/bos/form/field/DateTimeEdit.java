/* Stand-in for the platform's date-time field editor. */
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {

    public String getFormatString() {
        return "yyyy-MM-dd HH:mm:ss";
    }
}
