/*
 * Schedules the stored event id at the stored time only when the permission answer passed to invoke()
 * is true; a false answer does nothing.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PermissionGatedAction implements Function1<Object, Object> {
    public final Scheduler scheduler;
    public final String eventId;
    public final long time;

    public PermissionGatedAction(Scheduler scheduler, String eventId, long time) {
        this.scheduler = scheduler;
        this.eventId = eventId;
        this.time = time;
    }

    @Override
    public final Object invoke(Object granted) {
        if (((Boolean) granted).booleanValue()) {
            scheduler.start(this.eventId, this.time);
        }
        return Unit.INSTANCE;
    }
}
