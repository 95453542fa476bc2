/*
 * Requests those of the given runtime permissions that are not yet granted and reports the outcome
 * through a Function1. If all are already granted, the callback gets TRUE at once and no
 * request is made. Otherwise the callback and flag are stored on the activity under a fresh
 * request code before requestPermissions is called.
 */
package app.bridge;

import android.content.pm.PackageManager;

import com.garvora.shell.MainActivity;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;

public final class PermissionRequestTask implements Runnable {
    public final MainActivity activity;
    public final Function1 callback;
    public final boolean flag;
    public final String[] permissions;

    public PermissionRequestTask(String[] permissions, Function1 boolCallback, MainActivity mainActivity, boolean flag) {
        this.permissions = permissions;
        this.callback = boolCallback;
        this.activity = mainActivity;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity;
        ArrayList missing = new ArrayList();
        String[] requested = this.permissions;
        int length = requested.length;
        int i = 0;
        while (true) {
            mainActivity = this.activity;
            if (i >= length) {
                break;
            }
            String permission = requested[i];
            // A nonzero result means the permission is not granted, and only those permissions go
            // into the request.
            if (mainActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
            i++;
        }
        if (missing.isEmpty()) {
            this.callback.invoke(Boolean.TRUE);
            return;
        }
        // The activity's nextPermissionRequestCode counter is read as the request code and then incremented, so
        // each pending request gets a distinct code.
        int requestCode = mainActivity.nextPermissionRequestCode;
        mainActivity.nextPermissionRequestCode = requestCode + 1;
        mainActivity.permissionRequests.put(requestCode, this.callback);
        mainActivity.permissionFlags.put(requestCode, this.flag);
        mainActivity.getPermissionsAsked().addAll(missing);
        mainActivity.requestPermissions((String[]) missing.toArray(new String[0]), requestCode);
    }
}
