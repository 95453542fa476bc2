package app.bridge;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** API 33 back callback registration, kept apart so older devices never load these types. */
public final class BackCallbackRegistrar {
    public static void register(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
