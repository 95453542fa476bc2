/*
 * Applies a screen brightness to the activity window, but only when WebUtilsKt.isTrustedPage returns
 * true for the activity.
 */
package app.bridge;

import android.view.WindowManager;

import com.garvora.shell.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BrightnessTask implements Function0<Object> {
    public final WebBridge owner;
    public final float brightness;

    public BrightnessTask(WebBridge owner, float brightness) {
        this.owner = owner;
        this.brightness = brightness;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.owner.activity;
        if (WebUtilsKt.isTrustedPage(activity)) {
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
        return Unit.INSTANCE;
    }
}
