/*
 * Listens for connectivity changes and posts "fhta:network" events to the page with an online
 * flag. A newly available network also schedules MainTask mode 4 on the UI thread.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;

import com.garvora.shell.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** Reports connectivity changes to the page as "fhta:network" events. */
public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;
    public final ConnectivityManager connectivityManager;

    public NetworkStateCallback(MainActivity activity, ConnectivityManager connectivityManager) {
        super();
        this.activity = activity;
        this.connectivityManager = connectivityManager;
    }

    @Override public void onAvailable(Network network) {
        try {
            JSONObject payload = new JSONObject().put("online", true);
            activity.postEvent("fhta:network", payload);
            activity.runOnUiThread(new MainTask(activity, 4));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override public void onLost(Network network) {
        try {
            // On loss, the flag shows whether another network is still active, so losing one
            // network while another remains the active one still reports online as true.
            JSONObject payload = new JSONObject()
                    .put("online", connectivityManager.getActiveNetwork() != null);
            activity.postEvent("fhta:network", payload);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
