/*
 * Feeds device orientation into the camera controller's rotation, rounded to the nearest multiple
 * of 90 degrees.
 */
package app.bridge;

import android.view.OrientationEventListener;

import com.garvora.shell.MainActivity;

public final class RotationListener extends OrientationEventListener {
    public final CameraController host;

    public RotationListener(CameraController controller, MainActivity activity) {
        super(activity);
        this.host = controller;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        // For example, 44 gives 0, 46 gives 90, and 350 gives 360, which the modulo turns into 0.
        int rounded = (orientation + 45) / 90 * 90;
        this.host.rotation = rounded % 360;
    }
}
