/*
 * A runnable whose three arguments are read according to kind. Kind 1 answers the scan that found
 * a code, kind 2 reads a kept recording as base64, kind 3 reads the documents a picker returned,
 * kind 5 starts an NFC reader session, and kind 6 shows the timeout page for a load that never
 * committed. Kinds 2 and 3 run on their own thread and report failures as errors of their session.
 */
package app.bridge;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebView;

import com.garvora.shell.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SessionRunnable implements Runnable {
	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;

	public SessionRunnable(Object first, Object second, Object third, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public final void run() {
		try {
			switch (this.kind) {
				case 1: {
					ScanController scanner = (ScanController)this.first;
					com.google.zxing.Result result = (com.google.zxing.Result)this.third;
					// A scan stopped or replaced since the frame was decoded gets no answer.
					if (!Intrinsics.areEqual(scanner.requestId, this.second)) return;
					scanner.stopScan(new JSONObject().put("ok", true).put("text", result.getText())
							.put("format", result.getBarcodeFormat().name()));
					break;
				}
				case 2: {
					DeviceBridge bridge = (DeviceBridge)this.first;
					String id = (String)this.third;
					try {
						// Only the last path segment is used, so the read stays inside the cache
						// directory where recordings are kept.
						File file = new File(bridge.activity.getCacheDir(), new File((String)this.second).getName());
						if (!file.isFile()) throw new IllegalStateException("not_found");
						if (file.length() > 50_331_648L) throw new IllegalStateException("Recording too large");
						String base64 = Base64.encodeToString(FilesKt.readBytes(file), Base64.NO_WRAP);
						bridge.sendEvent("audioFile", id, new JSONObject().put("ok", true)
								.put("fileName", file.getName()).put("mime", "audio/mp4")
								.put("bytes", file.length()).put("base64", base64));
					} catch (Throwable ex) {
						bridge.sendError("audioFile", id, ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
					}
					break;
				}
				case 3: {
					List<?> uris = (List<?>)this.first;
					DeviceBridge bridge = (DeviceBridge)this.second;
					String id = (String)this.third;
					try {
						ContentResolver resolver = bridge.activity.getContentResolver();
						JSONArray files = new JSONArray();
						for (Object item : uris) {
							Uri uri = (Uri)item;
							String name = uri.getLastPathSegment();
							Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
							if (cursor != null) {
								try {
									if (cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
								} finally {
									cursor.close();
								}
							}
							String mime = resolver.getType(uri);
							if (mime == null) mime = "application/octet-stream";
							byte[] bytes;
							InputStream in = resolver.openInputStream(uri);
							if (in == null) throw new NullPointerException();
							try {
								bytes = ByteStreamsKt.readBytes(in);
							} finally {
								in.close();
							}
							// The same 48 MiB cap as file writes and recordings.
							if (bytes.length > 50_331_648) throw new IllegalArgumentException("File too large (max 48 MB)");
							files.put(new JSONObject().put("name", name).put("mime", mime).put("size", bytes.length)
									.put("uri", uri.toString())
									.put("dataUrl", "data:" + mime + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)));
						}
						bridge.sendEvent("filePicked", id, new JSONObject().put("ok", true).put("files", files));
					} catch (Throwable ex) {
						bridge.sendError("filePicked", id, ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
					}
					break;
				}
				case 5: {
					NfcBridge nfc = (NfcBridge)this.first;
					String id = (String)this.second;
					String status = nfc.getNfcStatus();
					if (!"ready".equals(status)) {
						nfc.sendEvent(id, new JSONObject().put("ok", false).put("error", status));
						return;
					}
					// An earlier request still waiting is answered first; this also advances
					// requestCount, so results of that request are ignored.
					nfc.cancelWithError("replaced");
					nfc.pendingId = id;
					nfc.readerModeEnabled = true;
					try {
						NfcAdapter.getDefaultAdapter(nfc.activity).enableReaderMode(nfc.activity,
								new NfcTagCallback((Function1)this.third, nfc, nfc.requestCount, id),
								NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
										| NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE, null);
					} catch (Exception ex) {
						nfc.cancelWithError(ex.getClass().getSimpleName());
					}
					break;
				}
				default: {
					// Commit, finish and every new start clear the queue this runs from, so the
					// load of this URL is still pending.
					WebView webView = (WebView)this.first;
					MainActivity activity = (MainActivity)this.second;
					webView.stopLoading();
					WebUtilsKt.showErrorPage(activity, (String)this.third, "net::ERR_TIMED_OUT", NetErrorKind.TIMEOUT);
					break;
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** Rethrows checked exceptions (such as JSONException) without declaring them. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
