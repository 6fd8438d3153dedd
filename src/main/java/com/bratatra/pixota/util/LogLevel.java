package com.bratatra.pixota.util;

/**
 * Log levels of the Logger, from the most to the least verbose.
 */
public final class LogLevel {

    public static final int DEBUG = 0;
    /**
     * A debug message prints only while the logger's level is DEBUG.
     */
    public static final int ERROR = 1;

    private LogLevel() {
    }
}
