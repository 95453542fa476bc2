/*
 * Passes the TextureView's current width and height to the camera controller on every layout
 * change, but only once the view's surface is available; earlier layouts are ignored.
 */
package app.bridge;

import android.view.TextureView;
import android.view.View;

public final class LayoutSizeListener implements View.OnLayoutChangeListener {
    public LayoutSizeListener(TextureView textureView, CameraController camera) {
       this.textureView = textureView;
       this.camera = camera;
    }
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
       TextureView textureView = this.textureView;
       boolean available = textureView.isAvailable();

       // Before the surface exists there is nothing to size, so the change is dropped and no later
       // retry is queued.
       if (!available) {
          return;
       }

       int width = textureView.getWidth();
       int height = textureView.getHeight();
       this.camera.onSizeChanged(width, height);
    }
    public final TextureView textureView;
    public final CameraController camera;
}
