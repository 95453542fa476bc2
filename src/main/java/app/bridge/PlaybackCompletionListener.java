/*
 * Dismisses the splash controller as soon as the media player finishes playing, so the splash ends
 * together with its video.
 */
package app.bridge;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final SplashController host;

    public PlaybackCompletionListener(SplashController splashController) {
        this.host = splashController;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        this.host.dismiss();
    }
}
