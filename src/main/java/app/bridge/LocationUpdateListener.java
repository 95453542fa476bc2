/*
 * Sends every location change for a call id to the page as a locationUpdate event. The listener
 * never unregisters itself, so updates continue until it is removed from the location manager.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import org.json.JSONObject;

public final class LocationUpdateListener implements LocationListener {
    public final DeviceBridge bridge;
    public final String callId;

    public LocationUpdateListener(DeviceBridge deviceBridge, String callId) {
        this.bridge = deviceBridge;
        this.callId = callId;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Each fix is converted with DeviceBridge.locationToJson and sent with the same call id,
        // with no deduplication or throttling.
        Intrinsics.checkNotNullParameter(location, "loc");
        JSONObject locJson = DeviceBridge.locationToJson(location, false);
        Intrinsics.checkNotNullExpressionValue(locJson, "access$locJson(...)");
        this.bridge.sendEvent("locationUpdate", this.callId, locJson);
    }

    /**
     * Provider state changes are ignored; the argument is only passed to Intrinsics.checkNotNullParameter.
     */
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
