/*
 * Starts continuous location updates for the page. Kind 0 asks for the location permission and
 * passes a kind-1 task to run afterwards. Kind 1 replaces the bridge's update listener with one
 * LocationUpdateListener registered on all enabled providers, and keeps the request in
 * pendingRequest so onStart can resume it after onStop paused it.
 */
package app.bridge

import android.content.Context
import android.location.LocationManager
import android.os.Looper
import org.json.JSONObject

class LocationUpdateRequest(
    val bridge: DeviceBridge,
    val id: String,
    val minTimeMillis: Long,
    val minDistanceMetres: Float,
    val resumed: Boolean,
    val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        if (kind == 0) {
            bridge.requestLocationPermission(id, "locationUpdate", LocationUpdateRequest(bridge, id, minTimeMillis, minDistanceMetres, resumed, 1))
            return Unit
        }
        // true keeps pendingRequest while the old listener is detached
        bridge.removeLocationListener(true)
        val locationManager = bridge.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val enabledProviders = bridge.getEnabledProviders(locationManager)
        if (enabledProviders.isEmpty()) {
            bridge.sendError("locationUpdate", id, "location_disabled")
            return Unit
        }
        val listener = LocationUpdateListener(bridge, id)
        bridge.locationListener = listener
        try {
            for (provider in enabledProviders) {
                locationManager.requestLocationUpdates(provider, minTimeMillis, minDistanceMetres, listener, Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
            bridge.removeLocationListener()
            bridge.sendError("locationUpdate", id, "permission_denied")
            return Unit
        }
        bridge.pendingRequest = LocationWatch(id, minTimeMillis, minDistanceMetres)
        // Mirrors the "paused" status that onStop sends
        bridge.sendEvent("locationUpdate", id, JSONObject().put("ok", true).put("status", if (resumed) "resumed" else "started"))
        return Unit
    }
}
