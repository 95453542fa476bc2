/*
 * Turns a permission result into either running the stored action or sending a "permission_denied"
 * error for the given event and request id. The two constructors differ only in parameter order,
 * and that order picks the mode. With the bridge first, the mode is 0 and the action goes to
 * runOnMain; with the action first, the mode is 1 and the action is called directly on the current
 * thread.
 */
package app.bridge;

/** Runs an action (mode 0 on the main thread) once a permission is granted, otherwise reports "permission_denied". */
public final class PermissionCallback2 implements s0.l_2 {
	public final int mode;
	public final s0.a_2 action;
	public final DeviceBridge bridge;
	public final String eventName;
	public final String requestId;

	public PermissionCallback2(DeviceBridge bridge, s0.a_2 action, String eventName, String requestId) {
		this.mode = 0;
		this.bridge = bridge;
		this.action = action;
		this.eventName = eventName;
		this.requestId = requestId;
	}

	public PermissionCallback2(s0.a_2 action, DeviceBridge bridge, String eventName, String requestId) {
		this.mode = 1;
		this.action = action;
		this.bridge = bridge;
		this.eventName = eventName;
		this.requestId = requestId;
	}

	@Override
	public final Object a(Object p1) {
		boolean granted;
		switch (this.mode) {
			case 0:
				granted = (boolean)p1;
				if (granted) bridge.runOnMain(action);
				else bridge.sendError(eventName, requestId, "permission_denied");
				break;
			default:
				granted = (boolean)p1;
				if (granted) action.a();
				else bridge.sendError(eventName, requestId, "permission_denied");
				break;
		}
		return l0.e_2.c;
	}
}
