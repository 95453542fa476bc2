/*
 * Starts each media player as soon as it reports that preparation is done.
 */
package app.bridge;

import android.media.MediaPlayer;

public final class PlaybackStarter implements MediaPlayer.OnPreparedListener {
    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer player) {
        player.start();
    }
}
