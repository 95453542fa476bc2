/*
 * Looks up one coordinate pair through the platform Geocoder and turns the first match into a JSON
 * event on the bridge, or an error under the address channel. Every path, including exceptions
 * thrown by the lookup itself, ends in exactly one sendEvent or sendError call.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

/** Reverse-geocodes a coordinate and reports the first address found to the bridge. */
public final class ReverseGeocodeTask implements Runnable {
    public final DeviceBridge controller;
    public final String callId;
    public final double latitude;
    public final double longitude;

    public ReverseGeocodeTask(DeviceBridge controller, String callId, double latitude, double longitude) {
        this.controller = controller;
        this.callId = callId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void run() {
        DeviceBridge bridge = this.controller;
        String callId = this.callId;
        double lat = this.latitude;
        double lon = this.longitude;
        try {
            if (!Geocoder.isPresent()) {
                bridge.sendError("address", callId, "geocoder_unavailable");
                return;
            }
            Geocoder geocoder = new Geocoder(bridge.activity, Locale.getDefault());
            // Asks for at most one result; getFromLocation blocks until the lookup finishes and
            // throws IllegalArgumentException for out-of-range latitude or longitude, which the
            // catch below reports by class name.
            List<Address> results = geocoder.getFromLocation(lat, lon, 1);
            Address addr = results != null && !results.isEmpty() ? results.get(0) : null;
            if (addr == null) {
                bridge.sendError("address", callId, "not_found");
                return;
            }
            // getMaxAddressLineIndex returns -1 when the address has no lines, giving an empty
            // list and an empty joined address rather than an error.
            int lines = addr.getMaxAddressLineIndex();
            List<String> addressLines = new ArrayList<>(lines + 1);
            // Address lines are indexed 0..getMaxAddressLineIndex().
            for (int i = 0; i <= lines; i++) {
                addressLines.add(addr.getAddressLine(i));
            }
            // Address lines go to CollectionsKt.joinToString with a comma-and-space separator; each missing field is
            // replaced by an empty string so the JSON always carries every key.
            JSONObject withCountryCode =
                (new JSONObject().put("ok", true).put("address", CollectionsKt.joinToString(addressLines, ", ", "", "", -1, "...", null))).put(
                    "countryCode",
                    addr.getCountryCode() != null ? addr.getCountryCode() : ""
                );
            JSONObject withCountry = withCountryCode.put("country", addr.getCountryName() != null ? addr.getCountryName() : "");
            String locality = addr.getLocality();
            if (locality == null) {
                locality = "";
            }
            JSONObject withCity = withCountry.put("city", locality);
            String postal = addr.getPostalCode();
            if (postal == null) {
                postal = "";
            }
            JSONObject withPostalCode = withCity.put("postalCode", postal);
            String thoroughfare = addr.getThoroughfare();
            if (thoroughfare == null) {
                thoroughfare = "";
            }
            JSONObject address = withPostalCode.put("street", thoroughfare);
            Intrinsics.checkNotNullExpressionValue(address, "put(...)");
            // The success event carries ok true and the six keys built above.
            bridge.sendEvent("address", callId, address);
        } catch (Exception e) {
            bridge.sendError("address", callId, e.getClass().getSimpleName());
        }
    }
}
