/*
 * Forwards the platform back-gesture callback to MainActivity.handleBack, so back navigation
 * registered through OnBackInvokedCallback follows the activity's own back handling.
 */
package app.bridge;

import android.window.OnBackInvokedCallback;

import com.garvora.shell.MainActivity;

public final class BackInvokedListener implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.window.OnBackInvokedCallback
    public final void onBackInvoked() {
        this.activity.handleBack();
    }
}
