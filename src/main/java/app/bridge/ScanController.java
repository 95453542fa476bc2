/*
 * Manages the on-screen scan session: a container view, a camera, and an executor. addLabel places
 * rounded, clickable caption pills in that overlay. stopScan tears everything down in order and
 * sends one final "fhta:scan" event for the active request. Fields read by executor threads are
 * volatile.
 */
package app.bridge;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvora.shell.MainActivity;

import java.util.concurrent.ExecutorService;

import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScanController {
    /**
     * Adds a white 16sp caption on a rounded black background at about 55% opacity, wrapped to its
     * content, at the given gravity; top and bottom are extra pixel offsets added to the 16dp
     * vertical margins.
     */
    public static final void addLabel(ScanController scan, FrameLayout content,
        int top, int bottom, String caption, int gravity, Function0 action) {

       TextView label = new TextView(scan.activity);
       label.setText(caption);
       label.setTextColor(-1);
       label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
       label.setPadding(
          scan.dpToPx(18), scan.dpToPx(12), scan.dpToPx(18), scan.dpToPx(12));

       GradientDrawable background = new GradientDrawable();
       background.setCornerRadius((float) scan.dpToPx(24));
       background.setColor(Color.argb(140, 0, 0, 0));
       label.setBackground(background);

       // Add click listener
       label.setOnClickListener(new ClickAction(action, 0));

       ViewGroup.MarginLayoutParams layoutParams = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
       layoutParams.setMargins(
          scan.dpToPx(20), scan.dpToPx(16) + top,
          scan.dpToPx(20), scan.dpToPx(16) + bottom);

       content.addView(label, layoutParams);
    }
    public final int dpToPx(int dp) {

       float density = activity.getResources().getDisplayMetrics().density;
       // The result is truncated: 18dp at density 2.75 is 49.5 and becomes 49 px.
       return (int) ((float) dp * density);
    }

    /**
     * The id is read before anything is cleared, because requestId is nulled before the event is
     * posted.
     */
    public final void stopScan(JSONObject json) throws JSONException {

       String id = this.requestId;
       // cancelled is set first, so work that checks it stops before the camera and executor go
       // away.
       this.cancelled = true;

       CameraController cam = this.camera;
       if (cam != null) {
           cam.close();
       }
       this.camera = null;

       ExecutorService exec = this.executor;
       if (exec != null) {
           // shutdownNow interrupts running tasks and drops queued ones.
           exec.shutdownNow();
       }
       this.executor = null;
       this.running = false;

       FrameLayout root = this.container;
       if (root != null) {
           ViewParent parent = root.getParent();
           if (parent instanceof ViewGroup) {
               ViewGroup parentGroup = (ViewGroup) parent;
               parentGroup.removeView(root);
           }
       }
       this.container = null;
       this.requestId = null;

       // Only an active request receives the event, so a second stopScan posts nothing; json is
       // mutated to carry the id.
       if (id != null) {
           MainActivity act = this.activity;

           JSONObject event = json.put("id", id);
           act.postEvent("fhta:scan", event);
       }
    }

    /** Ends an active scan as Back or onStop do: the page gets ok false with error "cancelled". */
    public final void cancel() throws JSONException {
       stopScan(new JSONObject().put("ok", false).put("error", "cancelled"));
    }
    public final MainActivity activity;
    public FrameLayout container;
    public CameraController camera;
    public volatile ExecutorService executor;
    public int frameCount;
    public com.google.zxing.MultiFormatReader reader;
    /**
     * These fields are volatile, so a write on one thread is seen by reads on the others.
     */
    public volatile String requestId;
    public volatile boolean running;
    public volatile boolean cancelled;
    public volatile int frameWidth;
    public volatile int frameHeight;

    public ScanController(MainActivity activity) {
       this.activity = activity;
       this.reader = new com.google.zxing.MultiFormatReader();
    }
}
