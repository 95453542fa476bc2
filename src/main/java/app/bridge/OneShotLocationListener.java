/*
 * Delivers a single location fix for one call id and then stops listening. The done holder
 * prevents a second delivery, and the bridge's lastLocationListener is cleared when it still
 * points at this listener.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONObject;

public final class OneShotLocationListener implements LocationListener {
    public final Ref.BooleanRef done;
    public final DeviceBridge bridge;
    public final String callId;
    public final LocationManager manager;

    public OneShotLocationListener(Ref.BooleanRef done, DeviceBridge deviceBridge, String callId, LocationManager locationManager) {
        this.done = done;
        this.bridge = deviceBridge;
        this.callId = callId;
        this.manager = locationManager;
    }

    @Override
    public final void onLocationChanged(Location location) {
        Intrinsics.checkNotNullParameter(location, "l");
        Ref.BooleanRef doneRef = this.done;
        // Once done.element is true, later fixes are dropped, so this listener sends its event at most
        // once.
        if (doneRef.element) {
            return;
        }
        doneRef.element = true;
        try {
            // Removal failures are ignored because done already blocks any further delivery.
            this.manager.removeUpdates(this);
        } catch (Throwable ignored) {
        }
        DeviceBridge deviceBridge = this.bridge;
        // The field is cleared only while it still refers to this listener, so a different
        // listener stored there since is kept.
        if (deviceBridge.lastLocationListener == this) {
            deviceBridge.lastLocationListener = null;
        }
        JSONObject locJson = DeviceBridge.locationToJson(location, false);
        Intrinsics.checkNotNullExpressionValue(locJson, "access$locJson(...)");
        deviceBridge.sendEvent("location", this.callId, locJson);
    }

    @Override
    public final void onProviderDisabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "p");
    }

    @Override
    public final void onProviderEnabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "p");
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
