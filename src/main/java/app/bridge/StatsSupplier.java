/*
 * Supplies values backed by the activity's "fhta_monetize" shared preferences, selected by kind.
 * Kind 0 returns the preferences object itself, and kind 1 answers whether this is the first
 * launch. The other kinds rebuild the stored day and the per-key counts that
 * StorageOrIndexCallback kind 0 writes.
 */
package app.bridge;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Kind 0 opens the preferences, kind 1 reports a first launch, any other kind loads the stored day and counts. */
public final class StatsSupplier implements kotlin.jvm.functions.Function0 {
	public final int kind;
	public final RulesBridge rulesBridge;

	public StatsSupplier(RulesBridge rulesBridge, int kind) {
		this.kind = kind;
		this.rulesBridge = rulesBridge;
	}

	@Override
	public final Object invoke() {
		switch (this.kind) {
			case 0: {
				RulesBridge rules = this.rulesBridge;
				return rules.activity.getSharedPreferences("fhta_monetize", Context.MODE_PRIVATE);
			}
			case 1: {
				RulesBridge rules = this.rulesBridge;
				boolean launched = rules.prefs().getBoolean("launched", false);
				// The flag is set right after it is read, so only the first call made while the
				// flag is unset returns true.
				rules.prefs().edit().putBoolean("launched", true).apply();
				return !launched;
			}
			default: {
				RulesBridge rules = this.rulesBridge;
				JSONObject counts;
				try {
					String raw = rules.prefs().getString("counts", "{}");
					// A missing or malformed counts string falls back to an empty object, so the
					// map comes back empty instead of the call failing.
					counts = new JSONObject(raw != null ? raw : "{}");
				} catch (Throwable ex) {
					counts = new JSONObject();
				}
				String day = rules.prefs().getString("day", "");
				Map countsByKey = new LinkedHashMap();
				Iterator<String> keyIterator = counts.keys();
				kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(keyIterator, "keys(...)");
				kotlin.sequences.Sequence keySequence = kotlin.sequences.SequencesKt.asSequence(keyIterator);
				Iterator keys = keySequence.iterator();
				while (keys.hasNext()) {
					String key = (String)keys.next();
					// optInt gives 0 for a value that is not a number, and the LinkedHashMap keeps
					// the JSON key iteration order.
					countsByKey.put(key, counts.optInt(key));
				}
				return new kotlin.Pair(day == null ? "" : day, countsByKey);
			}
		}
	}
}
