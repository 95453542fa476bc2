/*
 * Handles three click actions chosen by kind: stepping back to the last usable app page, opening
 * the store listing for the system WebView, or hiding the navigation drawer. The payload is cast
 * to the type each action needs.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;

import app.shell.ShellUtils;
import com.garvora.shell.MainActivity;


import kotlin.text.StringsKt;

public final class ShellClickAction implements View.OnClickListener {
    public final Object payload;
    public final int kind;

    public ShellClickAction(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) payload;
                WebBackForwardList list = activity.getWebView().copyBackForwardList();

                int targetIndex;
                // Walks back from the entry before the current one. It skips the error page,
                // entries that fail the "data:" check and anything WebUtilsKt.isInternalUri
                // rejects, and stops at the first entry that passes or ends at -1.
                for (targetIndex = list.getCurrentIndex() - 1; targetIndex >= 0; targetIndex--) {
                    WebHistoryItem item = list.getItemAtIndex(targetIndex);
                    String itemUrl = null;
                    if (item != null) {
                        itemUrl = item.getUrl();
                    }
                    if (itemUrl != null && !itemUrl.equals("https://appassets.androidplatform.net/__fhta/error") && !StringsKt.startsWith(itemUrl, "data:", false)) {
                        Uri parsedUrl = Uri.parse(itemUrl);
                        if (WebUtilsKt.isInternalUri(activity, parsedUrl)) {
                            break;
                        }
                    }
                }

                if (targetIndex >= 0) {
                    // The offset is negative: with current index 5 and a match at 2,
                    // goBackOrForward(-3) jumps three entries back in one step. With no match, the
                    // start URL is loaded instead.
                    activity.getWebView().goBackOrForward(targetIndex - list.getCurrentIndex());
                } else {
                    ShellUtils.loadStartUrl(activity);
                }
                break;
            case 1:
                MainActivity storeActivity = (MainActivity) payload;
                // The market: link targets the store app; when launchIntent reports failure, the
                // same listing is opened as a web page.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.google.android.webview"));
                if (!storeActivity.launchIntent(intent, "No app can handle this action")) {
                    storeActivity.launchIntent(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")), "No app can handle this action");
                }
                break;
            default:
                ((NavigationChrome) payload).hideDrawer();
                break;
        }
    }
}
