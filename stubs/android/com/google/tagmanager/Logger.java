// Stand-in for Google Tag Manager v3's Logger: keeps the log level it is given.
package com.google.tagmanager;

public class Logger {

    public enum LogLevel { VERBOSE }

    private LogLevel logLevel;

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
