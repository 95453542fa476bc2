/*
 * Answers a location request for owner, either from a recent enough cached fix or by listening for
 * a new one. Kind 0 only asks for permission, and only when the activity's isTrustedPage() returns
 * true; it passes a kind-1 task to run afterwards. Kind 1 replaces any earlier listener with a
 * single one registered on all enabled providers. It then schedules a timeout runnable that shares
 * the same flag object with that listener.
 */
package app.bridge

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import kotlin.jvm.internal.Ref

/**
 * Location requests: kind 0 asks for the location permission and then runs kind 1, which
 * answers with a recent last-known fix or waits for a fresh one.
 */
class LocationTask(
    val owner: DeviceBridge,
    val callId: String,
    val timeout: Long,
    val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                if (owner.activity.isTrustedPage()) {
                    owner.requestLocationPermission(callId, "location", LocationTask(owner, callId, timeout, 1))
                }
            }
            else -> {
                val locationManager = owner.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val enabledProviders = owner.getEnabledProviders(locationManager)
                if (enabledProviders.isEmpty()) {
                    owner.sendError("location", callId, "location_disabled")
                    return Unit
                }
                val lastKnown = ArrayList<Location>()
                for (provider in enabledProviders) {
                    // A provider that throws is skipped, just like one with no fix.
                    val lastKnownLocation = runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
                    if (lastKnownLocation != null) lastKnown.add(lastKnownLocation)
                }
                val lastLocation = lastKnown.maxByOrNull { it.time }
                // Here timeout is the maximum age of a cached fix, defaulting to 60 seconds when
                // it is zero or negative. With timeout 0, a fix 30 seconds old is sent at once as
                // cached.
                val timeout = if (this.timeout <= 0) 60000L else this.timeout
                if (lastLocation != null && System.currentTimeMillis() - lastLocation.time < timeout) {
                    owner.sendEvent("location", this.callId, DeviceBridge.locationToJson(lastLocation, true))
                    return Unit
                }
                val answered = Ref.BooleanRef()
                val onlyListener = OneShotLocationListener(answered, owner, callId, locationManager)
                try {
                    for (provider in enabledProviders) {
                        // A zero minimum time and distance ask for updates as often as possible,
                        // delivered on the main looper.
                        locationManager.requestLocationUpdates(provider, 0L, 0f, onlyListener, Looper.getMainLooper())
                    }
                } catch (e: SecurityException) {
                    owner.sendError("location", callId, "permission_denied")
                    return Unit
                }
                // Only one listener is kept: the previous one stops receiving updates before the
                // new one is stored.
                val locationListener = owner.lastLocationListener
                if (locationListener != null) {
                    try {
                        locationManager.removeUpdates(locationListener)
                    } catch (ignored: Throwable) {
                    }
                }
                // The timeout below is posted with DeviceBridge.lock as its token, so it can be
                // removed by that token. It also receives the cached lastLocation, which may be
                // null.
                owner.lastLocationListener = onlyListener
                // Give up waiting for a fresh fix after 15 seconds
                owner.mainHandler.postAtTime(LocationResultRunnable(answered, owner, onlyListener, lastLocation, callId, locationManager), DeviceBridge.lock, SystemClock.uptimeMillis() + 15000L)
            }
        }
        return Unit
    }
}
