/*
 * Answers one of three activity queries selected by kind. Kind 0 returns the permissions the app's
 * package declares, or the shared empty set when the package info lists none. Kind 1 loads the
 * "asked" string set from the "fhta_perm" preferences. Any other kind schedules a MainTask on
 * the UI thread and returns Unit.INSTANCE.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.PackageManager;

import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

import com.garvora.shell.MainActivity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PermissionQuery implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public PermissionQuery(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            Set emptySet = SetsKt.emptySet();
            MainActivity mainActivity = this.activity;
            switch (this.kind) {
                case 0: {
                    String[] requestedPermissions = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                    return requestedPermissions != null ? SetsKt.setOf(requestedPermissions) : emptySet;
                }
                case 1: {
                    Set stringSet = mainActivity.getSharedPreferences("fhta_perm", Context.MODE_PRIVATE).getStringSet("asked", emptySet);
                    // The stored set is copied so that later changes never write into the instance
                    // getStringSet returned. It is also wrapped so it can be shared across
                    // threads, and a missing entry yields an empty copy.
                    return Collections.synchronizedSet(new LinkedHashSet<>(stringSet));
                }
                default:
                    mainActivity.runOnUiThread(new MainTask(mainActivity, 10));
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as NameNotFoundException unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
