/*
 * The location watch that is running, kept so that onStart can resume it: its request id,
 * minimum time in ms and minimum distance in metres.
 */
package app.bridge;

public final class LocationWatch {
    public final String id;
    public final long minTimeMillis;
    public final float minDistanceMetres;

    public LocationWatch(String id, long minTimeMillis, float minDistanceMetres) {
        this.id = id;
        this.minTimeMillis = minTimeMillis;
        this.minDistanceMetres = minDistanceMetres;
    }
}
