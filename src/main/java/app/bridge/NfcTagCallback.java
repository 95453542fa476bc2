/*
 * Turns each tag found in NFC reader mode into a JSON result through the reader function. It then
 * hands that result, tagged with requestId and callbackId, to the UI thread through
 * EventReporter.
 */
package app.bridge;

import kotlin.jvm.functions.Function1;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import org.json.JSONObject;

/**
 * NFC reader-mode callback.
 */
public final class NfcTagCallback implements NfcAdapter.ReaderCallback {
    public final int requestId;
    public final NfcBridge host;
    public final Function1 reader;
    public final String callbackId;

    public NfcTagCallback(Function1 reader, NfcBridge host, int requestId, String callbackId) {
        this.reader = reader;
        this.host = host;
        this.requestId = requestId;
        this.callbackId = callbackId;
    }

    @Override
    public final void onTagDiscovered(Tag tag) {
        // The outer catch is needed because JSONObject.put declares a checked JSONException.
        try {
            JSONObject result;
            try {
                // A null tag is turned into an exception so it takes the same error path as a
                // failing reader, giving ok false with error "NullPointerException". A reader
                // result that is not a JSONObject is reported the same way, as
                // "ClassCastException".
                if (tag == null) {
                    throw new NullPointerException();
                }
                result = (JSONObject) reader.invoke(tag);
            } catch (Exception exception) {
                result = new JSONObject().put("ok", false).put("error", exception.getClass().getSimpleName());
            }
            NfcBridge nfcBridge = host;
            // This callback may run off the main thread, so the result is posted to the activity's
            // UI thread.
            nfcBridge.activity.runOnUiThread(new EventReporter(this.requestId, nfcBridge, this.callbackId, result));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
