/* Stand-in for the platform's tracer: a span that records nothing. */
package kd.bos.trace;

public class Tracer {
    /**
     * The type and name are ignored; each call gives a new span.
     */
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
