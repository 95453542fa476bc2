/*
 * Reacts to a permission result: true runs the stored grant action, false sends a
 * "permission_denied" schedule failure through WebBridge for the stored request code.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SchedulePermissionCallback implements Function1<Object, Object> {
    public final Function0 grant;
    public final WebBridge helper;
    public final int requestCode;

    public SchedulePermissionCallback(Function0 grant, WebBridge helper, int requestCode) {
        this.grant = grant;
        this.helper = helper;
        this.requestCode = requestCode;
    }

    @Override
    public final Object invoke(Object answer) {
        boolean granted = ((Boolean) answer).booleanValue();
        if (granted) {
            grant.invoke();
        } else {
            WebBridge.sendScheduleFailure(requestCode, helper, "permission_denied");
        }
        return Unit.INSTANCE;
    }
}
