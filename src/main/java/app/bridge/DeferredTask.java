/*
 * A runnable whose target and argument are read according to kind. Kind 0 records a laid-out
 * FrameLayout's size into a ScanController. Kinds 1 and 2 run an action and turn any Exception
 * into an "fhta:error" event. Kind 3 runs an action and always counts down a latch. The other
 * kinds ask RollupManager to check for an update and ignore every failure.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.widget.FrameLayout;

import com.garvora.shell.MainActivity;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/** A runnable whose work depends on its kind; failures of bridge actions are posted to the page as "fhta:error". */
public final class DeferredTask implements Runnable {
	public final int kind;
	public final Object target;
	public final Object argument;

	public DeferredTask(Object target, Object argument, int kind) {
		this.kind = kind;
		this.target = target;
		this.argument = argument;
	}

	@Override
	public final void run() {
		try {
			switch (this.kind) {
				case 0:
					FrameLayout frame = (FrameLayout)this.target;
					// A zero width or height means layout has not happened yet; the task returns
					// without setting anything and is not posted again.
					if (frame.getWidth() <= 0 || frame.getHeight() <= 0) return;
					((ScanController)this.argument).frameWidth = frame.getWidth();
					((ScanController)this.argument).frameHeight = frame.getHeight();
					break;
				case 1: {
					DeviceBridge bridge = (DeviceBridge)this.target;
					Function0 action = (Function0)this.argument;
					// Skipped entirely once the activity is finishing, so the action never runs
					// against a closing screen.
					if (bridge.activity.isFinishing()) return;
					try {
						action.invoke();
					} catch (Exception ex) {
						MainActivity activity = bridge.activity;
						// For example, an IllegalStateException with the message "busy" becomes
						// "IllegalStateException: busy", and a null message leaves the text ending
						// in ": ".
						String msg = ex.getClass().getSimpleName() + ": "
								+ (ex.getMessage() != null ? ex.getMessage() : "");
						JSONObject data = new JSONObject().put("message", msg);
						Intrinsics.checkNotNullExpressionValue(data, "put(...)");
						activity.postEvent("fhta:error", data);
					}
					break;
				}
				case 2: {
					// Handled like kind 1 but without the finishing check, with the action as
					// target and the WebBridge as argument.
					Function0 action = (Function0)this.target;
					WebBridge bridge = (WebBridge)this.argument;
					try {
						action.invoke();
					} catch (Exception ex) {
						MainActivity activity = bridge.activity;
						String msg = ex.getClass().getSimpleName() + ": "
								+ (ex.getMessage() != null ? ex.getMessage() : "");
						JSONObject data = new JSONObject().put("message", msg);
						Intrinsics.checkNotNullExpressionValue(data, "put(...)");
						activity.postEvent("fhta:error", data);
					}
					break;
				}
				case 3: {
					Function0 action = (Function0)this.target;
					CountDownLatch latch = (CountDownLatch)this.argument;
					try {
						action.invoke();
					} finally {
						// countDown in finally releases the waiting thread even when the action
						// throws; the exception still propagates from run.
						latch.countDown();
					}
					break;
				}
				default: {
					Context context = (Context)this.target;
					JSONObject update = (JSONObject)this.argument;
					RollupManager manager = RollupManager.INSTANCE;
					try {
						manager.checkForUpdate(context, update);
					} catch (Throwable ignored) {
					}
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
