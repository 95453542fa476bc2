/*
 * Runs one of two splash cleanups on a controller, chosen by mode.
 */
package app.bridge;

import android.media.MediaPlayer;

import com.garvora.shell.MainActivity;

import java.util.Set;

public final class MediaReleaseTask implements Runnable {
    public final SplashController player;
    public final int mode;

    public MediaReleaseTask(SplashController controller, int mode) {
        this.mode = mode;
        this.player = controller;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        SplashController controller = this.player;
        // Mode 0 releases the controller's MediaPlayer, ignoring any failure, and always clears
        // the reference so the player is not released twice; any other mode dismisses the
        // controller.
        switch (mode) {
            case 0:
                Set set = MainActivity.HOSTING_DOMAINS;
                try {
                    MediaPlayer playerObj = controller.player;
                    if (playerObj != null) {
                        playerObj.release();
                    }
                } catch (Throwable th) {
                }
                controller.player = null;
                break;
            default:
                controller.dismiss();
                break;
        }
    }
}
