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
          CameraController camera = this.camera;
          if (camera.preview != null) {
             guard.element = true;
             // The load result goes to a CameraResultHandler built from bridge, photoRequest and
             // camera with mode 2.
             CameraResultHandler resultHandler = new CameraResultHandler(bridge, photoRequest, camera, 2);
             camera.capture(maxDim, quality, false, resultHandler);
          }
       }
       return Unit.INSTANCE;
    }

    public LoadTask(Ref.BooleanRef guard, CameraController camera, int maxDim, int quality, DeviceBridge bridge, PhotoRequest photoRequest) {
       this.guard = guard;
       this.camera = camera;
       this.maxDim = maxDim;
       this.quality = quality;
       this.bridge = bridge;
       this.photoRequest = photoRequest;
    }
    public final Ref.BooleanRef guard;
    public final CameraController camera;
    public final int maxDim;
    public final int quality;
    public final DeviceBridge bridge;
    public final PhotoRequest photoRequest;
}
