/*
 * Draws the circular pull-to-refresh indicator: a filled disc with an arc that grows and rotates
 * as the pull progresses, plus an arrowhead at the arc's end. setPull drives the idle drawing, the
 * refreshing flag and spinAngle switch it to a spinning arc, and applyTheme swaps colors for dark
 * and light backgrounds.
 */
package app.bridge;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.garvora.shell.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PullRefreshView extends View {
    public final float density;
    public final Paint backgroundPaint;
    public final Paint strokePaint;
    public final Paint arrowPaint;
    public final RectF bounds;
    public final Path arrowPath;

    public float pullProgress;
    public boolean refreshing;
    public float spinAngle;
    public ValueAnimator spinAnimator;

    public PullRefreshView(MainActivity activity) {
        super(activity);
        // Sizes below are scaled by density, so the stroke stays 2.6 dp and the elevation 6 dp on
        // every screen.
        this.density = getResources().getDisplayMetrics().density;
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        this.backgroundPaint = fillPaint;
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.SQUARE);
        linePaint.setStrokeWidth(2.6f * density);
        this.strokePaint = linePaint;
        Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headPaint.setStyle(Paint.Style.FILL);
        this.arrowPaint = headPaint;
        this.bounds = new RectF();
        this.arrowPath = new Path();
        setElevation(density * 6.0f);
        setOutlineProvider(new OvalOutlineProvider());
        applyTheme(false);
    }

    public final void applyTheme(boolean dark) {
        int background;
        int stroke;
        if (dark) {
            background = Color.rgb(43, 44, 48);
        } else {
            background = -1;
        }
        this.backgroundPaint.setColor(background);
        if (dark) {
            stroke = Color.rgb(232, 234, 237);
        } else {
            stroke = Color.rgb(32, 33, 36);
        }
        this.strokePaint.setColor(stroke);
        this.arrowPaint.setColor(stroke);
        invalidate();
    }

    public final void setPull(float pull) {
        this.pullProgress = WebUtilsKt.coerceFloat(pull, 0.0f);
        // While refreshing, onDraw ignores pullProgress, so no redraw is requested.
        if (!this.refreshing) {
            invalidate();
        }
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        ValueAnimator animator = this.spinAnimator;
        if (animator != null) {
            // Cancelled on detach so no animation keeps running after the view leaves the window.
            animator.cancel();
        }
        this.spinAnimator = null;
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        float start;
        float sweep;
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float width = getWidth();
        float height = getHeight();
        float cx = width / 2.0f;
        float cy = height / 2.0f;
        canvas.drawCircle(cx, cy, Math.min(width, height) / 2.0f, this.backgroundPaint);
        // The arc radius is 24% of the smaller side, e.g. 12 px for a 50 px view, inside a disc of
        // radius 25 px.
        float radius = Math.min(width, height) * 0.24f;
        RectF arcBounds = this.bounds;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        if (this.refreshing) {
            // spinAngle is turned into radians for sin, so the sweep oscillates between 60 and 270
            // degrees, reaching 270 at spinAngle 90; the start turns twice as fast as spinAngle.
            sweep = ((((float) Math.sin(this.spinAngle / 360.0f * 2 * Math.PI)) * 0.5f) + 0.5f) * 210.0f + 60.0f;
            start = (this.spinAngle * 2.0f) - 90.0f;
        } else {
            // At pull 0 the arc starts at the top (-90) with a 30 degree sweep; at pull 1 it
            // starts at 110 and sweeps 280.
            start = -90.0f + (this.pullProgress * 200.0f);
            sweep = 30.0f + (this.pullProgress * 250.0f);
        }
        canvas.drawArc(arcBounds, start, sweep, false, this.strokePaint);
        if (!this.refreshing && this.pullProgress > 0.05f) {
            // The arrowhead sits where the arc ends; (nx, ny) follows the arc's drawing direction
            // and (tx, ty) points outward from the center, so the tip leads along the arc and the
            // base crosses the stroke.
            double radians = Math.toRadians(start + sweep);
            float px = ((float) Math.cos(radians)) * radius + cx;
            float py = (((float) Math.sin(radians)) * radius) + cy;
            float r = this.density * 3.6f;
            // Size grows from 60% to 100% of 3.6 dp as pull goes from 0 to 1.
            float scale = ((this.pullProgress * 0.4f) + 0.6f) * r;
            float nx = -((float) Math.sin(radians));
            float ny = (float) Math.cos(radians);
            float tx = (float) Math.cos(radians);
            float ty = (float) Math.sin(radians);
            Path path = this.arrowPath;
            path.reset();
            path.moveTo(px + (nx * scale), py + (ny * scale));
            path.lineTo(px - (tx * scale), py - (ty * scale));
            path.lineTo(px + (tx * scale), py + (ty * scale));
            path.close();
            canvas.drawPath(path, this.arrowPaint);
        }
    }
}
