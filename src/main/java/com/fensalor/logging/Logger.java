package com.fensalor.logging;

import java.util.logging.Level;

/**
 * The logger of the runtime, over java.util.logging.
 */
public class Logger {

    private java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    /**
     * Returns the logger of the given name.
     *
     * @param name the logger's name
     * @return the logger
     */
    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public Level getLevel() {
        return this.logger.getLevel();
    }

    public void setLevel(Level level) {
        this.logger.setLevel(level);
    }

    public void debug(String msg, Throwable t) {
        this.logger.log(Level.FINE, msg, t);
    }

    public void info(String msg) {
        this.logger.log(Level.INFO, msg);
    }

    public void warning(String msg) {
        this.logger.log(Level.WARNING, msg);
    }

    public void error(String msg, Throwable t) {
        this.logger.log(Level.SEVERE, msg, t);
    }
}
