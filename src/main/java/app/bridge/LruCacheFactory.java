/*
 * Lazily built values, chosen by kind: kind 2 is the byte cache for decoded assets (at most 4 MiB
 * of file bytes); any other kind gives the current elapsed-realtime clock, which TimedCache
 * records as its start time.
 */
package app.bridge;

import android.os.SystemClock;
import android.util.LruCache;

import kotlin.jvm.functions.Function0;

public final class LruCacheFactory implements Function0 {
    public final int kind;

    public LruCacheFactory(int kind) {
        this.kind = kind;
    }

    public final Object create() {
        return invoke();
    }

    @Override
    public final Object invoke() {
        if (kind == 2) {
            return new LruCache<String, byte[]>(4194304) {
                @Override
                protected int sizeOf(String key, byte[] value) {
                    return value.length;
                }
            };
        }
        return SystemClock.elapsedRealtime();
    }
}
