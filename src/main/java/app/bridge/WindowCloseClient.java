/*
 * Destroys a WebView when its page asks to close the window, ignoring any exception that destroy
 * throws.
 */
package app.bridge;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class WindowCloseClient extends WebChromeClient {
    @Override // android.webkit.WebChromeClient
    public final void onCloseWindow(WebView webView) {
        try {
            webView.destroy();
        } catch (Throwable ignored) {
        }
    }
}
