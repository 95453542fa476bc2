/*
 * Holder of the bridge behind the page's Preferences plugin: NativeStorageBridge creates it with
 * itself, and PluginBridge.handlePreferences reads the bridge back from value.
 */
package storage;

import app.bridge.NativeStorageBridge;

public final class StorageBridgeHolder {
    public final Object value;

    public StorageBridgeHolder(NativeStorageBridge bridge) {
        this.value = bridge;
    }
}
