/* Stand-in for the platform's unit field editor. */
package kd.bos.form.field;

public class UnitEdit extends BasedataEdit {
}
