/*
 * Rescales the splash video on a TextureView whenever the player reports a new video size,
 * following the splash config's fit setting.
 */
package app.bridge;

import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.view.TextureView;

import kotlin.jvm.internal.Intrinsics;

public final class VideoScaleListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final SplashController host;
    public final TextureView view;

    public VideoScaleListener(SplashController splashController, TextureView textureView) {
        this.host = splashController;
        this.view = textureView;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) {
        this.host.getClass();
        // Zero or negative sizes on either the video or the view return early, which avoids
        // division by zero in the ratios below.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        TextureView textureView = this.view;
        if (textureView.getWidth() <= 0 || textureView.getHeight() <= 0) {
            return;
        }
        float widthRatio = (float) textureView.getWidth() / videoWidth;
        float heightRatio = (float) textureView.getHeight() / videoHeight;
        SplashController splashController = this.host;
        // "fit" letterboxes the video, anything else fills the view
        float scale;
        if (Intrinsics.areEqual(splashController.config.optString("fit", "fill"), "fit")) {
            scale = Math.min(widthRatio, heightRatio);
        } else {
            scale = Math.max(widthRatio, heightRatio);
        }
        Matrix matrix = new Matrix();
        // The matrix scales around the view's centre. Example: a 1000x500 view and a 500x500 video
        // give ratios 2 and 1. Fill picks 2, giving an x scale of 500*2/1000 = 1 and a y scale of
        // 500*2/500 = 2, which crops vertically. Fit picks 1, giving 0.5 and 1, which leaves side
        // bars.
        matrix.setScale((videoWidth * scale) / textureView.getWidth(), (videoHeight * scale) / textureView.getHeight(), textureView.getWidth() / 2.0f, textureView.getHeight() / 2.0f);
        textureView.setTransform(matrix);
    }
}
