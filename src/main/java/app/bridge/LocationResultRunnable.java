/*
 * Finishes a one-shot location request exactly once. It stops the listener, detaches it from the
 * DeviceBridge, and reports either the captured fix or a timeout under callbackId.
 */
package app.bridge;

import kotlin.jvm.internal.Ref;

import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;

/**
 * Location-result event delivery.
 */
public final class LocationResultRunnable implements Runnable {
    public final LocationManager locationManager;
    public final OneShotLocationListener listener;
    public final Ref.BooleanRef done;
    public final String callbackId;
    public final Location location;
    public final DeviceBridge owner;

    public LocationResultRunnable(Ref.BooleanRef done, DeviceBridge owner, OneShotLocationListener listener, Location location, String callbackId, LocationManager locationManager) {
        this.done = done;
        this.owner = owner;
        this.listener = listener;
        this.location = location;
        this.callbackId = callbackId;
        this.locationManager = locationManager;
    }

    @Override
    public final void run() {
        Ref.BooleanRef done = this.done;
        // The shared done holder is set before any work. Any later run with the same holder, from
        // this or another runnable, therefore returns without sending a second result.
        if (!done.element) {
            done.element = true;
            try {
                // Failures while removing updates are ignored so the result is still delivered.
                this.locationManager.removeUpdates(this.listener);
            } catch (Throwable unused) {
            }
            // The field is cleared only while it still points at this listener, so a newer
            // request's listener stays in place.
            if (this.owner.lastLocationListener == this.listener) {
                this.owner.lastLocationListener = null;
            }
            Location location = this.location;
            String callbackId = this.callbackId;
            if (location != null) {
                DeviceBridge deviceBridge = this.owner;
                JSONObject locJson = DeviceBridge.locationToJson(location, true);
                deviceBridge.sendEvent("location", callbackId, locJson);
                return;
            }
            // A null location means no fix arrived, and it is reported as a "timeout" error.
            this.owner.sendError("location", callbackId, "timeout");
        }
    }
}
