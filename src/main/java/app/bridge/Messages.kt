/*
 * Maps each MessageKey to one fixed string with an exhaustive when and no else branch, so a key
 * added to the enum will not compile until it gets a text here.
 */
package app.bridge

/** The app's own user-visible texts (toasts and the error page), in English. */
object Messages {
    /**
     * Lets Java callers write Messages.text(key) without going through INSTANCE.
     */
    @JvmStatic
    fun text(key: MessageKey): String = when (key) {
        MessageKey.PRESS_BACK -> "Press back again to exit"
        // The _T and _M keys pair up per error: a short title, then a longer message.
        MessageKey.OFFLINE_T -> "You are offline"
        MessageKey.OFFLINE_M -> "Check your internet connection and try again."
        MessageKey.SERVER_T -> "Something went wrong"
        MessageKey.SERVER_M -> "The page could not be loaded. Please try again later."
        MessageKey.TIMEOUT_T -> "The page is taking too long"
        MessageKey.TIMEOUT_M -> "The server did not respond in time. Please try again."
        MessageKey.SSL_T -> "Connection not secure"
        MessageKey.SSL_M -> "The secure connection to this page could not be established."
        MessageKey.RETRY -> "Try again"
        MessageKey.NO_APP -> "No app can handle this"
        MessageKey.DOWNLOADING -> "Downloading"
        MessageKey.SAVED -> "Saved"
        MessageKey.SAVE_FAILED -> "Could not save"
    }
}
