/*
 * Plays the bundled splash video on a TextureView once its surface exists, and releases the player
 * when the surface goes away. When the surface becomes available, the asset is copied into the
 * cache directory under a name keyed by the app's last update time. A muted MediaPlayer is then
 * built on that file and stored in the shared SplashController. It is prepared asynchronously,
 * with listeners for scaling, completion, errors and start, and a delayed task is posted to fire
 * after maxDurationMs. Any failure along this path dismisses the splash instead of showing it.
 */
package app.bridge;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.shell.ShellUtils;

import kotlin.Result;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SplashVideoListener implements TextureView.SurfaceTextureListener {
    public final SplashController splash;
    public final TextureView textureView;

    public SplashVideoListener(SplashController splash, TextureView textureView) {
        this.splash = splash;
        this.textureView = textureView;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        Intrinsics.checkNotNullParameter(st, "st");
        TextureView textureView = this.textureView;
        SplashController splash = this.splash;
        Context ctx = splash.activity;
        try {
            Object version;
            try {
                version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime;
            } catch (Throwable error) {
                version = new Result.Failure(error);
            }
            // The cached copy of the splash video is keyed by the app's last update time.
            long lastUpdate = ((Number) (version instanceof Result.Failure ? Long.valueOf(0L) : version)).longValue();
            File cacheFile = new File(ctx.getCacheDir(), "fhta_splash_" + lastUpdate + ".mp4");
            // A missing or zero-length file, such as one left by an interrupted copy, is rewritten
            // from assets; a present non-empty file is reused unchanged.
            if (!cacheFile.isFile() || cacheFile.length() == 0L) {
                InputStream input = ctx.getAssets().open("fhta/splash.mp4");
                try {
                    FileOutputStream output = new FileOutputStream(cacheFile);
                    try {
                        Intrinsics.checkNotNull(input);
                        ByteStreamsKt.copyTo(input, output, 8192);
                    } catch (Throwable error) {
                        // The stream is closed with the original exception kept, and the exception
                        // is rethrown so the outer catch dismisses the splash.
                        ShellUtils.closeFinally(output, error);
                        // The partial copy is deleted, so the next launch copies the video again.
                        cacheFile.delete();
                        throw error;
                    }
                    output.close();
                } catch (Throwable error) {
                    ShellUtils.closeFinally(input, error);
                    throw error;
                }
                input.close();
            }
            MediaPlayer player = new MediaPlayer();
            // The player is published before preparation, so onSurfaceTextureDestroyed and
            // SplashController.dismiss can reach it even if preparation never completes.
            splash.player = player;
            player.setDataSource(cacheFile.getPath());
            player.setSurface(new Surface(st));
            player.setVolume(0.0f, 0.0f);
            player.setOnVideoSizeChangedListener(new VideoScaleListener(splash, textureView));
            player.setOnCompletionListener(new PlaybackCompletionListener(splash));
            player.setOnErrorListener(new SplashErrorListener(splash));
            player.setOnPreparedListener(new PlaybackStarter());
            // prepareAsync returns at once; playback starts only when the prepared listener fires.
            player.prepareAsync();
            // Runs MediaReleaseTask in mode 1 after maxDurationMs whatever the video length; with
            // the default config this is 6000 ms after the surface appeared.
            textureView.postDelayed(new MediaReleaseTask(splash, 1), splash.maxDurationMs);
        } catch (Throwable error) {
            // A missing asset, an unreadable data source or any other exception ends the splash
            // rather than leaving a blank view.
            splash.dismiss();
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        Intrinsics.checkNotNullParameter(st, "st");
        SplashController splashController = this.splash;
        try {
            MediaPlayer mediaPlayer = splashController.player;
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (Throwable unused) {
        }
        // Release errors are swallowed and the field is cleared either way, so later callers see
        // no player. Returning true lets TextureView release the SurfaceTexture itself.
        splashController.player = null;
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
        Intrinsics.checkNotNullParameter(st, "st");
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture st) {
        Intrinsics.checkNotNullParameter(st, "st");
    }
}
