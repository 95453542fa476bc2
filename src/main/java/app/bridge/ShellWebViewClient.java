/*
 * Routes WebView callbacks for the shell's main browser and for a throwaway popup WebView, with
 * the behavior chosen by the mode field. Most callbacks fall back to the WebViewClient defaults
 * unless mode is 1, while shouldOverrideUrlLoading and onRenderProcessGone special-case mode 0 and
 * treat every other mode like 1. For mode 1, onPageStarted and onPageFinished bracket each
 * navigation and share MainActivity state such as currentUrl, showingFailedPage, blockPageShown
 * and the mainHandler queue that holds the page-timeout task. The error callbacks turn main-frame
 * failures into error pages, and onReceivedError also rolls back an update on trial, which
 * onPageFinished would otherwise confirm. shouldInterceptRequest relays proxy requests through
 * HttpProxy and hands all other requests to the activity's WebRequestInterceptor, and
 * shouldOverrideUrlLoading decides which links stay in the WebView, leave the app or start
 * downloads.
 */
package app.bridge;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvora.shell.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import app.shell.ShellUtils;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

// WebViewClient for the shell. Mode 1 serves the main WebView: it injects config scripts,
// shows error pages for main-frame, HTTP and SSL errors, runs the local HTTP proxy and routes links.
// Mode 0 serves a throwaway WebView: its first navigation is forwarded, then it is destroyed.
public final class ShellWebViewClient extends WebViewClient {
    /**
     * Value 1 enables every main-WebView path below, and 0 turns link handling and renderer loss
     * into forward-then-destroy; any other value gets default callbacks except in those two
     * methods, which treat it like 1.
     */
    public final int mode;
    /**
     * Holds all the state the mode-1 callbacks read and write; apart from these two final fields
     * the client keeps nothing of its own.
     */
    public final MainActivity activity;

    public ShellWebViewClient(MainActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        if (mode != 1) {
            super.doUpdateVisitedHistory(webView, url, isReload);
            return;
        }
        // A null URL leaves currentUrl at its last value, but it is still passed to
        // updateSecurityBar.
        MainActivity mainActivity = this.activity;
        if (url != null) {
            mainActivity.currentUrl = url;
        }
        ShellUtils.updateUrlBar(mainActivity, url);
    }

    @Override
    public void onPageCommitVisible(WebView webView, String url) {
        if (mode != 1) {
            super.onPageCommitVisible(webView, url);
            return;
        }
        // The new page's content is visible, so the timeout task posted by onPageStarted is
        // dropped; passing null clears every callback and message on mainHandler, not only that
        // task.
        this.activity.mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        if (mode != 1) {
            super.onPageFinished(webView, url);
            return;
        }
        // The body runs inside a try so that checked exceptions, such as those from
        // JSONObject.put, can leave through rethrowUnchecked, because this override cannot declare
        // them.
        try {
            MainActivity mainActivity = this.activity;
            Handler mainHandler = mainActivity.mainHandler;
            WebRequestInterceptor router = mainActivity.requestInterceptor;
            // Clears the timeout again, so a finished load never triggers it even if
            // onPageCommitVisible did not run first.
            mainHandler.removeCallbacksAndMessages(null);
            mainActivity.getChrome().applyState(url, webView.getTitle(), webView.canGoBack());
            // View.GONE hides the bar that onPageStarted showed.
            mainActivity.getProgress().setVisibility(View.GONE);
            ShellUtils.hideRefreshSpinner(mainActivity);
            // The flag is set when the error page itself finishes; URLs caught by the data: check
            // take neither branch and leave it untouched.
            if (Intrinsics.areEqual(url, "https://appassets.androidplatform.net/__fhta/error")) {
                mainActivity.showingFailedPage = true;
            } else if (url != null && !StringsKt.startsWith(url, "data:", false)) {
                if (mainActivity.showingFailedPage) {
                    // While the error page is up, a finished URL that matches failedUrl after both
                    // go through StringsKt.trimEnd with '/' keeps the flag set, which stops the trial
                    // confirmation further down; any other URL clears it.
                    if (!Intrinsics.areEqual(StringsKt.trimEnd(url, '/'), mainActivity.failedUrl != null ? StringsKt.trimEnd(mainActivity.failedUrl, '/') : null)) {
                        mainActivity.showingFailedPage = false;
                    }
                } else {
                    mainActivity.showingFailedPage = false;
                }
            }
            if (!Intrinsics.areEqual(url, "https://appassets.androidplatform.net/__fhta/error") && (url == null || !StringsKt.startsWith(url, "data:", false))) {
                // The bridge script, injected CSS, the long-press guard and the user JS are joined
                // into one string, so a single evaluateJavascript call runs them in that order,
                // and nothing runs when all four are absent.
                StringBuilder script = new StringBuilder();
                if (mainActivity.getConfig().getJsBridgeEnabled()) {
                    script.append(router.injectedScript.getValue());
                }
                String css = mainActivity.getConfig().json.optString("injectCss", "");
                if (!StringsKt.isBlank(css)) {
                    // The style element gets the id __fhta_css, and the script returns early if
                    // that id already exists, so repeated onPageFinished calls for one document
                    // add the CSS only once.
                    script.append("(function(){if(document.getElementById('__fhta_css'))return;var s=document.createElement('style');s.id='__fhta_css';s.textContent=");
                    String cssToQuote = mainActivity.getConfig().json.optString("injectCss", "");
                    // JSONObject.quote turns the CSS into a quoted and escaped string literal, so
                    // quotes, backslashes and newlines in the config stay inside the literal.
                    script.append(JSONObject.quote(cssToQuote));
                    script.append(";(document.head||document.documentElement).appendChild(s);})();");
                }
                if (mainActivity.getConfig().json.optBoolean("disableLongPress", false)) {
                    // Turns off the touch callout and text selection everywhere except inputs and
                    // textareas; this style carries no id, so each call appends another element.
                    script.append("(function(){var s=document.createElement('style');s.textContent='*{-webkit-touch-callout:none;-webkit-user-select:none;user-select:none}input,textarea{-webkit-user-select:text;user-select:text}';(document.head||document.documentElement).appendChild(s);})();");
                }
                String userJs = mainActivity.getConfig().json.optString("injectJs", "");
                if (!StringsKt.isBlank(userJs)) {
                    // The try/catch logs an exception thrown by the user JS to the console. The
                    // newline before the closing brace keeps a trailing // comment in injectJs
                    // from swallowing the catch.
                    script.append("try{");
                    String userJsToWrap = mainActivity.getConfig().json.optString("injectJs", "");
                    script.append(userJsToWrap);
                    script.append("\n}catch(e){console.error(e)}");
                }
                if (script.length() > 0) {
                    webView.evaluateJavascript(script.toString(), null);
                }
            }
            // The config script runs at start and again at finish whenever it was not added as a
            // document-start script; a null script means nothing is run.
            if (!router.configScriptAtDocumentStart && url != null && !StringsKt.startsWith(url, "data:", false)) {
                String configScript = router.configScript.getValue();
                if (configScript != null) {
                    webView.evaluateJavascript(configScript, null);
                }
            }
            if (url != null && !url.equals("https://appassets.androidplatform.net/__fhta/error") && !StringsKt.startsWith(url, "data:", false)) {
                // Ads are refreshed at both ends of a navigation. onPageStarted does this only
                // when mainActivity.ads is set, and this call has no such check.
                mainActivity.refreshAds();
            }
            String bannerScript = null;
            // The block needs all of the following: not the error page, not data:, not the
            // /__fhta_ check, WebUtilsKt.isTrustedPage returning true, and an update config present.
            if (url != null && !url.equals("https://appassets.androidplatform.net/__fhta/error") && !StringsKt.startsWith(url, "data:", false) && !StringsKt.contains(url, "/__fhta_", false) && WebUtilsKt.isTrustedPage(mainActivity) && mainActivity.getConfig().getUpdateConfig() != null) {
                // A page that loaded cleanly confirms the update on trial.
                if (!mainActivity.showingFailedPage) {
                    SharedPreferences prefs = RollupManager.getPrefs(mainActivity);
                    // trial holds the number of the update under test, and 0 means none.
                    // Confirming copies it into good, zeroes trial and trialStarts, reports it as
                    // applied and then calls pruneOldFiles.
                    int trial = prefs.getInt("trial", 0);
                    if (trial > 0) {
                        prefs.edit().putInt("good", trial).putInt("trial", 0).putInt("trialStarts", 0).apply();
                        RollupManager.reportEvent(mainActivity, trial, "applied");
                        RollupManager.pruneOldFiles(mainActivity);
                    }
                }
                // The banner comes from the current revision's notices. It is shown only when text
                // or html is left after StringsKt.take with 140 and 20000, and when until is 0 or later
                // than now in epoch milliseconds; for example, an until one second in the past
                // hides it.
                UpdateManifest current = RollupManager.INSTANCE.getCurrent(mainActivity);
                if (current != null) {
                    JSONObject banner = current.notices.optJSONObject("banner");
                    if (banner != null) {
                        String rawText = banner.optString("text");
                        String text = StringsKt.take(rawText, 140);
                        String rawHtml = banner.optString("html");
                        String html = StringsKt.take(rawHtml, 20000);
                        if (text.length() != 0 || !StringsKt.isBlank(html)) {
                            long until = banner.optLong("until", 0L);
                            if (until <= 0 || System.currentTimeMillis() <= until) {
                                // The object d passed to the script uses short keys: t is the
                                // text, l the link, bg and fg the colors (defaulting to #1F2937
                                // and #FFFFFF), k the localStorage key built from the revision
                                // code, i the image, h the html and p the position.
                                JSONObject data = new JSONObject().put("t", text).put("l", banner.optString("link"));
                                String bg = banner.optString("bg");
                                JSONObject withBg = data.put("bg", bg.length() == 0 ? "#1F2937" : bg);
                                String fg = banner.optString("fg");
                                JSONObject withFg = withBg.put("fg", fg.length() == 0 ? "#FFFFFF" : fg).put("k", "fhta_banner_" + current.code);
                                String image = banner.optString("image");
                                if (!StringsKt.startsWith(image, "https://", false)) {
                                    image = null;
                                }
                                // The script exits if the banner's key is in localStorage or a
                                // banner element already exists. With html it shows a sandboxed
                                // iframe and a close button; otherwise it shows a text row with an
                                // optional link and image. Closing removes the banner and stores
                                // the key, so this code's banner stays hidden on later pages. A
                                // pos of top places it at the top, and any other value places it
                                // at the bottom.
                                bannerScript = "(function(d){try{if(localStorage.getItem(d.k)||document.getElementById('fhta-banner'))return;}catch(e){}\nvar b=document.createElement('div');b.id='fhta-banner';b.setAttribute('role','status');\nif(d.h){b.style.cssText='all:initial;box-sizing:border-box;display:block;position:fixed;left:12px;right:12px;'+(d.p==='top'?'top:calc(12px + env(safe-area-inset-top))':'bottom:calc(12px + env(safe-area-inset-bottom))')+';z-index:2147483646;border-radius:16px;overflow:hidden;box-shadow:0 8px 24px rgba(0,0,0,.25);background:'+d.bg;\nvar f=document.createElement('iframe');f.setAttribute('sandbox','allow-popups allow-popups-to-escape-sandbox');f.setAttribute('title','Message');f.style.cssText='all:unset;display:block;border:0;width:100%;height:96px';f.srcdoc='<style>html,body{margin:0}</style>'+d.h;b.appendChild(f);\nvar c=document.createElement('button');c.textContent='\u2715';c.setAttribute('aria-label','Close');c.style.cssText='all:unset;box-sizing:border-box;display:flex;align-items:center;justify-content:center;position:absolute;top:2px;right:2px;background:rgba(0,0,0,.35);color:#fff;border-radius:22px;width:44px;height:44px;font:18px/1 system-ui,sans-serif;cursor:pointer';\nc.onclick=function(){b.remove();try{localStorage.setItem(d.k,'1')}catch(e){}};b.appendChild(c);(document.body||document.documentElement).appendChild(b);return;}\nb.style.cssText='all:initial;box-sizing:border-box;position:fixed;left:12px;right:12px;'+(d.p==='top'?'top:calc(12px + env(safe-area-inset-top))':'bottom:calc(12px + env(safe-area-inset-bottom))')+';z-index:2147483646;display:flex;align-items:center;gap:10px;padding:12px 14px;border-radius:16px;box-shadow:0 8px 24px rgba(0,0,0,.25);font:500 14px/1.4 system-ui,sans-serif;background:'+d.bg+';color:'+d.fg;\nvar t=document.createElement(d.l?'a':'span');t.textContent=d.t;t.style.cssText='all:unset;flex:1;min-width:0;color:inherit;font:inherit;text-decoration:none;overflow-wrap:anywhere'+(d.l?';cursor:pointer':'');if(d.l)t.href=d.l;\nif(d.i){var im=document.createElement('img');im.src=d.i;im.alt='';im.style.cssText='all:unset;display:block;flex:none;width:44px;height:44px;border-radius:10px;object-fit:cover';im.onerror=function(){im.remove()};b.appendChild(im);}\nvar x=document.createElement('button');x.textContent='\u2715';x.setAttribute('aria-label','Close');x.style.cssText='all:unset;box-sizing:border-box;flex:none;display:flex;align-items:center;justify-content:center;width:44px;height:44px;font:18px/1 system-ui,sans-serif;color:inherit;cursor:pointer';\nx.onclick=function(){b.remove();try{localStorage.setItem(d.k,'1')}catch(e){}};b.appendChild(t);b.appendChild(x);(document.body||document.documentElement).appendChild(b);})(" + withFg.put("i", image != null ? image : "").put("h", html).put("p", !Intrinsics.areEqual(banner.optString("pos"), "top") ? "bottom" : "top") + ");";
                            }
                        }
                    }
                }
                if (bannerScript != null) {
                    webView.evaluateJavascript(bannerScript, null);
                }
            }
            // blockPageShown stays set while the block page or the error page is on screen. Any
            // other finished page clears it, and a null URL leaves it unchanged.
            if (url != null && !StringsKt.contains(url, "/__fhta_block", false) && !url.equals("https://appassets.androidplatform.net/__fhta/error")) {
                mainActivity.blockPageShown = false;
            }
            // waitForLoad defaults to true, in which case the splash is dismissed from here
            // through ShellUtils.dismissSplashAfterMinimum.
            if (mainActivity.getConfig().splashOptions().optBoolean("waitForLoad", true)) {
                ShellUtils.finishSplash(mainActivity);
            }
            // Cookies are written to persistent storage after every finished page.
            CookieManager.getInstance().flush();
        } catch (Throwable thrown) {
            // rethrowUnchecked never returns; the throw only tells the compiler that the method
            // ends here.
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        if (mode != 1) {
            super.onPageStarted(webView, url, bitmap);
            return;
        }
        MainActivity mainActivity = this.activity;
        if (url != null) {
            mainActivity.currentUrl = url;
        }
        ShellUtils.updateUrlBar(mainActivity, url);
        // backIntercepted is reset for every new page.
        mainActivity.backIntercepted = false;
        if (mainActivity.billing != null) {
            mainActivity.ensureBilling();
        }
        if (mainActivity.ads != null && url != null && !StringsKt.startsWith(url, "data:", false)) {
            mainActivity.refreshAds();
        }
        // The bridge script is injected at start only for URLs that pass neither the bundled-asset
        // check nor the data: check, and only while requestInterceptor.bridgeScriptAtDocumentStart is false.
        if (mainActivity.getConfig().getJsBridgeEnabled() && !mainActivity.requestInterceptor.bridgeScriptAtDocumentStart && url != null && !StringsKt.startsWith(url, "https://appassets.androidplatform.net", false) && !StringsKt.startsWith(url, "data:", false)) {
            webView.evaluateJavascript(mainActivity.requestInterceptor.injectedScript.getValue(), null);
        }
        // The user script runs on every start unless it was added as a document-start script; a null
        // script is skipped.
        if (!mainActivity.requestInterceptor.userScriptAtDocumentStart && url != null && !StringsKt.startsWith(url, "data:", false)) {
            String userScript = mainActivity.requestInterceptor.userScript.getValue();
            if (userScript != null) {
                webView.evaluateJavascript(userScript, null);
            }
        }
        if (!mainActivity.requestInterceptor.configScriptAtDocumentStart && url != null && !StringsKt.startsWith(url, "data:", false)) {
            String configScript = mainActivity.requestInterceptor.configScript.getValue();
            if (configScript != null) {
                webView.evaluateJavascript(configScript, null);
            }
        }
        // Clearing the queue first leaves at most the new page's timeout pending, so an earlier
        // page's task cannot fire against this load.
        mainActivity.mainHandler.removeCallbacksAndMessages(null);
        // pageTimeoutMs defaults to 25000, and 0 or a negative value disables the timeout. After
        // the delay, SessionRunnable with code 6 runs for this URL unless a commit, a finish or a
        // new start clears the queue first.
        if (url != null && !StringsKt.startsWith(url, "data:", false) && mainActivity.getConfig().json.optLong("pageTimeoutMs", 25000L) > 0) {
            mainActivity.mainHandler.postDelayed(new SessionRunnable(webView, mainActivity, url, 6), mainActivity.getConfig().json.optLong("pageTimeoutMs", 25000L));
        }
        if (mainActivity.getConfig().json.optBoolean("progressBar", true) && (url == null || !StringsKt.startsWith(url, "data:", false))) {
            // The bar is set to 5 and shown (View.VISIBLE), and onPageFinished hides it
            // again; a null URL still shows it.
            mainActivity.getProgress().setProgress(5);
            mainActivity.getProgress().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        if (mode != 1) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            return;
        }
        MainActivity mainActivity = this.activity;
        // Subresource failures are ignored, so only main-frame errors lead to a rollback or an
        // error page.
        if (webResourceRequest.isForMainFrame()) {
            // A bundled page failing while an update is on trial rolls the update back.
            if (mainActivity.getConfig().getUpdateConfig() != null && Intrinsics.areEqual(webResourceRequest.getUrl().getHost(), "appassets.androidplatform.net")) {
                RollupManager rollupManager = RollupManager.INSTANCE;
                SharedPreferences prefs = RollupManager.getPrefs(mainActivity);
                // For an update on trial, rollBack fills the editor, and commit() writes it
                // synchronously before recreate(). currentLoaded is cleared while holding the
                // RollupManager monitor.
                int trial = prefs.getInt("trial", 0);
                if (trial > 0) {
                    SharedPreferences.Editor editor = prefs.edit();
                    RollupManager.rollBack(mainActivity, prefs, editor, trial);
                    editor.commit();
                    synchronized (rollupManager) {
                        RollupManager.currentLoaded = false;
                    }
                    mainActivity.recreate();
                    return;
                }
            }
            int errorCode = webResourceError.getErrorCode();
            CharSequence description = webResourceError.getDescription();
            String message;
            // A null description becomes an empty message on the error page.
            if (description == null || (message = description.toString()) == null) {
                message = "";
            }
            // Codes -9 through -12 always get a SERVER page. Codes -1, -2 and -5 through -8 reach
            // the last line, which picks OFFLINE when no network is available and SERVER
            // otherwise, and every other code shows nothing. For example, -2 offline gives
            // OFFLINE, and -10 gives SERVER either way.
            if (errorCode != -2 && errorCode != -1) {
                switch (errorCode) {
                    case -12:
                    case -11:
                    case -10:
                    case -9:
                        WebUtilsKt.showErrorPage(mainActivity, webResourceRequest.getUrl().toString(), message, NetErrorKind.SERVER);
                        return;
                    case -8:
                    case -7:
                    case -6:
                    case -5:
                        break;
                    default:
                        return;
                }
            }
            WebUtilsKt.showErrorPage(mainActivity, webResourceRequest.getUrl().toString(), message, WebUtilsKt.isNetworkAvailable(mainActivity) ? NetErrorKind.SERVER : NetErrorKind.OFFLINE);
        }
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        if (mode != 1) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            return;
        }
        String reason;
        MainActivity mainActivity = this.activity;
        // Only main-frame responses with status 500 or higher from hosts other than the
        // bundled-asset host get the error page, so 4xx pages render as normal. The message reads
        // "HTTP 503 Service Unavailable", or "HTTP 503 " with a trailing space when there is no
        // reason phrase.
        if (webResourceRequest.isForMainFrame() && webResourceResponse.getStatusCode() >= 500 && !Intrinsics.areEqual(webResourceRequest.getUrl().getHost(), "appassets.androidplatform.net")) {
            String url = webResourceRequest.getUrl().toString();
            StringBuilder prefix = new StringBuilder().append("HTTP ").append(webResourceResponse.getStatusCode()).append(' ');
            String reasonPhrase = webResourceResponse.getReasonPhrase();
            if (reasonPhrase != null) {
                reason = reasonPhrase;
            } else {
                reason = "";
            }
            String message = prefix.append(reason).toString();
            WebUtilsKt.showErrorPage(mainActivity, url, message, NetErrorKind.SERVER);
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        if (mode != 1) {
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
            return;
        }
        MainActivity mainActivity = this.activity;
        // The load is cancelled every time, so the certificate is never accepted, whether or not
        // an error page follows.
        sslErrorHandler.cancel();
        String current = mainActivity.currentUrl;
        // Nothing is shown when currentUrl is null or progress has reached 100. A failing URL that
        // differs from currentUrl after StringsKt.trimEnd with '/' is cancelled silently.
        String currentTrimmed = current != null ? StringsKt.trimEnd(current, '/') : null;
        // Only an error for the page being loaded gets the error page.
        if (webView.getProgress() < 100 && currentTrimmed != null) {
            String url = sslError.getUrl();
            if (Intrinsics.areEqual(url != null ? StringsKt.trimEnd(url, '/') : null, currentTrimmed)) {
                WebUtilsKt.showErrorPage(mainActivity, sslError.getUrl(), "The security certificate is not trusted", NetErrorKind.SSL);
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        if (mode != 1) {
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }
        MainActivity mainActivity = this.activity;
        // Proxy requests go to /__fhta_proxy on the bundled-asset host and are handled only when
        // httpProxy is enabled; every other request goes to the interceptor at the end.
        if (mainActivity.getConfig().json.optBoolean("httpProxy", false) && Intrinsics.areEqual(webResourceRequest.getUrl().getHost(), "appassets.androidplatform.net") && Intrinsics.areEqual(webResourceRequest.getUrl().getPath(), "/__fhta_proxy")) {
            String userAgent = mainActivity.userAgent;
            boolean isTrustedPage = WebUtilsKt.isTrustedPage(mainActivity);
            boolean allowPrivate = mainActivity.getConfig().json.optBoolean("httpProxyPrivate", false);
            // Requests are refused with 403 "origin" unless WebUtilsKt.isTrustedPage returns true.
            if (!isTrustedPage) {
                return HttpProxy.errorResponse("origin", 403);
            }
            String method = webResourceRequest.getMethod();
            // A CORS preflight is answered locally with 204 and the proxy's CORS headers, without
            // contacting the target.
            if (method != null ? method.equalsIgnoreCase("OPTIONS") : false) {
                return new WebResourceResponse("text/plain", "utf-8", 204, "No Content", HttpProxy.corsHeaders, new ByteArrayInputStream(new byte[0]));
            }
            String target = webResourceRequest.getUrl().getQueryParameter("u");
            if (target == null) {
                return HttpProxy.errorResponse("missing url", 400);
            }
            if (!StringsKt.startsWith(target, "http://", false) && !StringsKt.startsWith(target, "https://", false)) {
                return HttpProxy.errorResponse("bad url", 400);
            }
            try {
                // The request body arrives Base64-encoded in the "b" parameter.
                String encodedBody = webResourceRequest.getUrl().getQueryParameter("b");
                // A malformed value throws IllegalArgumentException,
                // which the catch below turns into a 502.
                byte[] body = encodedBody != null ? Base64.decode(encodedBody, Base64.DEFAULT) : null;
                String requestMethod = webResourceRequest.getMethod();
                Map<String, String> requestHeaders = webResourceRequest.getRequestHeaders();
                // The fetch passes the WebView's user agent, the original request headers, a
                // timeout argument of 20000 and the httpProxyPrivate flag.
                WebResponse response = HttpProxy.fetch(target, requestMethod, requestHeaders, body, userAgent, 20000, allowPrivate);
                String mime = response.mimeType;
                // The body counts as binary when the mime type matches none of the text/, json,
                // javascript, xml and mpegurl checks. Binary bodies get a null encoding, and text
                // bodies get the fetched encoding or utf-8.
                boolean binary = !StringsKt.startsWith(mime, "text/", false) && !StringsKt.contains(mime, "json", false) && !StringsKt.contains(mime, "javascript", false) && !StringsKt.contains(mime, "xml", false) && !StringsKt.contains(mime, "mpegurl", false);
                String rawReason = response.reason;
                // An empty reason becomes "OK", because WebResourceResponse rejects an empty
                // reason phrase.
                String reason = StringsKt.isBlank(rawReason) ? "OK" : rawReason;
                // A response that is not an mpegurl type, and whose u value after StringsKt.substringBefore with
                // '?' fails the .m3u8 check, is streamed straight through.
                if (!StringsKt.contains(mime, "mpegurl", false) && !StringsKt.endsWith(StringsKt.substringBefore(target, '?', target), ".m3u8", false)) {
                    return new WebResourceResponse(response.mimeType, binary ? null : response.encoding != null ? response.encoding : "utf-8", response.statusCode, reason, response.headers, response.stream);
                }
                // HLS playlists are read whole and rewritten line by line.
                Charset charset = Charsets.UTF_8;
                // The same charset decodes the playlist here and encodes the result below. The
                // reader is closed on success, and on failure the close is attached to the
                // original exception.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.stream, charset), 8192);
                String readText;
                try {
                    readText = ShellUtils.readFully(bufferedReader);
                } catch (Throwable thrown) {
                    ShellUtils.closeFinally(bufferedReader, thrown);
                    throw thrown;
                }
                bufferedReader.close();
                // The playlist URL is the base given to ResultHandler(4, url), which is used for
                // the lines.
                URL url = new URL(target);
                java.util.Iterator<String> lines = StringsKt.lineSequence(readText).iterator();
                List lineList;
                // Lines are collected into lineList: CollectionsKt.emptyList when there are none, ShellUtils.singletonListOf
                // for one line, and an ArrayList for more.
                if (!lines.hasNext()) {
                    lineList = CollectionsKt.emptyList();
                } else {
                    Object first = lines.next();
                    if (!lines.hasNext()) {
                        lineList = ShellUtils.singletonListOf(first);
                    } else {
                        ArrayList list = new ArrayList<>();
                        list.add(first);
                        while (lines.hasNext()) {
                            list.add(lines.next());
                        }
                        lineList = list;
                    }
                }
                // The body is the string CollectionsKt.joinToString builds from lineList, "\n", the ResultHandler
                // and 30. It is returned with the fetched mime type, status, reason and headers.
                return new WebResourceResponse(response.mimeType, "utf-8", response.statusCode, reason, response.headers, new ByteArrayInputStream(CollectionsKt.joinToString(lineList, "\n", "", "", -1, "...", new ResultHandler(4, url)).getBytes(charset)));
            } catch (Exception exc) {
                String simpleName = exc.getClass().getSimpleName();
                String message = exc.getMessage();
                // Any exception during the fetch or the rewrite becomes a 502 whose message is the
                // class name, a colon and the message, or an empty message when there is none.
                return HttpProxy.errorResponse(simpleName + ": " + (message != null ? message : ""), 502);
            }
        }
        // Non-proxy requests reach this line, and so do proxy paths while httpProxy is off. If the
        // interceptor returns null, the WebView loads the request itself.
        return mainActivity.requestInterceptor.interceptRequest(webResourceRequest.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // In mode 0 the throwaway WebView loads nothing itself. In-app http(s) links go to the
        // main WebView unless it has been released, main-frame links with a gesture open
        // externally, and anything else is dropped. The WebView is destroyed after this first
        // attempt.
        if (mode == 0) {
            Uri url = webResourceRequest.getUrl();
            MainActivity mainActivity = this.activity;
            if (!mainActivity.webViewReleased && (Intrinsics.areEqual(url.getScheme(), "http") || Intrinsics.areEqual(url.getScheme(), "https")) && WebUtilsKt.shouldOpenInApp(mainActivity, url)) {
                mainActivity.getWebView().loadUrl(url.toString());
            } else if (webResourceRequest.isForMainFrame() && webResourceRequest.hasGesture()) {
                WebUtilsKt.openExternalUrl(mainActivity, url.toString());
            }
            webView.destroy();
            return true;
        }
        Uri url = webResourceRequest.getUrl();
        String scheme = url.getScheme();
        // A URL without a scheme is left to the WebView.
        if (scheme == null) {
            return false;
        }
        Locale locale = Locale.ROOT;
        // Locale.ROOT keeps the lowercasing independent of the device locale; under a Turkish
        // locale, for example, "I" would become a dotless i.
        String lowerScheme = scheme.toLowerCase(locale);
        MainActivity mainActivity = this.activity;
        if (lowerScheme.equals("http") || lowerScheme.equals("https")) {
            // In-app URLs and all subframe loads stay in the WebView. Other main-frame http(s)
            // links open externally even without a gesture.
            if (WebUtilsKt.shouldOpenInApp(mainActivity, url) || !webResourceRequest.isForMainFrame()) {
                return false;
            }
            WebUtilsKt.openExternalUrl(mainActivity, url.toString());
            return true;
        }
        // A main-frame data: navigation is handed to startDownload instead of being rendered.
        // Subframe data: URLs reach the switch below and load normally.
        if (lowerScheme.equals("data") && webResourceRequest.isForMainFrame()) {
            WebUtilsKt.handleDownload(mainActivity, url.toString(), null, null, null);
            return true;
        }
        // The WebView handles these schemes itself.
        switch (lowerScheme) {
            case "blob":
            case "data":
            case "about":
            case "javascript":
                return false;
            default:
                break;
        }
        // The app's own scheme is resolved in place instead of leaving the app.
        if (!StringsKt.isBlank(mainActivity.getConfig().getDeepLinkScheme())) {
            String customScheme = mainActivity.getConfig().getDeepLinkScheme().toLowerCase(locale);
            if (lowerScheme.equals(customScheme)) {
                // The URL is wrapped in a VIEW intent and resolved as a deep link. The navigation
                // is consumed even when resolution returns null.
                String target = ShellUtils.resolveDeepLink(mainActivity, new Intent("android.intent.action.VIEW", url));
                if (target != null) {
                    webView.loadUrl(target);
                }
                return true;
            }
        }
        // Any other scheme never loads in the WebView. It opens externally only for a main-frame
        // navigation with a user gesture and is dropped otherwise.
        if (webResourceRequest.isForMainFrame() && webResourceRequest.hasGesture()) {
            WebUtilsKt.openExternalUrl(mainActivity, url.toString());
        }
        return true;
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        // Returning true tells the WebView that the crash was handled, so the app process is not
        // killed; the dead WebView must not be used again.
        if (mode == 0) {
            try {
                webView.destroy();
            } catch (Throwable ignored) {
                // The renderer is already gone; a failing destroy changes nothing.
            }
            return true;
        }
        MainActivity mainActivity = this.activity;
        // The dead WebView is removed from its parent before destroy, so the layout no longer
        // holds it.
        ViewParent parent = webView.getParent();
        ViewGroup group;
        if (parent instanceof ViewGroup) {
            group = (ViewGroup) parent;
        } else {
            group = null;
        }
        if (group != null) {
            group.removeView(webView);
        }
        try {
            webView.destroy();
        } catch (Throwable ignored) {
            // The renderer is already gone; a failing destroy changes nothing.
        }
        // Only a crash of the main WebView triggers recovery. It is marked released and currentUrl
        // is saved in the static recoveryUrl. The activity is recreated now if resumed; otherwise
        // pendingRecreate is set.
        if (webView == mainActivity.getWebView()) {
            mainActivity.webViewReleased = true;
            MainActivity.recoveryUrl = mainActivity.currentUrl;
            if (!mainActivity.resumed) {
                mainActivity.pendingRecreate = true;
            } else {
                // Crashes more than a minute apart start a new count.
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - MainActivity.recoveryTime > 60000) {
                    MainActivity.crashCount = 0;
                }
                MainActivity.recoveryTime = currentTimeMillis;
                // With crashes at 0 s and 30 s, crashCount is 2. A third crash at 100 s comes 70 s
                // after the last one, so the count restarts and ends at 1.
                MainActivity.crashCount++;
                mainActivity.recreate();
            }
        }
        return true;
    }

    // Rethrows checked exceptions (such as JSONException) without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so any Throwable, checked or not, is thrown
        // unchanged. The RuntimeException return type lets callers write throw
        // rethrowUnchecked(...).
        throw (T) thrown;
    }
}
