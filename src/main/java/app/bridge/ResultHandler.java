/*
 * Single-argument callback whose behaviour in invoke(obj) is chosen by mode. The modes report
 * camera-preview or scan errors, trigger a lazy producer, start a boolean callback on a new
 * thread, rewrite a playlist line against a base URL, write an NDEF message to an NFC tag,
 * announce that launch permissions finished, or format a collection element. Most modes act
 * through side effects and return Unit.INSTANCE, while modes 4 and 5 and the default return a computed
 * value. Any exception, including checked ones, reaches the caller unchanged through rethrow.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.garvora.shell.MainActivity;

import java.net.URL;
import kotlin.collections.AbstractCollection;

import org.json.JSONObject;

public final class ResultHandler implements Function1 {
    public final int mode;

    /**
     * The type of target depends on mode: DeviceBridge, LazyResultProducer, PhotoRequest,
     * PermissionContinuation, URL, NdefMessage, MainActivity or AbstractCollection. The casts in invoke() fail if it does
     * not match.
     */
    public final Object target;

    public ResultHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.mode) {
                case 0: {
                    DeviceBridge deviceBridge = (DeviceBridge) this.target;
                    String reason = (String) obj;
                    Intrinsics.checkNotNullParameter(reason, "reason");
                    // The preview is closed before the event is posted, and the event carries
                    // closed set to true alongside the error.
                    deviceBridge.closeCameraPreview(false);
                    MainActivity mainActivity = deviceBridge.activity;
                    JSONObject event = new JSONObject().put("ok", false).put("error", reason).put("closed", true);
                    Intrinsics.checkNotNullExpressionValue(event, "put(...)");
                    mainActivity.postEvent("fhta:cameraPreview", event);
                    break;
                }
                case 1: {
                    LazyResultProducer lazyResultProducer = (LazyResultProducer) this.target;
                    ((Boolean) obj).getClass();
                    lazyResultProducer.invoke();
                    break;
                }
                case 2: {
                    PhotoRequest photoRequest = (PhotoRequest) this.target;
                    String reason = (String) obj;
                    Intrinsics.checkNotNullParameter(reason, "reason");
                    JSONObject error = new JSONObject().put("ok", false).put("error", reason);
                    Intrinsics.checkNotNullExpressionValue(error, "put(...)");
                    photoRequest.deliverResult(error);
                    break;
                }
                case 3:
                    // Runs the callback with the boolean on a newly started thread, and invoke()
                    // returns without waiting for it.
                    new Thread(new BooleanCallbackRunnable((PermissionContinuation) this.target, ((Boolean) obj).booleanValue())).start();
                    break;
                case 4: {
                    URL url = (URL) this.target;
                    String line = (String) obj;
                    Intrinsics.checkNotNullParameter(line, "line");
                    // Resolve non-comment playlist lines against the base URL; plain http goes through the local proxy
                    if (!StringsKt.isBlank(line) && !StringsKt.startsWith(line, "#", false)) {
                        String resolved = new URL(url, StringsKt.trim(line).toString()).toString();
                        Intrinsics.checkNotNullExpressionValue(resolved, "toString(...)");
                        line = StringsKt.startsWith(resolved, "http://", false) ?
                            "/__fhta_proxy?u=" + Uri.encode(resolved)
                            :
                            resolved;
                    }
                    return line;
                }
                case 5: {
                    NdefMessage ndefMessage = (NdefMessage) this.target;
                    Tag tag = (Tag) obj;
                    Intrinsics.checkNotNullParameter(tag, "tag");
                    // Ndef.get returns null for tags without NDEF support, and those tags fall
                    // through to the NdefFormatable path.
                    Ndef ndef = Ndef.get(tag);
                    if (ndef != null) {
                        ndef.connect();
                        try {
                            // Read-only and too-small tags return an error object without writing,
                            // and the finally block still closes the connection, ignoring close
                            // failures. Example: a tag whose getMaxSize is 137 cannot take a
                            // 200-byte message and yields too_large.
                            if (!ndef.isWritable()) {
                                JSONObject readOnly = new JSONObject().put("ok", false).put("error", "read_only");
                                Intrinsics.checkNotNullExpressionValue(readOnly, "put(...)");
                                return readOnly;
                            } else if (ndef.getMaxSize() < ndefMessage.toByteArray().length) {
                                JSONObject tooLarge = new JSONObject().put("ok", false).put("error", "too_large");
                                Intrinsics.checkNotNullExpressionValue(tooLarge, "put(...)");
                                return tooLarge;
                            } else {
                                ndef.writeNdefMessage(ndefMessage);
                            }
                        } finally {
                            try {
                                ndef.close();
                            } catch (Throwable ignored) {
                            }
                        }
                    } else {
                        // A tag that is neither NDEF nor formatable returns not_ndef. A formatable
                        // tag is formatted with the message, which writes it in the same step.
                        NdefFormatable ndefFormatable = NdefFormatable.get(tag);
                        if (ndefFormatable == null) {
                            JSONObject notNdef = new JSONObject().put("ok", false).put("error", "not_ndef");
                            Intrinsics.checkNotNullExpressionValue(notNdef, "put(...)");
                            return notNdef;
                        }
                        ndefFormatable.connect();
                        try {
                            ndefFormatable.format(ndefMessage);
                        } finally {
                            try {
                                ndefFormatable.close();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    // Both write paths end here on success, reporting the tag through
                    // NfcBridge.tagToJson with action write and the number of records written.
                    JSONObject written = NfcBridge.tagToJson(tag, "write").put("written", ndefMessage.getRecords().length);
                    Intrinsics.checkNotNullExpressionValue(written, "put(...)");
                    return written;
                }
                case 6: {
                    MainActivity mainActivity = (MainActivity) this.target;
                    ((Boolean) obj).booleanValue();
                    JSONObject done = new JSONObject().put("done", true);
                    Intrinsics.checkNotNullExpressionValue(done, "put(...)");
                    mainActivity.postEvent("fhta:launchPermissions", done);
                    break;
                }
                default:
                    // Returns a placeholder when the element is the collection itself, which
                    // avoids recursion. Any other element goes through String.valueOf, so null
                    // becomes the text null.
                    return obj == ((AbstractCollection) this.target) ? "(this Collection)" : String.valueOf(obj);
            }
            return Unit.INSTANCE;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Fixes mode 5 with the message as target; nfcBridge is not stored.
     */
    public ResultHandler(NdefMessage ndefMessage, NfcBridge nfcBridge) {
        this.mode = 5;
        this.target = ndefMessage;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
