/*
 * Routes every service worker resource request through the activity's WebRequestInterceptor,
 * passing only the request URL to interceptRequest and returning its response.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.garvora.shell.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceWorkerInterceptor extends ServiceWorkerClient {
    public final MainActivity activity;

    public ServiceWorkerInterceptor(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        // Method, headers and other request details are not passed on, so only the URL decides the
        // response.
        Uri url = request.getUrl();
        Intrinsics.checkNotNullExpressionValue(url, "getUrl(...)");
        return this.activity.requestInterceptor.interceptRequest(url);
    }
}
