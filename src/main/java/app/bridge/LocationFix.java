/*
 * Value object for one location reading: its provider name, time and accuracy.
 */
package app.bridge;

public final class LocationFix {
    public final String provider;
    public final long time;
    public final float accuracy;

    public LocationFix(String provider, long time, float accuracy) {
        this.provider = provider;
        this.time = time;
        this.accuracy = accuracy;
    }
}
