/*
 * Dismisses the splash controller when the media player reports an error, so a video that cannot
 * play does not hold the splash until maxDurationMs.
 */
package app.bridge;

import android.media.MediaPlayer;

public final class SplashErrorListener implements MediaPlayer.OnErrorListener {
    public final SplashController host;

    public SplashErrorListener(SplashController splashController) {
        this.host = splashController;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        this.host.dismiss();
        // The error is handled here, so the player does not also call its completion listener.
        return true;
    }
}
