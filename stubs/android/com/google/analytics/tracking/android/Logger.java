// Stand-in for Google Analytics v3's Logger: keeps the log level it is given.
package com.google.analytics.tracking.android;

public class Logger {

    public enum LogLevel { VERBOSE }

    private LogLevel logLevel;

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
