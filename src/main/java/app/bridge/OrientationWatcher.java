/*
 * Keeps a camera controller's rotation in step with the device orientation through a
 * RotationListener until stop is called.
 */
package app.bridge;

import com.garvora.shell.MainActivity;

public final class OrientationWatcher {
    public final RotationListener listener;

    public OrientationWatcher(CameraController controller, MainActivity activity) {
        this.listener = new RotationListener(controller, activity);
        this.listener.enable();
    }

    public final void stop() {
        this.listener.disable();
    }
}
