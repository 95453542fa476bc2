package app.bridge;

/** The value of {@link FullscreenMode#defaultInstance}; it holds no state. */
public final class FullscreenModeCompanion {
}
