// Stand-in for the taurus framework (com.taurus.core.util): a logger with "{}" placeholders,
// over slf4j.
package com.taurus.core.util;

import org.slf4j.LoggerFactory;

public class Logger {
    private final org.slf4j.Logger log;

    private Logger(Class<?> cls) {
        log = LoggerFactory.getLogger(cls);
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls);
    }

    public void debug(String msg, Object... params) {
        log.debug(msg, params);
    }

    public void info(String msg, Object... params) {
        log.info(msg, params);
    }

    public void warn(String msg, Object... params) {
        log.warn(msg, params);
    }

    public void error(String msg, Object... params) {
        log.error(msg, params);
    }

    public void error(String msg, Throwable t) {
        log.error(msg, t);
    }

    public void error(Throwable t) {
        log.error(String.valueOf(t), t);
    }
}
