/* Stand-in for the platform's entry grid. */
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
