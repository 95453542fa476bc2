/*
 * Drives PullRefreshView's spinner: each animation frame sets spinAngle and requests a redraw.
 */
package app.bridge

import android.animation.ValueAnimator

/** Copies the animated float into the view and redraws it. */
class FloatUpdateListener(val view: PullRefreshView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        // The cast requires a float-valued animator; any other value type throws
        // ClassCastException.
        view.spinAngle = valueAnimator.animatedValue as Float
        view.invalidate()
    }
}
