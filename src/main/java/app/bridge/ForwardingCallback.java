/*
 * Keeps the details of a pending download and, when the permission result arrives, passes them to
 * WebUtilsKt.enqueueDownload together with the granted flag. The flag is forwarded unchanged
 * whether it is true or false.
 */
package app.bridge;

import com.garvora.shell.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Forwards the result of a permission request to the download helper. */
public final class ForwardingCallback implements Function1<Object, Object> {
	public final MainActivity activity;
	public final String url;
	public final String userAgent;
	public final String contentDisposition;
	public final String mimeType;

	public ForwardingCallback(MainActivity activity, String url, String userAgent, String contentDisposition, String mimeType) {
		this.activity = activity;
		this.url = url;
		this.userAgent = userAgent;
		this.contentDisposition = contentDisposition;
		this.mimeType = mimeType;
	}

	@Override
	public final Object invoke(Object value) {
		boolean granted = (boolean)value;
		WebUtilsKt.enqueueDownload(activity, url, userAgent, contentDisposition, mimeType, granted);
		return Unit.INSTANCE;
	}
}
