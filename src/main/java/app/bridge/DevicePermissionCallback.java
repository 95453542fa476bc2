/*
 * Turns a permission result into either running the stored action or sending a "permission_denied"
 * error for the given event and request id. The two constructors differ only in parameter order,
 * and that order picks the mode. With the bridge first, the mode is 0 and the action goes to
 * runOnMain; with the action first, the mode is 1 and the action is called directly on the current
 * thread.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Runs an action (mode 0 on the main thread) once a permission is granted, otherwise reports "permission_denied". */
public final class DevicePermissionCallback implements Function1<Object, Object> {
	public final int mode;
	public final Function0 action;
	public final DeviceBridge bridge;
	public final String eventName;
	public final String requestId;

	public DevicePermissionCallback(DeviceBridge bridge, Function0 action, String eventName, String requestId) {
		this.mode = 0;
		this.bridge = bridge;
		this.action = action;
		this.eventName = eventName;
		this.requestId = requestId;
	}

	public DevicePermissionCallback(Function0 action, DeviceBridge bridge, String eventName, String requestId) {
		this.mode = 1;
		this.action = action;
		this.bridge = bridge;
		this.eventName = eventName;
		this.requestId = requestId;
	}

	@Override
	public final Object invoke(Object value) {
		boolean granted;
		switch (this.mode) {
			case 0:
				granted = (boolean)value;
				if (granted) bridge.runOnMain(action);
				else bridge.sendError(eventName, requestId, "permission_denied");
				break;
			default:
				granted = (boolean)value;
				if (granted) action.invoke();
				else bridge.sendError(eventName, requestId, "permission_denied");
				break;
		}
		return Unit.INSTANCE;
	}
}
