/*
 * Checks whether the activity should show a permission rationale for any permission in a list, and
 * writes the answer into a Ref.BooleanRef holder. Both mode branches run identical code, so mode has no
 * effect on the result.
 */
package app.bridge;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class PermissionRationaleCheck implements Function0<Object> {
    public final int mode;

    public final Ref.BooleanRef target;
    /**
     * Raw list of permission names; each element is cast to String when it is checked.
     */
    public final ArrayList permissions;
    public final WebBridge bridge;

    public PermissionRationaleCheck(Ref.BooleanRef target, ArrayList permissions, WebBridge webBridge, int mode) {
        this.mode = mode;
        this.target = target;
        this.permissions = permissions;
        this.bridge = webBridge;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                ArrayList list = this.permissions;
                // An empty list leaves the answer false. Otherwise the loop stops at the first
                // permission whose rationale should be shown.
                boolean shouldShow = false;
                if (!list.isEmpty()) {
                    int size = list.size();
                    for (int index = 0; index < size; index++) {
                        if (this.bridge.activity.shouldShowRequestPermissionRationale((String) list.get(index))) {
                            shouldShow = true;
                            break;
                        }
                    }
                }
                // The answer is returned only through the holder; invoke() itself always returns
                // Unit.INSTANCE.
                this.target.element = shouldShow;
                return Unit.INSTANCE;
            }
            default: {
                ArrayList list = this.permissions;
                boolean shouldShow = false;
                if (!list.isEmpty()) {
                    int size = list.size();
                    for (int index = 0; index < size; index++) {
                        if (this.bridge.activity.shouldShowRequestPermissionRationale((String) list.get(index))) {
                            shouldShow = true;
                            break;
                        }
                    }
                }
                this.target.element = shouldShow;
                return Unit.INSTANCE;
            }
        }
    }
}
