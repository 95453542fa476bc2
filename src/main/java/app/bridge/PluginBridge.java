/*
 * Routes plugin method calls and builds the JSON text sent back to the page. Static tables list
 * the methods of each plugin name. plugins holds the natively answered ones, which is only
 * Preferences, and webPlugins holds those answered in JavaScript. resolveTarget consults both
 * tables plus the shared listener methods. handlePreferences performs Preferences calls over
 * SharedPreferences and returns a data object that successResponse wraps, while errorResponse and
 * unimplementedResponse build failure envelopes. Responses are built by string concatenation, so
 * every string value goes in through quote.
 */
package app.bridge;

import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import storage.StorageBridgeHolder;
import app.shell.ShellUtils;
import kotlin.text.Regex;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PluginBridge {
    /**
     * Method names accepted for every plugin found in either table; resolveTarget routes them to
     * JS.
     */
    public static final List listenerMethods;
    /**
     * Matches 1 to 64 characters drawn from letters, digits, underscore, dot and hyphen.
     */
    public static final Regex keyPattern;
    public static final Map plugins;
    public static final Object webPlugins;
    public static final Set watchMethods;

    static {
        List preferencesMethods = CollectionsKt.listOf(new String[]{"configure", "get", "set", "remove", "keys", "clear"});
        // resolveTarget returns NATIVE for these method names under Preferences, the only native
        // plugin.
        plugins = MapsKt.mapOf(new Pair("Preferences", preferencesMethods));
        // The array length must equal the number of slots filled below, indices 0 to 28, so adding
        // a plugin means growing it.
        Pair[] entries = new Pair[29];
        List hapticsMethods = CollectionsKt.listOf(new String[]{"impact", "notification", "vibrate", "selectionStart", "selectionChanged", "selectionEnd"});
        entries[0] = new Pair("Haptics", hapticsMethods);
        List shareMethods = CollectionsKt.listOf(new String[]{"share", "canShare"});
        entries[1] = new Pair("Share", shareMethods);
        List clipboardMethods = CollectionsKt.listOf(new String[]{"write", "read"});
        entries[2] = new Pair("Clipboard", clipboardMethods);
        List toastMethods = ShellUtils.singletonListOf("show");
        entries[3] = new Pair("Toast", toastMethods);
        List dialogMethods = CollectionsKt.listOf(new String[]{"alert", "confirm"});
        entries[4] = new Pair("Dialog", dialogMethods);
        List actionSheetMethods = ShellUtils.singletonListOf("showActions");
        entries[5] = new Pair("ActionSheet", actionSheetMethods);
        List cameraMethods = CollectionsKt.listOf(new String[]{"getPhoto", "pickImages", "checkPermissions", "requestPermissions"});
        entries[6] = new Pair("Camera", cameraMethods);
        List geolocationMethods = CollectionsKt.listOf(new String[]{"getCurrentPosition", "watchPosition", "clearWatch", "checkPermissions", "requestPermissions"});
        entries[7] = new Pair("Geolocation", geolocationMethods);
        List notificationMethods = CollectionsKt.listOf(new String[]{"schedule", "cancel", "getPending", "areEnabled", "checkPermissions", "requestPermissions"});
        entries[8] = new Pair("LocalNotifications", notificationMethods);
        List deviceMethods = CollectionsKt.listOf(new String[]{"getInfo", "getId", "getBatteryInfo", "getLanguageCode", "getLanguageTag"});
        entries[9] = new Pair("Device", deviceMethods);
        List appMethods = CollectionsKt.listOf(new String[]{"getInfo", "getState", "getLaunchUrl", "exitApp", "minimizeApp", "openUrl", "canOpenUrl"});
        entries[10] = new Pair("App", appMethods);
        List appLauncherMethods = CollectionsKt.listOf(new String[]{"canOpenUrl", "openUrl"});
        entries[11] = new Pair("AppLauncher", appLauncherMethods);
        List browserMethods = CollectionsKt.listOf(new String[]{"open", "close"});
        entries[12] = new Pair("Browser", browserMethods);
        List statusBarMethods = CollectionsKt.listOf(new String[]{"setBackgroundColor", "setStyle", "setOverlaysWebView", "hide", "show", "getInfo"});
        entries[13] = new Pair("StatusBar", statusBarMethods);
        List splashScreenMethods = CollectionsKt.listOf(new String[]{"show", "hide"});
        entries[14] = new Pair("SplashScreen", splashScreenMethods);
        List networkMethods = ShellUtils.singletonListOf("getStatus");
        entries[15] = new Pair("Network", networkMethods);
        List keyboardMethods = CollectionsKt.listOf(new String[]{"show", "hide"});
        entries[16] = new Pair("Keyboard", keyboardMethods);
        List filesystemMethods = CollectionsKt.listOf(new String[]{"readFile", "writeFile", "appendFile", "deleteFile", "mkdir", "rmdir", "readdir", "getUri", "stat", "rename", "copy", "checkPermissions", "requestPermissions"});
        entries[17] = new Pair("Filesystem", filesystemMethods);
        List textToSpeechMethods = CollectionsKt.listOf(new String[]{"speak", "stop", "getSupportedLanguages", "getSupportedVoices", "isLanguageSupported", "openInstall"});
        entries[18] = new Pair("TextToSpeech", textToSpeechMethods);
        List keepAwakeMethods = CollectionsKt.listOf(new String[]{"keepAwake", "allowSleep", "isSupported", "isKeptAwake"});
        entries[19] = new Pair("KeepAwake", keepAwakeMethods);
        List inAppReviewMethods = ShellUtils.singletonListOf("requestReview");
        entries[20] = new Pair("InAppReview", inAppReviewMethods);
        List barcodeScannerMethods = CollectionsKt.listOf(new String[]{"scan", "isSupported", "checkPermissions", "requestPermissions", "isGoogleBarcodeScannerModuleAvailable", "installGoogleBarcodeScannerModule", "startScan", "stopScan", "prepare", "hideBackground", "showBackground", "checkPermission"});
        entries[21] = new Pair("BarcodeScanner", barcodeScannerMethods);
        List capacitorBarcodeScannerMethods = ShellUtils.singletonListOf("scanBarcode");
        entries[22] = new Pair("CapacitorBarcodeScanner", capacitorBarcodeScannerMethods);
        List screenOrientationMethods = CollectionsKt.listOf(new String[]{"orientation", "lock", "unlock"});
        entries[23] = new Pair("ScreenOrientation", screenOrientationMethods);
        List privacyScreenMethods = CollectionsKt.listOf(new String[]{"enable", "disable", "isEnabled"});
        entries[24] = new Pair("PrivacyScreen", privacyScreenMethods);
        // Motion lists no methods, so only the listener methods resolve for it, and they go to JS.
        entries[25] = new Pair("Motion", EmptyList.INSTANCE);
        List inAppBrowserMethods = CollectionsKt.listOf(new String[]{"openInExternalBrowser", "openInSystemBrowser", "openInWebView", "close"});
        entries[26] = new Pair("InAppBrowser", inAppBrowserMethods);
        List screenReaderMethods = CollectionsKt.listOf(new String[]{"isEnabled", "speak"});
        entries[27] = new Pair("ScreenReader", screenReaderMethods);
        List fileViewerMethods = CollectionsKt.listOf(new String[]{"openDocumentFromLocalPath", "openDocumentFromResources", "openDocumentFromUrl", "previewMediaContentFromLocalPath", "previewMediaContentFromResources", "previewMediaContentFromUrl"});
        entries[28] = new Pair("FileViewer", fileViewerMethods);
        // Every plugin in this table resolves to JS for its listed methods.
        webPlugins = MapsKt.mapOf(entries);
        listenerMethods = CollectionsKt.listOf(new String[]{"addListener", "removeListener", "removeAllListeners"});
        watchMethods = SetsKt.setOf(new String[]{"addListener", "watchPosition"});
        keyPattern = new Regex("[A-Za-z0-9_.-]{1,64}");
    }

    /**
     * Builds a failure envelope and leaves the code field out entirely when code is null. Example:
     * ("1", "App", "openUrl", "bad url", null) gives
     * {"callbackId":"1","pluginId":"App","methodName":"openUrl","success":false,"error":{"message":"bad
     * url"}}. Every argument except code must be non-null, since quote reads its length.
     */
    public static String errorResponse(String callbackId, String pluginId, String methodName, String message, String code) {
        String codePart = code != null ? ",\"code\":".concat(quote(code)) : "";
        return "{\"callbackId\":" + quote(callbackId) + ",\"pluginId\":" + quote(pluginId) + ",\"methodName\":" + quote(methodName) + ",\"success\":false,\"error\":{\"message\":" + quote(message) + codePart + "}}";
    }

    /**
     * Runs one Preferences method and returns its data JSON. get gives {"value":...} with null for
     * a missing key, set, remove and clear give {}, and keys gives a sorted array. Missing
     * arguments and unrecognized method names throw IllegalArgumentException.
     */
    public static String handlePreferences(StorageBridgeHolder holder, String method, String key, String value) {
        // holder.value must hold a NativeStorageBridge; anything else fails with
        // ClassCastException.
        NativeStorageBridge nativeStorageBridge = (NativeStorageBridge) holder.value;
        if (method.equals("get")) {
            requireKey(key);
            String stored = NativeStorageBridge.getPreferences(nativeStorageBridge).getString(key, null);
            return "{\"value\":" + (stored != null ? quote(stored) : "null") + "}";
        }
        if (method.equals("set")) {
            requireKey(key);
            if (value == null) {
                throw new IllegalArgumentException("The value argument is required");
            }
            // Values longer than 2097152 characters are rejected before anything is written.
            if (value.length() > 2097152) {
                throw new IllegalArgumentException("The value is too large");
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so {} is returned without waiting for the write.
            NativeStorageBridge.getPreferences(nativeStorageBridge).edit().putString(key, value).apply();
            return "{}";
        }
        if (method.equals("remove")) {
            requireKey(key);
            NativeStorageBridge.getPreferences(nativeStorageBridge).edit().remove(key).apply();
            return "{}";
        }
        if (method.equals("clear")) {
            NativeStorageBridge.getPreferences(nativeStorageBridge).edit().clear().apply();
            return "{}";
        }
        if (!method.equals("keys")) {
            throw new IllegalArgumentException("unknown method");
        }
        Collection keySet = NativeStorageBridge.getPreferences(nativeStorageBridge).getAll().keySet();
        List list;
        // Zero or one key needs no sorting and is copied as it is.
        if (keySet.size() <= 1) {
            list = CollectionsKt.toList(keySet);
        } else {
            // Keys are sorted in natural String order through a Comparable array, and
            // Arrays.asList then views the sorted array. Example: keys b, a, c come out as a, b,
            // c.
            Object[] array = keySet.toArray(new Comparable[0]);
            Comparable[] sortedKeys = (Comparable[]) array;
            if (sortedKeys.length > 1) {
                Arrays.sort(sortedKeys);
            }
            list = Arrays.asList(array);
        }
        // Each key is rendered through TextTransformer(1), and the results are joined with commas
        // inside the keys array.
        return "{\"keys\":[" + CollectionsKt.joinToString(list, ",", "", "", -1, "...", new TextTransformer(1)) + "]}";
    }

    public static String quote(String s) {
        // The initial capacity covers the text plus its two quotes; escapes only make the builder
        // grow.
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('\"');
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char ch = s.charAt(i);
            if (ch == '\"') {
                sb.append("\\\"");
            } else if (ch == '\\') {
                sb.append("\\\\");
            } else if (ch == '\n') {
                sb.append("\\n");
            } else if (ch == '\r') {
                sb.append("\\r");
            } else if (ch == '\t') {
                sb.append("\\t");
            } else if (ch < ' ' || ch == 8232 || ch == 8233) {
                sb.append(String.format("\\u%04x", Arrays.copyOf(new Object[]{Integer.valueOf(ch)}, 1)));
            } else {
                sb.append(ch);
            }
        }
        sb.append('\"');
        return sb.toString();
    }

    /**
     * Rejects null and empty keys with IllegalArgumentException; any other string is accepted.
     */
    public static void requireKey(String key) {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Key must be provided");
        }
    }

    /**
     * Decides where pluginId.methodName runs, or returns null when neither table knows it. The
     * native table is checked first, so it wins if a plugin appears in both. Examples:
     * (Preferences, get) gives NATIVE, (Camera, getPhoto) gives JS, (Camera, addListener) gives
     * JS, (Camera, foo) gives null and (Unknown, addListener) gives null.
     */
    public static ExecutionTarget resolveTarget(String pluginId, String methodName) {
        Map nativePlugins = plugins;
        List nativeMethods = (List) nativePlugins.get(pluginId);
        if (nativeMethods != null && nativeMethods.contains(methodName)) {
            return ExecutionTarget.NATIVE;
        }
        Map jsPlugins = (Map) webPlugins;
        List jsMethods = (List) jsPlugins.get(pluginId);
        if (jsMethods != null && jsMethods.contains(methodName)) {
            return ExecutionTarget.JS;
        }
        // Listener methods of any known plugin are handled on the JS side.
        if ((!nativePlugins.containsKey(pluginId) && !jsPlugins.containsKey(pluginId)) || !listenerMethods.contains(methodName)) {
            return null;
        }
        return ExecutionTarget.JS;
    }

    /**
     * dataJson is inserted verbatim, so it must already be valid JSON, such as the output of
     * handlePreferences; only the three identifiers are quoted.
     */
    public static String successResponse(String callbackId, String pluginId, String methodName, String dataJson) {
        return "{\"callbackId\":" + quote(callbackId) + ",\"pluginId\":" + quote(pluginId) + ",\"methodName\":" + quote(methodName) + ",\"success\":true,\"data\":" + dataJson + "}";
    }

    public static String unimplementedResponse(String callbackId, String pluginId, String methodName) {
        // The message carries its own double quotes, which quote escapes. Example: Camera and foo
        // give the message "Camera.foo()" is not implemented on android, with code UNIMPLEMENTED.
        return errorResponse(callbackId, pluginId, methodName, "\"" + pluginId + "." + methodName + "()\" is not implemented on android", "UNIMPLEMENTED");
    }
}
