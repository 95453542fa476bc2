/*
 * Runs one of three intent actions chosen by kind, with its four untyped arguments read
 * differently per kind. Kinds 0 and 1 share a stream URI through a chooser, titled by the file
 * name or by a given title. Any other kind launches a file picker and answers the activity's
 * pending file chooser callback when launching fails.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.garvora.shell.MainActivity;

import java.io.File;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Shares a file through a chooser, or launches the file chooser intent.
 */
public final class IntentTask implements Function0 {
    @Override
    public final Object invoke() {
       int choice = this.kind;
       Object fourth = this.fourth;
       Object third = this.third;
       Object second = this.second;
       Object first = this.first;
       switch (choice) {
          case 0: {
             String mime = (String) first;
             Uri uri = (Uri) second;
             WebBridge bridge = (WebBridge) third;
             File target = (File) fourth;
             // Flag 1 grants the receiving app read access to the URI.
             Intent intent = new Intent("android.intent.action.SEND").setType(mime).putExtra("android.intent.extra.STREAM", uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
             bridge.activity.launchIntent(Intent.createChooser(intent, target.getName()), "No app can handle this action");
             break;
          }
          case 1: {
             String mime = (String) first;
             Uri uri = (Uri) second;
             WebBridge bridge = (WebBridge) third;
             String title = (String) fourth;
             Intent intent = new Intent("android.intent.action.SEND").setType(mime).putExtra("android.intent.extra.STREAM", uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
             bridge.activity.launchIntent(Intent.createChooser(intent, title), "No app can handle this action");
             break;
          }
          default: {
             // Here first is the activity, second the chooser parameters, third the list of
             // capture intents and fourth the general chooser.
             MainActivity activity = (MainActivity) first;
             WebChromeClient.FileChooserParams params = (WebChromeClient.FileChooserParams) second;
             ArrayList<Intent> intents = (ArrayList<Intent>) third;
             Intent chooser = (Intent) fourth;
             try {
                // When capture is requested and a capture intent exists, the first one is launched
                // directly instead of the chooser; either way the result comes back under request
                // code 42.
                Intent launch = (params.isCaptureEnabled() && !intents.isEmpty()) ? intents.get(0) : chooser;
                activity.startActivityForResult(launch, 42);
             } catch (Exception ignored) {
                // On failure the pending callback gets null and is cleared, so the page is not
                // left waiting for a selection.
                ValueCallback cb = activity.fileChooserCallback;
                if (cb != null) {
                   cb.onReceiveValue(null);
                }
                activity.fileChooserCallback = null;
             }
             break;
          }
       }
       return Unit.INSTANCE;
    }

    public IntentTask(Object first, Object second, Object third, Object fourth, int kind) {
       this.kind = kind;
       this.first = first;
       this.second = second;
       this.third = third;
       this.fourth = fourth;
    }
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
}
