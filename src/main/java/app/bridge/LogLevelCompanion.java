package app.bridge;

/** The value of {@link LogLevel#defaultInstance}; it holds no state. */
public final class LogLevelCompanion {
}
