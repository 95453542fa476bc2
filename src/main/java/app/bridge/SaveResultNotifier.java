/*
 * Reports how a file save ended, using a short toast and a "fhta:saved" event whose data carry the
 * file name, an ok flag and the location. A null location means the save failed: the toast uses
 * the SAVE_FAILED text with no suffix, and the event has ok false and an empty location. The two
 * kinds differ only in the guard they place around the toast and the event.
 */
package app.bridge;

import android.widget.Toast;

import com.garvora.shell.MainActivity;

import org.json.JSONObject;

/** Shows the result of a save and posts it to the page as "fhta:saved". */
public final class SaveResultNotifier implements Runnable {
	public final MainActivity activity;
	public final String location;
	public final String fileName;
	public final int kind;

	public SaveResultNotifier(MainActivity activity, String location, String fileName, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.location = location;
		this.fileName = fileName;
	}

	@Override
	public final void run() {
		try {
			switch (this.kind) {
				case 0: {
					MainActivity activity = this.activity;
					String location = this.location;
					String fileName = this.fileName;
					// Kind 0 drops both the toast and the event once the activity is finishing or
					// destroyed.
					if (activity.isFinishing() || activity.isDestroyed()) break;
					String message;
					// For example, a location of "Downloads/a.pdf" gives the SAVED text followed
					// by ": Downloads/a.pdf".
					message = Messages.text(location != null ? MessageKey.SAVED : MessageKey.SAVE_FAILED)
							+ (location != null ? ": " + location : "");
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
					JSONObject savedData = new JSONObject().put("name", fileName)
							.put("ok", location != null)
							.put("location", location != null ? location : "");
					kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(savedData, "put(...)");
					activity.postEvent("fhta:saved", savedData);
					break;
				}
				default: {
					MainActivity activity = this.activity;
					String resultLocation = this.location;
					String fileName = this.fileName;
					MessageKey resultKey;
					// The other kinds skip only the toast while the activity is finishing, still
					// post the event, and do not check isDestroyed.
					if (!activity.isFinishing()) {
						resultKey = resultLocation != null ? MessageKey.SAVED : MessageKey.SAVE_FAILED;
						Toast.makeText(
							activity,
							Messages.text(resultKey) + (resultLocation != null ? ": " + resultLocation : ""),
							Toast.LENGTH_SHORT
						).show();
					}
					JSONObject savedData = new JSONObject().put("name", fileName)
							.put("ok", resultLocation != null)
							.put("location", resultLocation != null ? resultLocation : "");
					kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(savedData, "put(...)");
					activity.postEvent("fhta:saved", savedData);
					break;
				}
			}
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
