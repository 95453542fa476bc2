/*
 * Opens the camera once the preview TextureView's surface is ready, and keeps the preview
 * transform updated as the surface size changes. A generation number captured at construction ties
 * the listener to one session of the CameraController, so a stale listener does nothing.
 */
package app.bridge;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

public final class CameraSurfaceListener implements TextureView.SurfaceTextureListener {
    public final CameraController camera;
    public final int generation;
    public final UiCallback callback;

    public CameraSurfaceListener(CameraController cameraController, int generation, UiCallback uiCallback) {
        this.camera = cameraController;
        this.generation = generation;
        this.callback = uiCallback;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(surfaceTexture, "st");
        // A generation mismatch means the controller has moved to a newer session, so this surface
        // is left untouched.
        if (this.generation != this.camera.generation) {
            return;
        }
        // Buffer size and transform are set before the camera id and handler are checked, so they
        // apply even when opening is skipped.
        surfaceTexture.setDefaultBufferSize(this.camera.preview.getWidth(), this.camera.preview.getHeight());
        this.camera.configureTransform(width, height);
        CameraController cameraController = this.camera;
        String cameraId = cameraController.cameraId;
        // Without a camera id or a handler the method returns silently and the callback is never
        // invoked.
        if (cameraId == null) {
            return;
        }
        Handler handler = cameraController.handler;
        if (handler == null) {
            return;
        }
        Surface surface = new Surface(surfaceTexture);
        // The Surface is stored on the controller and also passed to CameraOpenCallback, together
        // with the handler, callback and generation.
        this.camera.surface = surface;
        try {
            this.camera.cameraManager.openCamera(cameraId, new CameraOpenCallback(this.camera, surface, handler, this.callback, this.generation), handler);
        } catch (Exception e) {
            // A failure thrown directly by openCamera reports false, with the exception's simple
            // class name as the error text.
            this.callback.invoke(Boolean.FALSE, e.getClass().getSimpleName());
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(surfaceTexture, "st");
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(surfaceTexture, "st");
        this.camera.configureTransform(width, height);
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(surfaceTexture, "st");
    }
}
