/*
 * Delivers a page event: dispatches a window CustomEvent named after the event with the data as
 * its detail. Nothing is sent without a live WebView.
 */
package app.bridge;

import org.json.JSONObject;

import com.garvora.shell.MainActivity;

public final class UiTask implements Runnable {
    public final MainActivity activity;
    public final String name;
    public final JSONObject data;
    public final int kind;

    public UiTask(MainActivity activity, String name, JSONObject data, int kind) {
        this.activity = activity;
        this.name = name;
        this.data = data;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.noWebView || activity.webViewReleased) return;
        activity.getWebView().evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(this.name)
                + ",{detail:" + this.data + "}))", null);
    }
}
