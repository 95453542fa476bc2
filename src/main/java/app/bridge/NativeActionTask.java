/*
 * Performs one user-facing native action chosen by mode: printing HTML, starting a download,
 * opening a messaging link, sharing text, composing an SMS or showing a save toast. Every mode
 * except the toast first checks that the host activity is active and silently does nothing
 * otherwise; all modes return Unit.INSTANCE.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.garvora.shell.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Action of the web bridge run on its activity; [mode] selects the
 * action and the two strings carry its text and extra value.
 */
public final class NativeActionTask implements Function0<Object> {
    public final int mode;
    public final WebBridge host;
    public final String text;
    public final String extra;

    public NativeActionTask(
        WebBridge host,
        String text,
        String extra,
        int mode
    ) {
        this.mode = mode;
        this.host = host;
        this.text = text;
        this.extra = extra;
    }

    @Override
    public Object invoke() {
        switch (this.mode) {
            case 0:
                WebBridge webBridge = this.host;
                MainActivity activity = webBridge.activity;
                if (WebUtilsKt.isTrustedPage(activity)) {
                    // The PrintHelper comes from printer.getValue(); its spool field holds the
                    // single off-screen WebView that this mode builds.
                    PrintHelper print = webBridge.printer.getValue();
                    String url = activity.getWebView().getUrl();
                    String name = this.extra;
                    // When StringsKt.isBlank is true for the supplied name, the activity title takes its
                    // place; a null title leaves the name null.
                    if (StringsKt.isBlank(name)) {
                        CharSequence title = activity.getTitle();
                        if (title != null) {
                            name = title.toString();
                        } else {
                            name = null;
                        }
                    }
                    String trimmed = name != null ? StringsKt.trim(name).toString() : null;
                    // The trimmed name, or an empty string, is passed with 80 to StringsKt.take, and
                    // the result falls back to Document when isBlank is true for it.
                    String safeName = StringsKt.take(trimmed != null ? trimmed : "", 80);
                    if (StringsKt.isBlank(safeName)) {
                        safeName = "Document";
                    }
                    String html = this.text;
                    WebView old = print.spool;
                    // The previous page view is destroyed before a new one replaces it, so
                    // repeated calls hold only one; destroy errors are ignored.
                    if (old != null) {
                        try {
                            old.destroy();
                        } catch (Throwable ignored) {
                        }
                    }
                    MainActivity printActivity = print.activity;
                    WebView pageView = new WebView(printActivity);
                    WebSettings settings = pageView.getSettings();
                    settings.setJavaScriptEnabled(false);
                    pageView.setWebViewClient(new WebPageClient(print, safeName));
                    print.spool = pageView;
                    // The current page URL is the base, so relative links and images in the HTML
                    // resolve against the page that made the request.
                    pageView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
                }
                return Unit.INSTANCE;
            case 1:
                WebBridge downloadBridge = this.host;
                if (WebUtilsKt.isTrustedPage(downloadBridge.activity)) {
                    // text and extra are passed as the first two download arguments; the two
                    // remaining ones are null.
                    WebUtilsKt.downloadFile(downloadBridge.activity, this.text, this.extra, null, null);
                }
                return Unit.INSTANCE;
            case 2:
                WebBridge chatBridge = this.host;
                if (WebUtilsKt.isTrustedPage(chatBridge.activity)) {
                    MainActivity chatActivity = chatBridge.activity;
                    StringBuilder digitsBuilder = new StringBuilder();
                    String phone = this.text;
                    // Keeps only digits, so "+1 (555) 010-0199" becomes "15550100199".
                    for (int i = 0; i < phone.length(); i++) {
                        char ch = phone.charAt(i);
                        if (Character.isDigit(ch)) {
                            digitsBuilder.append(ch);
                        }
                    }
                    String digits = digitsBuilder.toString();
                    StringBuilder chatUrl = new StringBuilder();
                    chatUrl.append("https://wa.me/");
                    chatUrl.append(digits);
                    chatUrl.append("?text=");
                    String message = this.extra;
                    // The message is URI-encoded so spaces and ampersands survive as part of the
                    // query string.
                    chatUrl.append(Uri.encode(message));
                    WebUtilsKt.openExternalUrl(chatActivity, chatUrl.toString());
                }
                return Unit.INSTANCE;
            case 3:
                MainActivity shareActivity = this.host.activity;
                if (WebUtilsKt.isTrustedPage(shareActivity)) {
                    Intent shareIntent = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", this.text);
                    Intrinsics.checkNotNullExpressionValue(shareIntent, "putExtra(...)");
                    String subject = this.extra;
                    // extra serves both as the subject, added only when present and not blank, and as
                    // the chooser title; a null extra gives the title Share.
                    if (subject != null && !StringsKt.isBlank(subject)) {
                        shareIntent.putExtra("android.intent.extra.SUBJECT", subject);
                    }
                    String chooserTitle = this.extra;
                    if (chooserTitle == null) {
                        chooserTitle = "Share";
                    }
                    Intent chooser = Intent.createChooser(shareIntent, chooserTitle);
                    Intrinsics.checkNotNullExpressionValue(chooser, "createChooser(...)");
                    shareActivity.launchIntent(chooser, "No app can handle this action");
                }
                return Unit.INSTANCE;
            case 4:
                MainActivity smsActivity = this.host.activity;
                if (WebUtilsKt.isTrustedPage(smsActivity)) {
                    String number = this.text;
                    // The number is URI-encoded before going into the smsto URI so symbols such as
                    // + or spaces do not break parsing.
                    Intent smsIntent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + Uri.encode(number))).putExtra("sms_body", this.extra);
                    Intrinsics.checkNotNullExpressionValue(smsIntent, "putExtra(...)");
                    smsActivity.launchIntent(smsIntent, "No app can handle this action");
                }
                return Unit.INSTANCE;
            default:
                MainActivity toastActivity = this.host.activity;
                String toastText = this.text;
                // Runs without the activity check; a non-null text is shown as the saved name,
                // otherwise extra names what failed, e.g. text null and extra report.pdf gives
                // Could not save report.pdf.
                if (toastText != null) {
                    toastText = "Saved: ".concat(toastText);
                } else {
                    toastText = "Could not save " + this.extra;
                }
                Toast.makeText(toastActivity, toastText, Toast.LENGTH_SHORT).show();
                return Unit.INSTANCE;
        }
    }
}
