/*
 * Ends a pending scan with the result ok false and error "cancelled". Kind 0 hands that result to
 * ScanController.stopScan; the scanner screen's top-start label uses this kind. Any other kind
 * passes the result to PhotoRequest.deliverResult. An exception from building the JSON is rethrown
 * unchanged.
 */
package app.bridge;

import org.json.JSONObject;

/** Answers a pending scan with a "cancelled" error. */
public final class CancelResponder implements kotlin.jvm.functions.Function0 {
	public final int kind;
	public final Object target;

	public CancelResponder(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final Object invoke() {
		try {
			switch (this.kind) {
				case 0: {
					ScanController scanController = (ScanController)this.target;
					JSONObject cancelled = new JSONObject().put("ok", false).put("error", "cancelled");
					kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(cancelled, "put(...)");
					scanController.stopScan(cancelled);
					break;
				}
				default: {
					PhotoRequest bridge = (PhotoRequest)this.target;
					JSONObject cancelled = new JSONObject().put("ok", false).put("error", "cancelled");
					kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(cancelled, "put(...)");
					bridge.deliverResult(cancelled);
					break;
				}
			}
			return kotlin.Unit.INSTANCE;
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
