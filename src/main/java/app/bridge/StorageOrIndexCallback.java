/*
 * Holds two unrelated callbacks chosen by kind. Kind 0 saves a day string and a map of counts into
 * the RulesBridge preferences as "day" and as a JSON "counts" string, which StatsSupplier's
 * default kind reads back. The other kinds search a CharSequence for the target's delimiter
 * characters from a start index.
 */
package app.bridge;

import java.util.Map;

import org.json.JSONObject;

/** Kind 0 stores the day and counts; any other kind finds the next delimiter from a start index. */
public final class StorageOrIndexCallback implements kotlin.jvm.functions.Function2 {
	public final int kind;
	public final Object target;

	public StorageOrIndexCallback(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final Object invoke(Object first, Object second) {
		switch (this.kind) {
			case 0: {
				RulesBridge rulesBridge = (RulesBridge) this.target;
				String day = (String) first;
				Map map = (Map) second;
				kotlin.jvm.internal.Intrinsics.checkNotNullParameter(day, "d");
				kotlin.jvm.internal.Intrinsics.checkNotNullParameter(map, "m");
				rulesBridge.prefs().edit().putString("day", day)
						.putString("counts", new JSONObject(map).toString()).apply();
				return kotlin.Unit.INSTANCE;
			}
			default: {
				char[] delimiters = (char[]) this.target;
				CharSequence text = (CharSequence) first;
				int startIndex = (int) second;
				kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "$this$DelimitedRangesSequence");
				int index = kotlin.text.StringsKt.indexOfAny(text, delimiters, startIndex, false);
				// A negative index means no delimiter was found and gives null; otherwise the
				// found index is returned together with 1.
				return index < 0 ? null : new kotlin.Pair(index, 1);
			}
		}
	}
}
