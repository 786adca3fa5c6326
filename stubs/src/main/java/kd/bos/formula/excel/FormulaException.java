/* Stand-in for the platform's formula exception: a formula that does not parse or run. */
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
