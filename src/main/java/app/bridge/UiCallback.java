/*
 * Receives a success flag and a message, possibly off the UI thread, and posts them to the UI
 * thread wrapped with the guard, request code, camera and final callback.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

public final class UiCallback implements Function2 {
    @Override
    public final Object invoke(Object success, Object text) {
       // The first argument is the success flag and the second the message; other types fail the
       // casts.
       boolean ok = ((Boolean) success).booleanValue();
       String message = (String) text;
       CameraController camera = this.camera;
       camera.activity.runOnUiThread(new GuardedCallbackTask(this.guard, this.requestCode, camera, this.callback, ok, message));
       return Unit.INSTANCE;
    }

    public UiCallback(CameraController camera, Ref.BooleanRef guard, int requestCode, Function2 callback) {
       this.camera = camera;
       this.guard = guard;
       this.requestCode = requestCode;
       this.callback = callback;
    }
    public final CameraController camera;
    public final Ref.BooleanRef guard;
    public final int requestCode;
    public final Function2 callback;
}
