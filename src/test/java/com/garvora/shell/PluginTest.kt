/*
 * Tests the plugin dispatcher the page reaches as AndroidAppCap by sending it JSON call envelopes
 * and reading the JSON replies. call builds each envelope with the fixed callbackId c1 and returns
 * the raw reply string. data also asserts success and the echoed callbackId before returning the
 * data object. The tests cover Preferences storage backed by real SharedPreferences, error
 * replies, calls that are passed to the page or refused, refusals after navigation to another
 * origin, and the plugin catalogue returned by headers.
 */
package com.garvora.shell

import app.bridge.NativeStorageBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The page's AndroidAppCap object (NativeStorageBridge with PluginBridge). */
class PluginTest : AppTestSupport() {

    /**
     * Looked up again on each call, so it is always the interface registered on the current
     * activity's WebView.
     */
    private fun cap() = shadowOf(activity.webView).getJavascriptInterface("AndroidAppCap") as NativeStorageBridge

    /**
     * options is inserted as raw JSON, so callers pass an object literal rather than a quoted
     * string; the default {} sends empty options.
     */
    private fun call(plugin: String, method: String, options: String = "{}") =
        cap().dispatch("""{"callbackId":"c1","pluginId":"$plugin","methodName":"$method","options":$options}""")

    private fun data(plugin: String, method: String, options: String = "{}"): JSONObject {
        val reply = JSONObject(call(plugin, method, options))
        // The whole reply is the assertion message, so an unexpected failure shows its error body.
        assertTrue(reply.toString(), reply.getBoolean("success"))
        assertEquals("c1", reply.getString("callbackId"))
        return reply.getJSONObject("data")
    }

    @Test
    fun preferencesPluginStoresInSharedPreferencesGroups() {
        startApp()
        // The value holds escaped quotes, checking that it comes back byte for byte from storage.
        data("Preferences", "set", """{"key":"b","value":"two \"quoted\""}""")
        data("Preferences", "set", """{"key":"a","value":"1"}""")
        assertEquals("two \"quoted\"", data("Preferences", "get", """{"key":"b"}""").getString("value"))
        // Before any configure call, values go to the CapacitorStorage preferences file, which is
        // read here directly to prove the value was persisted.
        assertEquals("1", activity.getSharedPreferences("CapacitorStorage", 0).getString("a", null))
        // b was stored first, yet the expected list is a then b.
        assertEquals(JSONArray(listOf("a", "b")).toString(), data("Preferences", "keys").getJSONArray("keys").toString())
        data("Preferences", "remove", """{"key":"a"}""")
        // A removed key reads back as a JSON null value, not as an error.
        assertTrue(data("Preferences", "get", """{"key":"a"}""").isNull("value"))

        // configure changes the group used by later calls, so the following set and clear act on
        // other.group.
        data("Preferences", "configure", """{"group":"other.group"}""")
        data("Preferences", "set", """{"key":"k","value":"v"}""")
        assertEquals("v", activity.getSharedPreferences("other.group", 0).getString("k", null))
        data("Preferences", "clear")
        assertTrue(activity.getSharedPreferences("other.group", 0).all.isEmpty())
        // clear emptied only the configured group: b in the default group survives.
        assertEquals("two \"quoted\"", activity.getSharedPreferences("CapacitorStorage", 0).getString("b", null))
    }

    @Test
    fun badPreferencesCallsFailWithTheirReason() {
        startApp()
        val badGroup = JSONObject(call("Preferences", "configure", """{"group":"no/slash"}"""))
        assertFalse(badGroup.getBoolean("success"))
        assertEquals("Invalid group name", badGroup.getJSONObject("error").getString("message"))
        // get with no options and set with no value each fail with their own message.
        assertEquals("Key must be provided", JSONObject(call("Preferences", "get")).getJSONObject("error").getString("message"))
        assertEquals("The value argument is required", JSONObject(call("Preferences", "set", """{"key":"k"}""")).getJSONObject("error").getString("message"))
        // Text that is not JSON yields no callbackId, so the reply uses -1 with code UNAVAILABLE.
        val broken = JSONObject(cap().dispatch("not json"))
        assertEquals("-1", broken.getString("callbackId"))
        assertEquals("UNAVAILABLE", broken.getJSONObject("error").getString("code"))
    }

    @Test
    fun otherPluginsAreLeftToThePageOrRefused() {
        startApp()
        // An empty reply string means native code gives no answer, leaving these calls to the
        // page.
        assertEquals("", call("Camera", "getPhoto"))
        assertEquals("", call("Motion", "addListener"))
        // A method outside a known plugin's catalogue is refused with UNIMPLEMENTED, and the
        // message names both plugin and method.
        val unknown = JSONObject(call("Camera", "foo")).getJSONObject("error")
        assertEquals("UNIMPLEMENTED", unknown.getString("code"))
        assertEquals("\"Camera.foo()\" is not implemented on android", unknown.getString("message"))
        assertEquals("UNIMPLEMENTED", JSONObject(call("Nope", "addListener")).getJSONObject("error").getString("code"))

        // After the page moves to another origin, Preferences and pass-through calls become
        // UNAVAILABLE. Unknown methods still report UNIMPLEMENTED.
        activity.webView.webViewClient.onPageStarted(activity.webView, "https://elsewhere.example/", null)
        assertEquals("UNAVAILABLE", JSONObject(call("Preferences", "get", """{"key":"b"}""")).getJSONObject("error").getString("code"))
        assertEquals("UNAVAILABLE", JSONObject(call("Camera", "getPhoto")).getJSONObject("error").getString("code"))
        assertEquals("UNIMPLEMENTED", JSONObject(call("Camera", "foo")).getJSONObject("error").getString("code"))
    }

    @Test
    fun catalogueListsEveryPluginWithItsMethods() {
        startApp()
        // headers returns a JSON array string of plugin objects, each with a name and a methods
        // array.
        val plugins = JSONArray(cap().headers())
        val names = (0 until plugins.length()).map { plugins.getJSONObject(it).getString("name") }
        // The count and the sorted order pin the catalogue exactly, so adding a plugin means
        // changing 30.
        assertEquals(30, names.size)
        assertEquals(names.sorted(), names)
        // associate keeps insertion order, so comparing keys.toList also checks the order the
        // catalogue lists methods in.
        fun methods(name: String) = plugins.getJSONObject(names.indexOf(name)).getJSONArray("methods").let { m ->
            (0 until m.length()).associate { m.getJSONObject(it).getString("name") to m.getJSONObject(it).getString("rtype") }
        }
        assertEquals(listOf("configure", "get", "set", "remove", "keys", "clear", "addListener", "removeListener", "removeAllListeners"), methods("Preferences").keys.toList())
        assertEquals("promise", methods("Preferences")["get"])
        assertEquals("callback", methods("Geolocation")["watchPosition"])
        assertEquals(mapOf("addListener" to "callback", "removeListener" to "promise", "removeAllListeners" to "promise"), methods("Motion"))
    }
}
