/*
 * Starts one camera load at a fixed size, guarded so it runs at most once across every task
 * sharing the same BooleanRef.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class LoadTask implements Function0 {
    @Override
    public final Object invoke() {
       Ref.BooleanRef guard = this.guard;
       // The guard is set only when a preview exists, so a call made before the preview is ready
       // does nothing and a later call can still start the load.
       if (!guard.element) {
          CameraController session = this.session;
          if (session.preview != null) {
             guard.element = true;
             // The load result goes to a CameraResultHandler built from handler, listener and
             // session with mode 2.
             CameraResultHandler r = new CameraResultHandler(handler, listener, session, 2);
             session.capture(width, height, false, r);
          }
       }
       return Unit.INSTANCE;
    }

    public LoadTask(Ref.BooleanRef guard, CameraController session, int width, int height, DeviceBridge handler, ScanBridge listener) {
       this.guard = guard;
       this.session = session;
       this.width = width;
       this.height = height;
       this.handler = handler;
       this.listener = listener;
    }
    public final Ref.BooleanRef guard;
    public final CameraController session;
    public final int width;
    public final int height;
    public final DeviceBridge handler;
    public final ScanBridge listener;
}
