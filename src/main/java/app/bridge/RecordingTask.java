/*
 * Runs one of two actions against the Bridge's camera and recorder state and reports problems
 * through sendError keyed by the callId. Both branches do nothing when the activity is not active,
 * and neither sends any reply in that case.
 */
package app.bridge;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.media.MediaRecorder;

import com.garvora.shell.MainActivity;

import java.io.File;

/**
 * Mode 0 toggles the camera preview; any other mode stops the audio
 * recording and hands the recorded file to a RecordingFinisher.
 */
public final class RecordingTask implements Function0<Object> {
    public final int mode;
    public final DeviceBridge controller;
    public final String callId;

    public RecordingTask(
        DeviceBridge controller,
        String callId,
        int mode
    ) {
        this.mode = mode;
        this.controller = controller;
        this.callId = callId;
    }

    @Override
    public Object invoke() {
        DeviceBridge bridge;
        MainActivity activity;
        Object stopResult;
        String callId;
        switch (this.mode) {
            case 0:
                bridge = this.controller;
                if (WebUtilsKt.isTrustedPage(bridge.activity)) {
                    CameraController camera = bridge.camera;
                    callId = this.callId;
                    if (camera == null) {
                        bridge.sendError("cameraPreview", callId, "not_open");
                        return Unit.INSTANCE;
                    }
                    // Passes the opposite of the current facing, so each call switches between
                    // front and back preview.
                    bridge.openCameraPreview(callId, !camera.frontFacing);
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            default:
                Unit done = Unit.INSTANCE;
                bridge = this.controller;
                activity = bridge.activity;
                if (WebUtilsKt.isTrustedPage(activity)) {
                    MediaRecorder mediaRecorder = bridge.recorder;
                    File file = bridge.recordingFile;
                    callId = this.callId;
                    if (mediaRecorder != null && file != null) {
                        // Read before recordingCallId is nulled below; it is true only when the
                        // activity is not resumed and Intrinsics.areEqual accepts the stored path against
                        // this callId.
                        boolean sameCallInBackground = !activity.resumed && Intrinsics.areEqual(bridge.recordingCallId, callId);
                        // The fields are cleared before stop runs, so a repeated call finds no
                        // recorder and gets not_recording instead of stopping twice.
                        bridge.recorder = null;
                        bridge.recordingFile = null;
                        bridge.recordingCallId = null;
                        try {
                            mediaRecorder.stop();
                            stopResult = done;
                        } catch (Throwable error) {
                            // A failed stop is kept as a Result.Failure value instead of propagating, so
                            // release still runs.
                            stopResult = new Result.Failure(error);
                        }
                        boolean stopFailed = stopResult instanceof Result.Failure;
                        try {
                            // Release errors are swallowed; the recorder is already detached from
                            // the bridge either way.
                            mediaRecorder.release();
                        } catch (Throwable ignored) {
                        }
                        if (!stopFailed && file.exists()) {
                            boolean ready = bridge.keptCallerName;
                            // File handling continues on a new thread with the ready flag captured
                            // now, so later changes to bridge.keptCallerName do not affect it.
                            Thread thread = new Thread(new RecordingFinisher(file, bridge, callId, sameCallInBackground, ready));
                            thread.start();
                            return done;
                        }
                        // A failed stop or a missing file ends here: the file is deleted and
                        // too_short is reported.
                        file.delete();
                        bridge.sendError("recording", callId, "too_short");
                    } else {
                        bridge.sendError("recording", callId, "not_recording");
                    }
                }
                return done;
        }
    }
}
