/*
 * Shows a native AlertDialog with a title, message and button labels supplied by the page. It does
 * this only when isTrustedPage returns true for the activity and the activity is neither finishing
 * nor destroyed. Up to three labels become the positive, negative and neutral buttons, and each
 * reports its index under callbackId. Cancelling the dialog reports through DialogCancelListener
 * with the same id. Buttons JSON that does not parse counts as blank; other exceptions are
 * rethrown unchanged.
 */
package app.bridge;

import android.app.AlertDialog;

import com.garvora.shell.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class ShowDialogTask implements Function0<Object> {
    public final WebBridge holder;
    public final String buttonsJson;
    public final String title;
    public final String message;
    public final String callbackId;

    public ShowDialogTask(WebBridge holder, String buttonsJson, String title, String message, String callbackId) {
        this.holder = holder;
        this.buttonsJson = buttonsJson;
        this.title = title;
        this.message = message;
        this.callbackId = callbackId;
    }

    @Override
    public final Object invoke() {
        try {
            WebBridge holder = this.holder;
            MainActivity activity = holder.activity;
            if (WebUtilsKt.isTrustedPage(activity) && !activity.isFinishing() && !activity.isDestroyed()) {
                // When buttonsJson is blank or does not parse, a single OK label is used.
                JSONArray buttons;
                try {
                    buttons = StringsKt.isBlank(buttonsJson) ? new JSONArray("[\"OK\"]") : new JSONArray(buttonsJson);
                } catch (JSONException e) {
                    buttons = new JSONArray("[\"OK\"]");
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(StringsKt.isBlank(title) ? null : title).setMessage(message);
                // Labels after the third are ignored; ["Yes","No","Later","X"] shows three
                // buttons.
                if (buttons.length() > 0) {
                    builder.setPositiveButton(buttons.getString(0), new DialogClickListener(holder, callbackId, 0));
                }
                if (buttons.length() > 1) {
                    builder.setNegativeButton(buttons.getString(1), new DialogClickListener(holder, callbackId, 1));
                }
                if (buttons.length() > 2) {
                    builder.setNeutralButton(buttons.getString(2), new DialogClickListener(holder, callbackId, 2));
                }
                builder.setOnCancelListener(new DialogCancelListener(0, holder, callbackId)).show();
            }
            return Unit.INSTANCE;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
