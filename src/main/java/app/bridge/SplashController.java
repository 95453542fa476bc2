/*
 * Holds the splash settings read from config and the current MediaPlayer, and ends the splash
 * once. maxMs is clamped to 1000–8000 with a default of 6000, so a value of 20000 becomes 8000.
 * dismiss is guarded by finished: the first call pauses the player and invokes onFinish, and later
 * calls return at once.
 */
package app.bridge;

import android.media.MediaPlayer;

import com.garvora.shell.MainActivity;

import org.json.JSONObject;

public final class SplashController {
    public final MainActivity activity;
    public final JSONObject config;
    public final PermissionQuery onFinish;
    public final long maxDurationMs;
    public final boolean skippable;
    public volatile boolean finished;
    public MediaPlayer player;

    public SplashController(MainActivity activity, JSONObject config, PermissionQuery onFinish) {
        this.activity = activity;
        this.config = config;
        this.onFinish = onFinish;
        this.maxDurationMs = WebUtilsKt.coerceLong(config.optLong("maxMs", 6000), 1000, 8000);
        this.skippable = config.optBoolean("skip", true);
    }

    public final void dismiss() {
        if (finished) return;
        finished = true;
        try {
            // Pause failures are ignored so that onFinish always runs.
            if (player != null) player.pause();
        } catch (Throwable ignored) {}
        onFinish.invoke();
    }
}
