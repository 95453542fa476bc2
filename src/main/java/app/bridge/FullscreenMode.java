/*
 * Which system bars fullscreen hides: none, the status bar only, or all; with a shared default companion instance.
 */
package app.bridge;

public enum FullscreenMode {
    NONE,
    STATUS,
    ALL;

    public static final FullscreenModeCompanion defaultInstance =
            new FullscreenModeCompanion();
}
