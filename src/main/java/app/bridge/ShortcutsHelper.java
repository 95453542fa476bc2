/*
 * Thin static wrappers around ShortcutInfo.Builder and ShortcutManager, with no state of their
 * own.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;

/**
 * Static helpers for the dynamic-shortcut APIs.
 */
public abstract class ShortcutsHelper {

    public static ShortcutInfo.Builder createShortcutBuilder(Context context, String shortcutId) {
        return new ShortcutInfo.Builder(context, shortcutId);
    }

    public static void publishShortcuts(ShortcutManager manager, ArrayList shortcuts) {
        // setDynamicShortcuts replaces the app's whole set of dynamic shortcuts with this list
        // instead of adding to it.
        manager.setDynamicShortcuts(shortcuts);
    }

    public static void warmUp() {
        // Intentionally empty.
    }
}
