/*
 * Runs one of two deferred jobs chosen by kind, and each returns Unit.INSTANCE as the Function0
 * result. Kind 0 checks permission groups and answers a "permissions" call on the DeviceBridge.
 * Any other kind reapplies a LayerController layout and moves its background layer to the back.
 * The three untyped fields are cast per kind, so the constructor arguments must match the kind
 * chosen.
 */
package app.bridge;

import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class LazyResultProducer implements Function0 {
    public final int kind;
    public final Serializable first;
    public final Object second;
    public final Object third;

    public LazyResultProducer(Serializable first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    // The map is expected to hold a group name to a list of permission names, and
                    // iteration follows its insertion order.
                    LinkedHashMap groups = (LinkedHashMap) this.first;
                    DeviceBridge bridge = (DeviceBridge) this.second;
                    String callbackId = (String) this.third;
                    JSONObject results = new JSONObject();
                    Iterator iterator = groups.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        String key = (String) entry.getKey();
                        List<String> permissions = (List<String>) entry.getValue();
                        // A group counts as granted only if it is non-empty and all of its permissions are granted.
                        boolean granted = !permissions.isEmpty();
                        // Example: {"camera": [CAMERA]} gives "camera": true only if CAMERA is
                        // granted; a group with an empty list always gives false.
                        for (String permission : permissions) {
                            if (bridge.activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                        results.put(key, granted);
                    }
                    // The response always carries ok true, and a denied group shows only as false
                    // in results.
                    JSONObject response = new JSONObject().put("ok", true).put("results", results);
                    bridge.sendEvent("permissions", callbackId, response);
                    return Unit.INSTANCE;
                }
                default: {
                    Ref.BooleanRef handled = (Ref.BooleanRef) this.first;
                    LayerController controller = (LayerController) this.second;
                    ViewGroup container = (FrameLayout) this.third;
                    if (!handled.element) {
                        // The layout is applied with the controller's overlay flag inverted.
                        LayerController.applyLayout(controller, container, !controller.overlay, 0, 0, 0, 0, null, 0, new LayoutListener(), 896);
                        FrameLayout layout = controller.backgroundLayer;
                        if (layout != null) {
                            // Move the layer to the back of the container.
                            container.removeView(layout);
                            // removeView must come first, because a view that still has a parent
                            // cannot be added again; index 0 makes the layer draw beneath the
                            // container's other children.
                            container.addView(layout, 0);
                        }
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
