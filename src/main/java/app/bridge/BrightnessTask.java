/*
 * Applies a screen brightness to the activity window, but only when WebUtilsKt.isErrorPage returns
 * true for the activity.
 */
package app.bridge;

import android.view.WindowManager;

import com.garvora.shell.MainActivity;

public final class BrightnessTask implements s0.a_2 {
    public final WebBridge owner;
    public final float brightness;

    public BrightnessTask(WebBridge owner, float brightness) {
        this.owner = owner;
        this.brightness = brightness;
    }

    @Override
    public final Object a() {
        MainActivity activity = this.owner.activity;
        boolean isValid = WebUtilsKt.isErrorPage(activity);
        if (isValid) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            float targetBrightness = this.brightness;
            // A negative value sets -1, the platform value for following the system brightness;
            // other values pass through WebUtilsKt.coerceFloat with 0.01 first.
            if (targetBrightness < 0.0f) {
                params.screenBrightness = -1.0f;
            } else {
                params.screenBrightness = WebUtilsKt.coerceFloat(targetBrightness, 0.01f);
            }
            // The changed attributes take effect only once they are written back with
            // setAttributes.
            activity.getWindow().setAttributes(params);
        }
        return l0.e_2.c;
    }
}
