/*
 * Receives WebView download starts and forwards the url, user agent, content disposition and mime
 * type to WebUtilsKt.handleDownload for the activity.
 */
package app.bridge;

import android.webkit.DownloadListener;

import com.garvora.shell.MainActivity;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // contentLength is dropped; url goes through Intrinsics.checkNotNull first.
        kotlin.jvm.internal.Intrinsics.checkNotNull(url);
        WebUtilsKt.handleDownload(this.activity, url, userAgent, contentDisposition, mimeType);
    }
}
