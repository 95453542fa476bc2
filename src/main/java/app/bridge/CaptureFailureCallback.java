/*
 * Reports a failed camera capture for one request, but only while that request is still current
 * and pending on its CameraController.
 */
package app.bridge;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

public final class CaptureFailureCallback extends CameraCaptureSession.CaptureCallback {
    public final int requestId;
    public final CameraController owner;
    public final Handler handler;
    public final CaptureTimeout timeout;
    public final kotlin.jvm.functions.Function2 completion;

    public CaptureFailureCallback(int requestId, CameraController owner, Handler handler, CaptureTimeout timeout, kotlin.jvm.functions.Function2 completion) {
        this.requestId = requestId;
        this.owner = owner;
        this.handler = handler;
        this.timeout = timeout;
        this.completion = completion;
    }

    @Override
    public final void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(session, "session");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(request, "request");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(failure, "failure");
        // requestId must equal owner.generation and owner.pending must be true, so failures from
        // older or already-settled requests are ignored. Example: requestId 4 against generation 5
        // does nothing.
        if (this.requestId == this.owner.generation && this.owner.pending) {
            // The posted callback is removed and pending is cleared before completion, so this
            // request is reported once and the removed callback no longer runs for it.
            this.handler.removeCallbacks(this.timeout);
            this.owner.pending = false;
            // completion receives a null frame and the error text capture_failed.
            this.completion.invoke(null, "capture_failed");
        }
    }
}
