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
 * recording and hands the recorded file to a RecordingResultTask.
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
        DeviceBridge c;
        MainActivity activity;
        Object stopResult;
        String callId;
        Unit unit;
        Unit unit2;
        switch (this.mode) {
            case 0:
                c = this.controller;
                if (WebUtilsKt.isErrorPage(c.activity)) {
                    CameraController webController = c.camera;
                    callId = this.callId;
                    if (webController == null) {
                        c.sendError("cameraPreview", callId, "not_open");
                        unit2 = Unit.INSTANCE;
                        return unit2;
                    }
                    // Passes the opposite of the current facing, so each call switches between
                    // front and back preview.
                    c.openCameraPreview(callId, !webController.frontFacing);
                    unit = Unit.INSTANCE;
                    return unit;
                }
                unit2 = Unit.INSTANCE;
                return unit2;
            default:
                Unit done = Unit.INSTANCE;
                c = this.controller;
                activity = c.activity;
                if (WebUtilsKt.isErrorPage(activity)) {
                    MediaRecorder mediaRecorder = c.recorder;
                    File file = c.recordingFile;
                    callId = this.callId;
                    if (mediaRecorder != null && file != null) {
                        // Read before recordingPath is nulled below; it is true only when the
                        // activity is not resumed and t0.c_2.a accepts the stored path against
                        // this callId.
                        boolean sameCallInBackground = !activity.resumed && Intrinsics.areEqual(c.recordingPath, callId);
                        // The fields are cleared before stop runs, so a repeated call finds no
                        // recorder and gets not_recording instead of stopping twice.
                        c.recorder = null;
                        c.recordingFile = null;
                        c.recordingPath = null;
                        try {
                            mediaRecorder.stop();
                            stopResult = done;
                        } catch (Throwable error) {
                            // A failed stop is kept as an l0.b_2 value instead of propagating, so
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
                            boolean ready = c.ready;
                            // File handling continues on a new thread with the ready flag captured
                            // now, so later changes to c.ready do not affect it.
                            Thread thread = new Thread(new RecordingFinisher(file, c, callId, sameCallInBackground, ready));
                            thread.start();
                            return done;
                        }
                        // A failed stop or a missing file ends here: the file is deleted and
                        // too_short is reported.
                        file.delete();
                        c.sendError("recording", callId, "too_short");
                    } else {
                        c.sendError("recording", callId, "not_recording");
                    }
                }
                return done;
        }
    }
}
