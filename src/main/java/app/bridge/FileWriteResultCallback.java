/*
 * Handles the activity result of a document picker for a file write. On RESULT_OK with a data URI,
 * a FileWriteTask with the base64 flag, content, bridge, URI and request id runs on a new
 * thread. Any other outcome, including a null Intent, is sent as a "cancelled" fileWritten error.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Handles the result of a document picker and writes the file on a background thread. */
public final class FileWriteResultCallback implements Function2<Object, Object, Object> {
	public final DeviceBridge bridge;
	public final String requestId;
	public final boolean isBase64;
	public final String content;

	public FileWriteResultCallback(DeviceBridge bridge, String requestId, boolean isBase64, String content) {
		this.bridge = bridge;
		this.requestId = requestId;
		this.isBase64 = isBase64;
		this.content = content;
	}

	@Override
	public final Object invoke(Object code, Object data) {
		int resultCode = (int)code;
		Intent intent = (Intent)data;
		Uri uri = intent != null ? intent.getData() : null;
		DeviceBridge bridge = this.bridge;
		String requestId = this.requestId;
		if (resultCode == Activity.RESULT_OK && uri != null) {
			new Thread(new FileWriteTask(isBase64, content, bridge, uri, requestId)).start();
		} else bridge.sendError("fileWritten", requestId, "cancelled");
		return Unit.INSTANCE;
	}
}
