/*
 * Connects the page's NFC requests to Android. It reports adapter status, turns JSON record lists
 * into NDEF messages for writing, and turns a discovered tag and its records into JSON. Results go
 * back to the page as "fhta:nfc" events through the activity, each carrying the id of the pending
 * request. The instance tracks one pending request in pendingId, whether reader mode is on, and a
 * request counter, and cancelWithError uses all three to shut the current request down. The static
 * converters use no instance state.
 */
package app.bridge;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import com.garvora.shell.MainActivity;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NfcBridge {
    /**
     * Ends the current request with a failure: reader mode is switched off, and the pending id, if
     * any, receives {"ok":false,"error":error}. requestCount advances on every call, even when
     * nothing is pending.
     */
    public final void cancelWithError(String error) throws JSONException {
       int req;
       req = requestCount + 1;
       requestCount = req;

       MainActivity act = this.activity;
       // The flag is cleared before disabling, so the bridge is marked as out of reader mode even
       // if the adapter call throws; such errors are ignored.
       if (this.readerModeEnabled) {
          this.readerModeEnabled = false;
          try {
             NfcAdapter adapter = NfcAdapter.getDefaultAdapter(act);
             if (adapter != null) {
                adapter.disableReaderMode(act);
             }
          } catch (Throwable ignored) {
          }
       }

       String id = this.pendingId;
       // With no pending request no event is posted, so a second call in a row sends nothing.
       if (id != null) {
          JSONObject evt = (new JSONObject()).put("ok", false).put("error", error);

          this.sendEvent(id, evt);
       }

       this.pendingId = null;
    }
    /**
     * put adds the id to the given object itself and returns it, and that object is posted as an
     * "fhta:nfc" event; any failure is rethrown unchecked.
     */
    public final void sendEvent(String id, JSONObject json) {
       try {
           JSONObject event = json.put("id", id);

           this.activity.postEvent("fhta:nfc", event);
       } catch (Throwable throwable) {
          throw rethrowUnchecked(throwable);
       }
    }

    /**
     * Checks in order that the app holds the NFC permission, that the device has an adapter, and
     * that NFC is switched on, and returns the state string of the first check that fails, or
     * "ready".
     */
    public final String getNfcStatus() {
       MainActivity act = this.activity;

       if (!act.hasPermission("android.permission.NFC")) {
          return "not_enabled_in_app";
       } else if (NfcAdapter.getDefaultAdapter(act) == null) {
          return "unsupported";
       } else {
          NfcAdapter adapter = NfcAdapter.getDefaultAdapter(act);

          if (adapter != null && adapter.isEnabled()) {
             return "ready";
          } else {
             return "disabled";
          }
       }
    }

    /**
     * Builds a message from objects of the form {type, value, ...}; an entry without "value" makes
     * getString throw JSONException.
     */
    public static NdefMessage toNdefMessage(JSONArray jsonArray) throws JSONException {
       // A message must hold between 1 and 16 records.
       int length = jsonArray.length();
       // For example 0 or 17 entries throw, while 1 to 16 pass.
       if (1 > length || length >= 17) {
          throw new IllegalArgumentException("Failed requirement.");
       }

       ArrayList<NdefRecord> records = new ArrayList<>(length);

       for (int idx = 0; idx < length; idx++) {
          JSONObject record = jsonArray.getJSONObject(idx);
          String value = record.getString("value");
          String type = record.optString("type", "text");
          NdefRecord ndefRecord;

          // Any type other than "uri" or "mime", including a missing one, produces a text record.
          if (Intrinsics.areEqual(type, "uri")) {
             Uri uri = Uri.parse(value);
             ndefRecord = NdefRecord.createUri(uri);
          } else if (Intrinsics.areEqual(type, "mime")) {
             // The MIME type defaults to text/plain, and the value is stored as its UTF-8 bytes.
             String mime = record.optString("mime", "text/plain");
             Charset charset = Charsets.UTF_8;
             byte[] bytes = value.getBytes(charset);
             ndefRecord = NdefRecord.createMime(mime, bytes);
          } else {
             // Text records default to language "en".
             String lang = record.optString("lang", "en");
             ndefRecord = NdefRecord.createTextRecord(lang, value);
          }
          records.add(ndefRecord);
       }
       NdefRecord[] recordArray = records.toArray(new NdefRecord[0]);

       return new NdefMessage(recordArray);
    }

    /**
     * Describes a tag as {ok:true, mode:caption, tagId, techs, records}, plus writable and maxSize
     * when the tag supports NDEF.
     */
    public static JSONObject tagToJson(Tag tag, String caption) {
       try {
          JSONObject json = (new JSONObject()).put("ok", true).put("mode", caption);

          byte[] bytes = tag.getId();
          StringBuilder hexId = new StringBuilder();
          // The separator is empty, so the id becomes plain uppercase hex: bytes 0x04 and 0xA1
          // give "04A1".
          String separator = "";
          hexId.append(separator);
          int count = 0;
          for (byte b : bytes) {
             if (++count > 1) {
                hexId.append(separator);
             }
             hexId.append(String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
          }
          hexId.append(separator);

          String hexStr = hexId.toString();

          JSONObject withTagId = json.put("tagId", hexStr);

          // For example "android.nfc.tech.NfcA" is listed as "NfcA".
          String[] techs = tag.getTechList();
          ArrayList<String> techList = new ArrayList<>(techs.length);
          for (String tech : techs) {
             // Keep only the simple class name of each technology.
             techList.add(StringsKt.substringAfterLast(tech, '.', tech));
          }
          JSONArray jsonArray = new JSONArray(techList);
          // put returns withTagId itself, so json, withTagId and withTechs are one object, and every later put
          // extends the same result.
          JSONObject withTechs = withTagId.put("techs", jsonArray);

          JSONArray recordsArray = new JSONArray();
          Ndef ndef = Ndef.get(tag);
          if (ndef != null) {
             // Any failure while connecting or reading is swallowed, so the result may lack
             // writable, maxSize or some records but still reports ok:true.
             try {
                ndef.connect();
                // The message cached at discovery is used first; the tag is read again only when
                // there is none.
                NdefMessage msg = ndef.getCachedNdefMessage();
                if (msg == null) {
                   msg = ndef.getNdefMessage();
                }
                withTechs.put("writable", ndef.isWritable()).put("maxSize", ndef.getMaxSize());
                if (msg != null) {
                   NdefRecord[] ndefRecords = msg.getRecords();
                   if (ndefRecords != null) {
                      for (NdefRecord ndefRecord : ndefRecords) {
                         JSONObject recordJson = recordToJson(ndefRecord);
                         recordsArray.put(recordJson);
                      }
                   }
                }
             } catch (Throwable ignored) {
             }
             // Closing is attempted whenever Ndef was available, whether or not reading succeeded.
             try {
                ndef.close();
             } catch (Throwable ignored) {
             }
          }
          // records is always present, and empty for tags without readable NDEF data.
          return withTechs.put("records", recordsArray);
       } catch (Throwable throwable) {
          throw rethrowUnchecked(throwable);
       }
    }

    /**
     * Converts one record to JSON. Well-known text records give lang and value, records
     * expressible as a URI give a uri, MIME records give the mime type and a UTF-8 value, and
     * anything else gives the TNF and the payload as hex. Any exception, including the length
     * checks below, returns {type:"unknown", tnf, error:"malformed"} instead.
     */
    public static JSONObject recordToJson(NdefRecord ndefRecord) throws JSONException {
       try {
           JSONObject json = new JSONObject();

           short tnf = ndefRecord.getTnf();
           // TNF 0x01 is the well-known type; TNF 0x02 below is a MIME media type.
           if (tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
              byte[] payload = ndefRecord.getPayload();
              if (payload.length == 0) {
                 throw new IllegalArgumentException("empty text record");
              }
              // Status byte: bit 7 selects UTF-16, the low 6 bits hold the language code length.
              int statusByte = payload[0];
              boolean isUtf16 = (statusByte & 0x80) != 0;
              int len = statusByte & 0x3F;
              // Example: payload 0x02 'e' 'n' 'H' 'i' has status 0x02, so the text is UTF-8, the
              // language is 2 bytes long and the text starts at index 3: lang "en", value "Hi".
              int textStart = len + 1;
              // Rejecting a language length that runs past the payload keeps the text length
              // payload.length - 1 - len from going negative.
              if (textStart > payload.length) {
                 throw new IllegalArgumentException("bad language length");
              }
              String lang = new String(payload, 1, len, Charsets.US_ASCII);
              String text = new String(payload, textStart, payload.length - 1 - len, isUtf16 ? Charsets.UTF_16 : Charsets.UTF_8);
              json.put("type", "text")
                 .put("lang", lang)
                 .put("value", text);
           } else {
              // Records that Android can express as a URI are reported as type "uri" before the
              // MIME check, so the MIME branch only sees the rest.
              Uri uri = ndefRecord.toUri();
              if (uri != null) {
                 json.put("type", "uri").put("value", uri.toString());
              } else if (ndefRecord.getTnf() == NdefRecord.TNF_MIME_MEDIA) {
                 String mime = new String(ndefRecord.getType(), Charsets.US_ASCII);
                 String value = new String(ndefRecord.getPayload(), Charsets.UTF_8);
                 json.put("type", "mime").put("mime", mime).put("value", value);
              } else {
                 // For all other records the payload becomes uppercase hex without separators:
                 // bytes 0x01 and 0xFF give "01FF".
                 byte[] payload = ndefRecord.getPayload();
                 StringBuilder hex = new StringBuilder();
                 String sep = "";
                 hex.append(sep);
                 int counter = 0;
                 for (byte b : payload) {
                    if (++counter > 1) {
                       hex.append(sep);
                    }
                    hex.append(String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
                 }
                 hex.append(sep);

                 json.put("type", "unknown")
                    .put("tnf", ndefRecord.getTnf())
                    .put("payloadHex", hex.toString());
              }
           }
           return json;
        } catch (Exception e) {
           JSONObject fallback = (new JSONObject()).put("type", "unknown")
              .put("tnf", ndefRecord.getTnf())
              .put("error", "malformed");
           return fallback;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
       throw (T) thrown;
    }

    public final MainActivity activity;
    /**
     * Advanced by every cancelWithError call.
     */
    public int requestCount;
    /**
     * True while reader mode is taken to be on; cancelWithError checks it before disabling reader
     * mode.
     */
    public boolean readerModeEnabled;
    /**
     * Id of the request waiting for an NFC result, or null when there is none; cancelWithError
     * clears it.
     */
    public String pendingId;

    public NfcBridge(MainActivity activity) {
       this.activity = activity;
    }
}
