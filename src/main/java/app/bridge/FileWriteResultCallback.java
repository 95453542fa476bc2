/*
 * Handles the activity result of a document picker for a file write. On RESULT_OK with a data URI,
 * a FileWriteTask with the append flag, file name, bridge, URI and request id runs on a new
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
	public final boolean append;
	public final String fileName;

	public FileWriteResultCallback(DeviceBridge bridge, String requestId, boolean append, String fileName) {
		this.bridge = bridge;
		this.requestId = requestId;
		this.append = append;
		this.fileName = fileName;
	}

	@Override
	public final Object invoke(Object p1, Object p2) {
		int resultCode = (int)p1;
		Intent intent = (Intent)p2;
		Uri imageUri = intent != null ? intent.getData() : null;
		DeviceBridge bridge = this.bridge;
		String requestId = this.requestId;
		if (resultCode == Activity.RESULT_OK && imageUri != null) {
			Thread t = new Thread(new FileWriteTask(append, fileName, bridge, imageUri, requestId));
			t.start();
		} else bridge.sendError("fileWritten", requestId, "cancelled");
		return Unit.INSTANCE;
	}
}
