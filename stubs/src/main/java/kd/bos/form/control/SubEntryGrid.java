/* Stand-in for the platform's grid of a sub-entry. */
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
