/*
 * Ends a pending scan with the result ok false and error "cancelled". Kind 0 hands that result to
 * ScanController.stopScan; the scanner screen's top-start label uses this kind. Any other kind
 * passes the result to ScanBridge.respond. An exception from building the JSON is rethrown
 * unchanged.
 */
package app.bridge;

import org.json.JSONObject;

/** Answers a pending scan with a "cancelled" error. */
public final class CancelResponder implements s0.a_2 {
	public final int kind;
	public final Object target;

	public CancelResponder(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final Object a() {
		try {
			switch (this.kind) {
				case 0: {
					ScanController scanRen = (ScanController)this.target;
					JSONObject r = new JSONObject().put("ok", false).put("error", "cancelled");
					t0.c_2.d(r, "put(...)");
					scanRen.stopScan(r);
					break;
				}
				default: {
					ScanBridge bridge = (ScanBridge)this.target;
					JSONObject fail = new JSONObject().put("ok", false).put("error", "cancelled");
					t0.c_2.d(fail, "put(...)");
					bridge.respond(fail);
					break;
				}
			}
			return l0.e_2.c;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** Rethrows checked exceptions (such as JSONException) without declaring them. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
