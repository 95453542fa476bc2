/*
 * Receives the camera activity's result together with the file the photo was meant to go to. It
 * either reports cancellation or passes the file to CameraSaveTask.
 */
package app.bridge;

import android.app.Activity;

import java.io.File;

/**
 * Camera-result handling: saves the captured photo on a worker thread or
 * reports cancellation.
 */
public final class CameraResultCallback implements kotlin.jvm.functions.Function2 {
    public final File file;
    public final DeviceBridge owner;
    public final String callbackId;
    public final int maxDim, quality;

    public CameraResultCallback(int maxDim, int quality, DeviceBridge owner, File file, String callbackId) {
        this.file = file;
        this.owner = owner;
        this.callbackId = callbackId;
        this.maxDim = maxDim;
        this.quality = quality;
    }

    @Override
    public final Object invoke(Object code, Object data) {
        int resultCode = (Integer) code;
        final File file = this.file;
        DeviceBridge deviceBridge = this.owner;
        String callbackId = this.callbackId;
        // Any code other than Activity.RESULT_OK, or a missing or empty file, counts as
        // cancelled, and the leftover file is deleted. The save runs on a new thread so that its
        // work stays off the calling thread.
        if (resultCode != Activity.RESULT_OK || !file.exists() || file.length() == 0) {
            deviceBridge.sendError("camera", callbackId, "cancelled");
            file.delete();
        } else {
            new Thread(new CameraSaveTask(this.maxDim, this.quality, deviceBridge, file, callbackId)).start();
        }
        return kotlin.Unit.INSTANCE;
    }
}
