/*
 * Runs one of two splash cleanups on a controller, chosen by mode.
 */
package app.bridge;

import android.media.MediaPlayer;

public final class MediaReleaseTask implements Runnable {
    public final SplashController controller;
    public final int mode;

    public MediaReleaseTask(SplashController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        SplashController controller = this.controller;
        // Mode 0 releases the controller's MediaPlayer, ignoring any failure, and always clears
        // the reference so the player is not released twice; any other mode dismisses the
        // controller.
        switch (mode) {
            case 0:
                try {
                    MediaPlayer player = controller.player;
                    if (player != null) {
                        player.release();
                    }
                } catch (Throwable ignored) {
                }
                controller.player = null;
                break;
            default:
                controller.dismiss();
                break;
        }
    }
}
