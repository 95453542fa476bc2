/*
 * Watches every touch on the WebView to drive two gestures from the same start point. A downward
 * pull at the top of the page shows and then starts the refresh spinner. A long sideways swipe
 * from an edge moves through history. The startX, startY and gate holders keep the touch-down
 * position and the armed state between events. Every path returns false, so the WebView still
 * handles each event itself.
 */
package app.bridge;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.shell.ShellUtils;

import com.garvora.shell.MainActivity;

import kotlin.jvm.internal.Ref;

/**
 * Pull-to-refresh and swipe-navigation touch listener.
 */
public final class PullToRefreshTouchListener implements View.OnTouchListener {
    public final int slop;
    public final Ref.FloatRef startX;
    public final Ref.FloatRef startY;
    public final Ref.BooleanRef gate;
    public final MainActivity activity;

    public PullToRefreshTouchListener(Ref.FloatRef startX, Ref.FloatRef startY, Ref.BooleanRef gate, MainActivity activity, int slop) {
        this.startX = startX;
        this.startY = startY;
        this.gate = gate;
        this.activity = activity;
        this.slop = slop;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        Ref.FloatRef startX = this.startX;
        Ref.FloatRef startY = this.startY;
        Ref.BooleanRef pullArmed = this.gate;
        MainActivity activity = this.activity;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                startX.element = event.getX();
                startY.element = event.getY();
                // A pull can only begin if the page is at its top at touch-down. Reaching the top
                // during the gesture does not arm it.
                pullArmed.element = activity.getWebView().getScrollY() == 0;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!activity.getConfig().json.optBoolean("pullToRefresh", true) || !pullArmed.element) break;

                float dy = event.getY() - startY.element;
                float dx = event.getX() - startX.element;
                int slopLimit = this.slop;
                // The first 24 dp are a dead zone, the drag must be more vertical than horizontal,
                // and the page must still be at its top. While a refresh is running, the spinner
                // is left untouched.
                if (dy > activity.toPx(24) && Math.abs(dx) < dy && activity.getWebView().getScrollY() == 0) {
                    if (!activity.getRefreshSpinner().refreshing) {
                        activity.getRefreshSpinner().setVisibility(View.VISIBLE);
                        // progress measures the pull beyond the dead zone in units of slop and is
                        // not capped. With slop 200 px and 24 dp = 72 px, dy 172 gives progress
                        // 0.5, translation 60 and scale 0.8. dy 372 gives progress 1.5,
                        // translation 120 from the clamped 200, and a scale capped at 1.
                        float progress = (dy - activity.toPx(24)) / slopLimit;
                        PullRefreshView spinner = activity.getRefreshSpinner();
                        float clamped = dy - activity.toPx(24) > slopLimit
                                ? slopLimit
                                : dy - activity.toPx(24);
                        spinner.setTranslationY(0.6f * clamped);
                        activity.getRefreshSpinner().setAlpha(WebUtilsKt.coerceFloat(progress, 0.3f));
                        activity.getRefreshSpinner().setScaleX(
                                0.6f + 0.4f * progress > 1f ? 1f : 0.6f + 0.4f * progress);
                        activity.getRefreshSpinner().setScaleY(activity.getRefreshSpinner().getScaleX());
                        activity.getRefreshSpinner().setPull(progress);
                        return false;
                    }
                    return false;
                }
                // Pulling back into the dead zone before release hides the spinner again.
                if (activity.getRefreshSpinner().getVisibility() == View.VISIBLE
                        && !activity.getRefreshSpinner().refreshing
                        && dy <= activity.toPx(24)) {
                    activity.getRefreshSpinner().setVisibility(View.GONE);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                float dy = event.getY() - startY.element;
                float dx = event.getX() - startX.element;
                int slopLimit = this.slop;
                if (!activity.getRefreshSpinner().refreshing) {
                    // A refresh starts only if the pull went past the dead zone plus slop, which
                    // means progress above 1, and the same config, armed and top-of-page
                    // conditions still hold. ACTION_CANCEL counts the same as ACTION_UP here.
                    if (activity.getConfig().json.optBoolean("pullToRefresh", true)
                            && pullArmed.element
                            && dy - activity.toPx(24) > slopLimit
                            && activity.getWebView().getScrollY() == 0) {
                        PullRefreshView spinner = activity.getRefreshSpinner();
                        if (!spinner.refreshing) {
                            spinner.refreshing = true;
                            spinner.pullProgress = 1f;
                            // The spinner turns from 0 to 360 degrees every 900 ms without end.
                            // The animator is kept in spinAnimator, and the refreshing flag keeps
                            // a second animator from being created.
                            ValueAnimator anim = ValueAnimator.ofFloat(0f, 360f);
                            anim.setDuration(900);
                            anim.setRepeatCount(ValueAnimator.INFINITE);
                            anim.setInterpolator(new LinearInterpolator());
                            anim.addUpdateListener(new FloatUpdateListener(spinner));
                            anim.start();
                            spinner.spinAnimator = anim;
                        }
                        ShellUtils.runUiRefresh(activity);
                        activity.getRefreshSpinner().postDelayed(
                                new MainTask(activity, 8), 3000L);
                    } else {
                        ShellUtils.hideRefreshSpinner(activity);
                    }
                }
                // Swipe navigation is off unless the config enables it. It needs more than 160 dp
                // sideways and less than 60 dp vertical, and it fires only on ACTION_UP, never on
                // a cancelled gesture.
                if (activity.getConfig().json.optBoolean("swipeNavigation", false)
                        && Math.abs(dx) > activity.toPx(160)
                        && Math.abs(dy) < activity.toPx(60)
                        && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // The swipe must start within 32 dp of the edge it moves away from. A
                    // rightward swipe from the left edge goes back and a leftward swipe from the
                    // WebView's right edge goes forward, each only when history allows it.
                    int threshold = activity.toPx(32);
                    if (dx > 0 && startX.element < threshold && activity.getWebView().canGoBack()) {
                        activity.getWebView().goBack();
                    } else if (dx < 0
                            && startX.element > activity.getWebView().getWidth() - threshold
                            && activity.getWebView().canGoForward()) {
                        activity.getWebView().goForward();
                    }
                }
                break;
            }
            default:
                break;
        }
        return false;
    }
}
