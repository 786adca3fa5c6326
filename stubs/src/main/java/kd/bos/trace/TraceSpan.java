/* Stand-in for the platform's trace span: closing it ends nothing. */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
