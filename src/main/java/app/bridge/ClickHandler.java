/*
 * Routes clicks on menu entries and on the splash screen by kind. Kind 0 takes a URL directly and
 * gives haptic feedback first; kind 1 reads "url" from a JSON menu item and hides the drawer
 * first. In both kinds, a URL that starts with "action:" goes to handleAction. Any other URL is
 * resolved by the activity and loaded only when resolveUrl returns non-null.
 */
package app.bridge;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.WebView;

import com.garvora.shell.MainActivity;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** Click listener for menu entries (kinds 0 and 1) and for dismissing the splash screen (any other kind). */
public final class ClickHandler implements View.OnClickListener {
	public final int kind;
	public final Object target;
	public final Object argument;

	public ClickHandler(Object target, Object argument, int kind) {
		this.kind = kind;
		this.target = target;
		this.argument = argument;
	}

	@Override
	public final void onClick(View view) {
		switch (this.kind) {
			case 0: {
				NavigationChrome chrome = (NavigationChrome)this.target;
				String url = (String)this.argument;
				MainActivity activity = chrome.activity;
				WebView webView = activity.getWebView();
				webView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				Intrinsics.checkNotNull(url);
				if (StringsKt.startsWith(url, "action:", false)) chrome.handleAction(url);
				else {
					String resolved = activity.resolveUrl(url);
					if (resolved != null) activity.getWebView().loadUrl(resolved);
				}
				break;
			}
			case 1: {
				NavigationChrome chrome = (NavigationChrome)this.target;
				JSONObject item = (JSONObject)this.argument;
				String url;
				chrome.hideDrawer();
				// optString returns an empty string when the key is missing, so an item without
				// "url" reaches resolveUrl as "".
				url = item.optString("url");
				Intrinsics.checkNotNullExpressionValue(url, "optString(...)");
				MainActivity activity = chrome.activity;
				if (StringsKt.startsWith(url, "action:", false)) chrome.handleAction(url);
				else {
					String resolved = activity.resolveUrl(url);
					if (resolved != null) activity.getWebView().loadUrl(resolved);
				}
				break;
			}
			default: {
				SplashController splashController = (SplashController)this.target;
				MainActivity activity = (MainActivity)this.argument;
				splashController.dismiss();
				View splash = activity.splash;
				MainTask splashRunnable = activity.splashRunnable;
				if (splash != null) {
					// Any pending post of the splash task is removed before it is posted again, so
					// it runs once right after this click instead of also running later.
					splash.removeCallbacks(splashRunnable);
					splash.post(splashRunnable);
				}
				break;
			}
		}
	}
}
