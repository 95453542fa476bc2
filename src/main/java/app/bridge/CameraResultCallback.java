/*
 * Receives the camera activity's result together with the file the photo was meant to go to. It
 * either reports cancellation or passes the file to CameraSaveTask.
 */
package app.bridge;

import android.content.Intent;

import java.io.File;

/**
 * Camera-result handling: saves the captured photo on a worker thread or
 * reports cancellation.
 */
public final class CameraResultCallback implements kotlin.jvm.functions.Function2 {
    public final File file;
    public final DeviceBridge owner;
    public final String callbackId;
    public final int maxWidth, maxHeight;

    public CameraResultCallback(int maxWidth, int maxHeight, DeviceBridge owner, File file, String callbackId) {
        this.file = file;
        this.owner = owner;
        this.callbackId = callbackId;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public final Object invoke(Object num, Object data) {
        int i = (Integer) num;
        Intent intent = (Intent) data;
        final File file = this.file;
        DeviceBridge deviceBridge = this.owner;
        String str = this.callbackId;
        // -1 is Activity.RESULT_OK. Any other code, or a missing or empty file, counts as
        // cancelled, and the leftover file is deleted. The save runs on a new thread so that its
        // work stays off the calling thread.
        if (i != -1 || !file.exists() || file.length() == 0) {
            deviceBridge.sendError("camera", str, "cancelled");
            file.delete();
        } else {
            new Thread(new CameraSaveTask(this.maxWidth, this.maxHeight, deviceBridge, file, str)).start();
        }
        return kotlin.Unit.INSTANCE;
    }
}
