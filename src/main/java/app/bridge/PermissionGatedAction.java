/*
 * Starts the stored sensor type at the stored interval only when the permission answer passed to
 * invoke() is true; a false answer does nothing.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PermissionGatedAction implements Function1<Object, Object> {
    public final PageSensors sensors;
    public final String type;
    public final long intervalMs;

    public PermissionGatedAction(PageSensors sensors, String type, long intervalMs) {
        this.sensors = sensors;
        this.type = type;
        this.intervalMs = intervalMs;
    }

    @Override
    public final Object invoke(Object granted) {
        if (((Boolean) granted).booleanValue()) {
            sensors.start(this.type, this.intervalMs);
        }
        return Unit.INSTANCE;
    }
}
