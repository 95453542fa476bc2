package app.bridge;

/** Keys of the user-visible texts in {@link Messages}. */
public enum MessageKey {
    PRESS_BACK,
    OFFLINE_T,
    OFFLINE_M,
    SERVER_T,
    SERVER_M,
    TIMEOUT_T,
    TIMEOUT_M,
    SSL_T,
    SSL_M,
    RETRY,
    NO_APP,
    DOWNLOADING,
    SAVED,
    SAVE_FAILED
}
