/*
 * Gives a view an oval outline covering its full width and height, so elevation shadows follow a
 * circle or ellipse.
 */
package app.bridge;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import kotlin.jvm.internal.Intrinsics;

public final class OvalOutlineProvider extends ViewOutlineProvider {
    @Override // android.view.ViewOutlineProvider
    public final void getOutline(View v, Outline o) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(o, "o");
        o.setOval(0, 0, v.getWidth(), v.getHeight());
    }
}
