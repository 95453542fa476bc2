package app.bridge

import android.content.SharedPreferences
import android.webkit.JavascriptInterface
import com.garvora.shell.MainActivity
import org.json.JSONObject
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The page's monetize object (AndroidAppMonetize): the rules from the "monetize" config section,
 * refreshed from `rulesUrl` when one is set. Ads and purchases are host services that this build
 * does not have (see Slot): nothing counts as purchased.
 */
class RulesBridge(@JvmField val activity: MainActivity, private val monetize: JSONObject) {

    val enabled: Boolean = monetize.length() != 0 && monetize.optBoolean("enabled", true)

    /** Set while a remote rules fetch runs; DeferredActionRunnable clears it. */
    @JvmField val fetching = AtomicBoolean(false)

    var lastPausedAt = 0L

    @Volatile private var rules: JSONObject = monetize.optJSONObject("rules") ?: JSONObject()

    fun prefs(): SharedPreferences = StatsSupplier(this, 0).invoke() as SharedPreferences

    /** Daily counters (prefs "day" and "counts"); start() counts each launch. */
    private val counters = TimedCache(LruCacheFactory(0), LruCacheFactory(0), StatsSupplier(this, 2), StorageOrIndexCallback(0, this))

    /** Marks the first launch, counts this one, uses the last fetched rules, then refreshes them from the server in the background. */
    fun start() {
        if (!enabled) return
        StatsSupplier(this, 1).invoke()
        counters.add("launch", LocalDate.now().toString())
        prefs().getString("rules", null)?.let { saved -> runCatching { rules = JSONObject(saved) } }
        if (monetize.optString("rulesUrl").isNotBlank() && fetching.compareAndSet(false, true)) {
            Thread(DeferredActionRunnable(this, 0)).start()
        }
    }

    /** Blocking: loads the rules from `rulesUrl`, keeps them and tells the page. */
    fun fetchRemoteRules() {
        val body = RollupManager.download(monetize.optString("rulesUrl"), 1000000L) ?: return
        val fetched = JSONObject(body.toString(Charsets.UTF_8))
        rules = fetched
        prefs().edit().putString("rules", fetched.toString()).apply()
        activity.runOnUiThread(DeferredActionRunnable(this, 1))
    }

    @JavascriptInterface
    fun getRules(): String = rules.toString()
}
