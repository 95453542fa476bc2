/*
 * Turns two-argument results into page events: a contact pick becomes "fhta:contact" and a
 * biometric check becomes "fhta:biometric", both carrying the request id. The constructor's
 * argument order selects the mode: (owner, id) for biometric and (id, owner) for contacts. Both
 * branches return the same fixed value, and JSON errors are rethrown unchecked.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.garvora.shell.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Handles contact picker and biometric results for WebBridge. */
public final class ResultCallback implements Function2<Object, Object, Object> {
    public final int mode;
    public final String requestId;
    public final WebBridge owner;

    public ResultCallback(WebBridge owner, String requestId) {
        mode = 1;
        this.owner = owner;
        this.requestId = requestId;
    }

    public ResultCallback(String requestId, WebBridge owner) {
        mode = 0;
        this.requestId = requestId;
        this.owner = owner;
    }

    @Override public Object invoke(Object firstValue, Object secondValue) {
        try {
            switch (mode) {
                case 0:
                    // Contact mode expects an Activity result code and the returned Intent, which
                    // may be null.
                    int resultCode = (Integer) firstValue;
                    Intent data = (Intent) secondValue;
                    MainActivity activity = owner.activity;
                    JSONObject payload = new JSONObject().put("id", requestId);
                    Uri contact = data != null ? data.getData() : null;
                    if (resultCode == Activity.RESULT_OK && contact != null) {
                        // Only the first row is read; if the query throws or returns no rows, the
                        // event is still posted with only the id.
                        try (Cursor cursor = activity.getContentResolver().query(contact,
                                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                payload.put("name", cursor.getString(0))
                                        .put("phone", cursor.getString(1));
                            }
                        } catch (Throwable ignored) {
                        }
                        activity.postEvent("fhta:contact", payload);
                    } else {
                        // A cancelled or empty pick is reported with cancelled set to true instead
                        // of being dropped, so the page always gets an answer.
                        payload.put("cancelled", true);
                        activity.postEvent("fhta:contact", payload);
                    }
                    return Unit.INSTANCE;
                default:
                    // Biometric mode expects a Boolean outcome and a message string, which may be
                    // null.
                    boolean success = (Boolean) firstValue;
                    String message = (String) secondValue;
                    MainActivity biometricActivity = owner.activity;
                    JSONObject result = new JSONObject()
                            .put("id", requestId).put("success", success).put("message", message);
                    biometricActivity.postEvent("fhta:biometric", result);
                    return Unit.INSTANCE;
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
