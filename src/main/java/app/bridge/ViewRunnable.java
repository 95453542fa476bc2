/*
 * Runs small posted jobs chosen by kind. target must have the type that its kind expects,
 * otherwise the cast throws ClassCastException.
 */
package app.bridge;

import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.garvora.shell.MainActivity;

import java.util.Set;

/**
 * Posted actions: thread shutdown, view detach, callback completion and
 * hiding a frame.
 */
public final class ViewRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public ViewRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((HandlerThread) target).quitSafely();
                return;
            case 1:
                View view = (View) target;
                // Reads MainActivity's static set; the value itself is not used.
                Set hostingDomains = MainActivity.HOSTING_DOMAINS;
                ViewParent parent = view.getParent();
                // A view with no parent, or with a parent that is not a ViewGroup, is left alone,
                // so a second run does nothing.
                ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                if (viewGroup == null) {
                    return;
                }
                viewGroup.removeView(view);
                return;
            case 2:
                ((PermissionContinuation) target).invoke(Boolean.TRUE);
                return;
            default:
                ((FrameLayout) target).setVisibility(View.GONE);
                return;
        }
    }
}
