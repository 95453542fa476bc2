package app.compat;

import android.view.WindowManager;

/** API 28 display-cutout mode, kept apart so older devices never resolve the field. */
public final class CutoutCompat {
    public static void setCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }
}
