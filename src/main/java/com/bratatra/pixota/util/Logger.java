/*
 * Prints messages to standard output, prefixed with the logger's name and the level. getLogger
 * builds a new instance on each call, so a level set on one logger does not change the others.
 */
package com.bratatra.pixota.util;

/**
 * Named logger writing to the console.
 */
public final class Logger {

    private final String name;
    private int level = LogLevel.DEBUG;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Prints only while the level is DEBUG; after setLevel(ERROR), debug messages are dropped.
     */
    public void debug(String message) {
        if (level <= LogLevel.DEBUG) {
            System.out.println(name + " DEBUG " + message);
        }
    }

    /**
     * Errors are printed at every level.
     */
    public void error(String message) {
        System.out.println(name + " ERROR " + message);
    }
}
