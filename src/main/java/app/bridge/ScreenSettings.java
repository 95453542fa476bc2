/*
 * Applies one on/off window setting to the activity, chosen by mode: keep-screen-on for 0, secure
 * window for 1, and fullscreen mode otherwise. Every branch does nothing unless
 * WebUtilsKt.isTrustedPage returns true for the activity, and invoke() always returns Unit.INSTANCE.
 */
package app.bridge;

import app.shell.ShellUtils;

import android.view.Window;
import android.view.WindowManager;

import com.garvora.shell.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ScreenSettings implements Function0<Object> {
    /**
     * 0, 1 or any other value selects the branch in invoke().
     */
    public final int mode;

    public final WebBridge bridge;
    public final boolean enabled;

    public ScreenSettings(WebBridge webBridge, boolean enabled, int mode) {
        this.mode = mode;
        this.bridge = webBridge;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = this.bridge.activity;
                if (WebUtilsKt.isTrustedPage(mainActivity)) {
                    // FLAG_KEEP_SCREEN_ON
                    if (this.enabled) {
                        // The flag is added or cleared on every call, so repeating a call with the
                        // same value leaves the same window state.
                        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                MainActivity mainActivity = this.bridge.activity;
                if (WebUtilsKt.isTrustedPage(mainActivity)) {
                    boolean secure = this.enabled;
                    Window window = mainActivity.getWindow();
                    // FLAG_SECURE
                    if (secure) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                MainActivity mainActivity = this.bridge.activity;
                if (WebUtilsKt.isTrustedPage(mainActivity)) {
                    // Sets fullscreenMode first and then calls ShellUtils.applyImmersiveMode with
                    // the activity. enabled maps to FullscreenMode.ALL and disabled maps to
                    // FullscreenMode.NONE.
                    mainActivity.fullscreenMode = this.enabled ? FullscreenMode.ALL : FullscreenMode.NONE;
                    ShellUtils.applyImmersiveMode(mainActivity);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
