/*
 * Continues a notification request once the permission answer arrives. If granted, it shows the
 * notification with the stored id, title, text and channel. If denied, it reports failure for that
 * id with permission_denied.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class NotificationPermissionCallback implements Function1<Object, Object> {
    public final WebBridge owner;
    public final int notificationId;
    public final String title;
    public final String text;
    public final String channelId;

    public NotificationPermissionCallback(int notificationId, WebBridge webBridge, String title, String text, String channelId) {
        this.owner = webBridge;
        this.notificationId = notificationId;
        this.title = title;
        this.text = text;
        this.channelId = channelId;
    }

    @Override
    public final Object invoke(Object answer) {
        // The argument must be a non-null Boolean; both outcomes return Unit.INSTANCE.
        boolean granted = ((Boolean) answer).booleanValue();
        WebBridge webBridge = this.owner;
        int id = this.notificationId;
        if (granted) {
            webBridge.showNotification(id, this.title, this.text, this.channelId);
            return Unit.INSTANCE;
        }
        WebBridge.sendNotificationResult(webBridge, id, false, "permission_denied");
        return Unit.INSTANCE;
    }
}
