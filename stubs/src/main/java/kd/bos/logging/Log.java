/* Stand-in for the platform's log. */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Throwable e);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable e);

    void error(Throwable e);

    void debug(String msg);
}
