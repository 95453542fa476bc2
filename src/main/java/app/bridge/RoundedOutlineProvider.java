/*
 * Gives the splash icon rounded corners: the outline is the view's full bounds with the corner
 * radius taken from the splash "iconRadius" option in dp (24 by default).
 */
package app.bridge;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.garvora.shell.MainActivity;

public final class RoundedOutlineProvider extends ViewOutlineProvider {
    public final MainActivity activity;

    public RoundedOutlineProvider(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.ViewOutlineProvider
    public final void getOutline(View v, Outline o) {
        int radius = activity.toPx(activity.getConfig().splashOptions().optInt("iconRadius", 24));
        o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
    }
}
