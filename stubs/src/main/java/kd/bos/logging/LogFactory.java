/*
 * Stand-in for the platform's log factory: java.util.logging, with {} placeholders filled in.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
        }
    }

    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return new Log() {
            @Override
            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }

            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String format, Object... args) {
                logger.info(() -> fill(format, args));
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String format, Object... args) {
                Throwable error = args.length > 0 && args[args.length - 1] instanceof Throwable
                        ? (Throwable) args[args.length - 1] : null;
                logger.log(Level.SEVERE, fill(format, args), error);
            }

            @Override
            public void error(String message, Throwable error) {
                logger.log(Level.SEVERE, message, error);
            }
        };
    }

    static String fill(String format, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(format, from, at).append(arg);
            from = at + 2;
        }
        return text.append(format.substring(from)).toString();
    }
}
