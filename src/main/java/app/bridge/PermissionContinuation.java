/*
 * Receives a Boolean permission result and runs one of three continuations, chosen by selector,
 * whose arguments are carried in four untyped fields. Selector 0 starts a background gallery task,
 * or reports permission_denied. Selector 1 saves bytes to a file, posts an fhta:saved event and
 * schedules a follow-up on the main thread. Any other selector strips the camera options from a
 * chooser intent when permission was refused, then continues with the given IntentTask. Exceptions
 * leave through rethrow unchanged, so checked ones pass through the interface without wrapping.
 */
package app.bridge;

import android.content.Intent;

import com.garvora.shell.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

import app.shell.ShellUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PermissionContinuation implements Function1<Object, Object> {
    /**
     * The meaning of first to fourth depends on this value, so constructor arguments must be
     * passed in the order each case casts them.
     */
    public final int selector;
    public final Object first;
    public final Serializable second;
    public final Object third;
    public final Object fourth;

    public PermissionContinuation(Object first, Serializable second, Object third, Object fourth, int selector) {
        this.selector = selector;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final Object invoke(Object granted) {
        try {
            switch (this.selector) {
                case 0: {
                    DeviceBridge bridge = (DeviceBridge) this.first;
                    String callbackId = (String) this.second;
                    String name = (String) this.third;
                    String data = (String) this.fourth;
                    // granted must be a non-null Boolean; unboxing null throws NullPointerException.
                    if ((Boolean) granted) {
                        new Thread(new BridgeTask(data, name, bridge, callbackId, 0)).start();
                    } else {
                        bridge.sendError("gallery", callbackId, "permission_denied");
                    }
                    return Unit.INSTANCE;
                }
                case 1: {
                    WebBridge bridge = (WebBridge) this.first;
                    MainActivity activity = bridge.activity;
                    String name = (String) this.second;
                    String mimeType = (String) this.third;
                    byte[] bytes = (byte[]) this.fourth;
                    ((Boolean) granted).getClass();
                    String location = null;
                    try {
                        location = ShellUtils.saveDownload(activity, name, mimeType, bytes);
                    } catch (Exception ignored) {}
                    JSONObject event = new JSONObject().put("name", name).put("ok", location != null)
                            .put("location", location == null ? "" : location);
                    Intrinsics.checkNotNullExpressionValue(event, "put(...)");
                    activity.postEvent("fhta:saved", event);
                    bridge.runOnMain(new NativeActionTask(bridge, location, name, 5));
                    break;
                }
                default: {
                    Intent intent = (Intent) this.first;
                    ArrayList initialIntents = (ArrayList) this.second;
                    MainActivity activity = (MainActivity) this.third;
                    IntentTask next = (IntentTask) this.fourth;
                    if (!(Boolean) granted) {
                        // Without the permission the camera options are dropped from the chooser.
                        intent.removeExtra("android.intent.extra.INITIAL_INTENTS");
                        initialIntents.clear();
                        // Clearing the URI keeps later result handling from expecting a camera
                        // capture file.
                        activity.cameraOutputUri = null;
                    }
                    next.invoke();
                    break;
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The generic cast is erased, so any Throwable, checked or not, is thrown as is; the
     * RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
