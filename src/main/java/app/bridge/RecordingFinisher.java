/*
 * Reads the whole recording into memory, wraps it as an audio/mp4 data URL and sends it as a
 * "recording" event, or sends a "recording" error if any step fails. The file is deleted
 * afterwards unless keepFile is set, in which case its path is included in the event.
 */
package app.bridge;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;

import android.util.Base64;

import java.io.File;

import org.json.JSONObject;

/** Sends a finished recording to the page as a data URL and deletes the file unless it is kept. */
public final class RecordingFinisher implements Runnable {
	public final File file;
	public final boolean interrupted;
	public final boolean keepFile;
	public final String requestId;
	public final DeviceBridge bridge;

	public RecordingFinisher(File file, DeviceBridge bridge, String requestId, boolean interrupted, boolean keepFile) {
		this.file = file;
		this.bridge = bridge;
		this.requestId = requestId;
		this.interrupted = interrupted;
		this.keepFile = keepFile;
	}

	@Override
	public final void run() {
		File recordedFile = file;
		DeviceBridge bridge = this.bridge;
		String requestId = this.requestId;
		boolean interrupted = this.interrupted;
		boolean keep = keepFile;
		String message;
		try {
			// Files above 50,331,648 bytes (48 MiB) are rejected before reading, because the whole
			// file and its Base64 text, about a third larger, are held in memory at once.
			if (recordedFile.length() > 50_331_648L) throw new IllegalStateException("Recording too large");
			String dataUrl;
			String base64Content = Base64.encodeToString(FilesKt.readBytes(recordedFile), Base64.NO_WRAP);
			dataUrl = "data:audio/mp4;base64," + base64Content;
			JSONObject data = new JSONObject().put("ok", true).put("status", "stopped")
					.put("mime", "audio/mp4").put("bytes", recordedFile.length())
					.put("dataUrl", dataUrl)
					.put("interrupted", interrupted).put("fileName", recordedFile.getName())
					.put("path", keep ? recordedFile.getPath() : "");
			Intrinsics.checkNotNullExpressionValue(data, "put(...)");
			bridge.sendEvent("recording", requestId, data);
			// Returning here does not skip finally; only keepFile decides the delete, so a kept
			// file survives both success and error.
			if (keep) return;
		} catch (Throwable ex) {
			message = ex.getMessage();
			bridge.sendError("recording", requestId, message != null ? message : "error");
		} finally {
			if (!keep) recordedFile.delete();
		}
	}
}
