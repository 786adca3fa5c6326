/* Stand-in for the platform's log factory: messages go to java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String msg) {
                logger.info(msg);
            }

            public void info(String msg, Throwable e) {
                logger.log(Level.INFO, msg, e);
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(String msg, Throwable e) {
                logger.log(Level.SEVERE, msg, e);
            }

            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }

            public void debug(String msg) {
                logger.fine(msg);
            }
        };
    }
}
