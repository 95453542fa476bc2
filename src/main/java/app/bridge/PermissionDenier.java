/*
 * Denies a WebView PermissionRequest when run. Both taskId branches call deny, so the id never
 * changes the outcome.
 */
package app.bridge;

import android.webkit.PermissionRequest;

public final class PermissionDenier implements Runnable {
    public final int taskId;
    public final PermissionRequest request;

    public PermissionDenier(PermissionRequest request, int taskId) {
        this.taskId = taskId;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                this.request.deny();
                return;
            default:
                this.request.deny();
                return;
        }
    }
}
