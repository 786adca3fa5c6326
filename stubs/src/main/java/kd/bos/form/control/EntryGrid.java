/* Stand-in for the platform's entry grid. */
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {

    public void setMustInput(String fieldKey, Boolean mustInput) {
        state.put(fieldKey + ".mustInput", mustInput);
    }
}
