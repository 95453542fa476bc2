/*
 * Three ordered logging levels, with a shared default companion instance.
 */
package app.bridge;

public enum LogLevel {
    NONE,
    STATUS,
    ALL;

    public static final LogLevelCompanion defaultInstance =
            new LogLevelCompanion();
}
