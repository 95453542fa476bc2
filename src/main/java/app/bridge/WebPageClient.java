/*
 * Drives a WebView loaded for PrintHelper. The first finished load hands the view to printPdf once,
 * a crashed renderer is destroyed and unlinked from the host, and every resource request is routed
 * through the activity's request interceptor.
 */
package app.bridge;

import android.app.Activity;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebPageClient extends WebViewClient {
    public WebPageClient(PrintHelper host, String entryUrl) {
       this.host = host;
       this.entryUrl = entryUrl;
    }
    @Override
    public void onPageFinished(WebView view, String url) {
       Activity activity = this.host.activity;

       // The finished flag makes printPdf run once even if onPageFinished fires several times, and
       // printPdf never runs once the activity is finishing or destroyed.
       if (!this.finished && !activity.isFinishing() && !activity.isDestroyed()) {
          this.finished = true;

          this.host.printPdf(view, this.entryUrl);
       }
       return;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
       try {
          view.destroy();
       } catch (Throwable ignored) {
       }

       // The host's reference is cleared only if it still points at this crashed view, so a newer
       // view stays in place.
       WebView current = this.host.spool;
       if (current == view) {
          this.host.spool = null;
       }
       // Returning true reports the renderer crash as handled, so WebView does not end the app
       // process.
       return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
       // A null response from the router lets WebView load the request normally.
       return this.host.activity.requestInterceptor.interceptRequest(request.getUrl());
    }
    public final String entryUrl;
    public final PrintHelper host;
    public boolean finished;
}
