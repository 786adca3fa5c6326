/* Stand-in for the platform's grid bind-data listener. */
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
