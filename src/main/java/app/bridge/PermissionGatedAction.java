/*
 * Schedules the stored event id at the stored time only when the permission answer passed to a()
 * is true; a false answer does nothing.
 */
package app.bridge;

public final class PermissionGatedAction implements s0.l_2 {
    public final Scheduler scheduler;
    public final String eventId;
    public final long time;

    public PermissionGatedAction(Scheduler scheduler, String eventId, long time) {
        this.scheduler = scheduler;
        this.eventId = eventId;
        this.time = time;
    }

    @Override
    public final Object a(Object obj) {
        if (((Boolean) obj).booleanValue()) {
            scheduler.schedule(this.eventId, this.time);
        }
        return l0.e_2.c;
    }
}
