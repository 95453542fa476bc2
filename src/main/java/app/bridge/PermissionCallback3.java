/*
 * Reacts to a permission result: true runs the stored grant action, false sends a
 * "permission_denied" schedule failure through WebBridge for the stored request code.
 */
package app.bridge;

public final class PermissionCallback3 implements s0.l_2 {
    public final GrantAction grant;
    public final WebBridge helper;
    public final int requestCode;

    public PermissionCallback3(GrantAction grant, WebBridge helper, int requestCode) {
        this.grant = grant;
        this.helper = helper;
        this.requestCode = requestCode;
    }

    @Override
    public final Object a(Object obj) {
        boolean granted = ((Boolean) obj).booleanValue();
        if (granted) {
            grant.invoke();
        } else {
            WebBridge.sendScheduleFailure(requestCode, helper, "permission_denied");
        }
        return l0.e_2.c;
    }
}
