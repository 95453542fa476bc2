/*
 * Serves plugin calls from JavaScript and returns a JSON string for every outcome, including
 * exceptions. dispatch parses the call, resolves its target through PluginBridge and refuses the
 * call when isTrustedPage returns false. A configure call changes storageGroup; any other method is
 * passed to handlePreferences together with its key and value. getPreferences opens the
 * SharedPreferences file named by the current storageGroup. headers lists every known plugin with
 * its methods.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.garvora.shell.MainActivity;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import storage.StorageBridgeHolder;

public final class NativeStorageBridge {
    public final MainActivity activity;
    /**
     * Starts as CapacitorStorage; configure replaces it, and later getPreferences calls use the
     * new name.
     */
    public String storageGroup;
    public final StorageBridgeHolder callHandler;

    public NativeStorageBridge(MainActivity activity) {
        this.activity = activity;
        this.storageGroup = "CapacitorStorage";
        this.callHandler = new StorageBridgeHolder(this);
    }

    /**
     * Reads storageGroup on every call, so it follows any earlier configure.
     */
    public static final SharedPreferences getPreferences(NativeStorageBridge nativeStorageBridge) {
        SharedPreferences sharedPreferences = nativeStorageBridge.activity.getSharedPreferences(nativeStorageBridge.storageGroup, Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        return sharedPreferences;
    }

    @JavascriptInterface
    public final String dispatch(String callJson) {
        Intrinsics.checkNotNullParameter(callJson, "callJson");
        // These defaults feed the catch blocks: if parsing fails before the fields are read, the
        // error uses callbackId "-1" with an empty pluginId and methodName.
        String callbackId = "-1";
        String pluginId = null;
        String methodName = null;
        try {
            pluginId = "";
            methodName = "";
            JSONObject call = new JSONObject(callJson);

            String callbackIdTmp = call.optString("callbackId", "-1");
            Intrinsics.checkNotNullExpressionValue(callbackIdTmp, "optString(...)");
            callbackId = callbackIdTmp;

            String pluginIdTmp = call.optString("pluginId");
            Intrinsics.checkNotNullExpressionValue(pluginIdTmp, "optString(...)");
            pluginId = pluginIdTmp;

            String methodTmp = call.optString("methodName");
            Intrinsics.checkNotNullExpressionValue(methodTmp, "optString(...)");
            methodName = methodTmp;

            ExecutionTarget target = PluginBridge.resolveTarget(pluginIdTmp, methodTmp);
            if (target == null) {
                return PluginBridge.unimplementedResponse(callbackIdTmp, pluginIdTmp, methodTmp);
            }
            if (!WebUtilsKt.isTrustedPage(activity)) {
                // Checked after resolution, so unknown methods still get the unimplemented
                // response whatever page is loaded.
                return PluginBridge.errorResponse(callbackIdTmp, pluginIdTmp, methodTmp, "Native features are only available to the app's own pages", "UNAVAILABLE");
            }
            // JS targets get an empty string and nothing else is done here.
            if (target == ExecutionTarget.JS) return "";
            JSONObject options = call.optJSONObject("options");
            if (options == null) {
                options = new JSONObject();
            }

            if (methodTmp.equals("configure")) {
                String groupTmp = options.optString("group", "CapacitorStorage");
                // The group must fully match keyPattern; a rejected name leaves storageGroup
                // unchanged.
                if (groupTmp == null || !PluginBridge.keyPattern.toPattern().matcher(groupTmp).matches()) {
                    return PluginBridge.errorResponse(callbackIdTmp, pluginIdTmp, methodTmp, "Invalid group name", null);
                }
                Intrinsics.checkNotNull(groupTmp);
                storageGroup = groupTmp;
                return PluginBridge.successResponse(callbackIdTmp, pluginIdTmp, methodTmp, "{}");
            }

            // A missing key and an explicit JSON null both become Java null, and the value is
            // handled the same way.
            String keyTmp = (!options.has("key") || options.isNull("key")) ? null : options.optString("key");
            String valTmp = (!options.has("value") || options.isNull("value")) ? null : options.optString("value");

            return PluginBridge.successResponse(callbackIdTmp, pluginIdTmp, methodTmp, PluginBridge.handlePreferences(callHandler, methodTmp, keyTmp, valTmp));
        } catch (IllegalArgumentException e) {
            return PluginBridge.errorResponse(callbackId, pluginId, methodName, e.getMessage() != null ? e.getMessage() : "Invalid call", null);
        } catch (Exception e) {
            return PluginBridge.errorResponse(callbackId, pluginId, methodName, e.getClass().getSimpleName() + ": " + (e.getMessage() != null ? e.getMessage() : ""), "UNAVAILABLE");
        }
    }

    @JavascriptInterface
    public final String headers() {
        StringBuilder sb = new StringBuilder("[");
        Set pluginNames = PluginBridge.plugins.keySet();
        Collection webPluginNames = ((Map) PluginBridge.webPlugins).keySet();
        Intrinsics.checkNotNullParameter(pluginNames, "<this>");
        Intrinsics.checkNotNullParameter(webPluginNames, "elements");
        // Native and web plugin names are merged, then copied into a TreeSet so the output is
        // alphabetical and stable between calls.
        LinkedHashSet union = new LinkedHashSet<>(MapsKt.mapCapacity(pluginNames.size() + webPluginNames.size()));
        union.addAll(pluginNames);
        CollectionsKt.addAll(union, webPluginNames);
        TreeSet sorted = new TreeSet();
        CollectionsKt.toCollection(union, sorted);
        boolean first = true;
        for (String plugin : (TreeSet<String>) sorted) {
            List nativeMethods = (List) PluginBridge.plugins.get(plugin);
            if (nativeMethods == null) nativeMethods = CollectionsKt.emptyList();
            List webMethods = (List) ((Map) PluginBridge.webPlugins).get(plugin);
            if (webMethods == null) webMethods = CollectionsKt.emptyList();
            // Native and web methods plus the listener methods, without duplicates.
            List methods = CollectionsKt.toList(new LinkedHashSet<>(CollectionsKt.plus(CollectionsKt.plus(nativeMethods, webMethods), PluginBridge.listenerMethods)));
            if (!first) sb.append(',');
            first = false;
            Intrinsics.checkNotNull(plugin);
            // Each method is rendered by TextTransformer kind 0, giving entries such as
            // {"name":"Storage","methods":[{"name":"get","rtype":"promise"}]}.
            sb.append("{\"name\":").append(PluginBridge.quote(plugin)).append(",\"methods\":[").append(CollectionsKt.joinToString(methods, ",", "", "", -1, "...", new TextTransformer(0))).append("]}");
        }
        sb.append(']');
        String json = sb.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }
}
