/*
 * What WebRequestInterceptor.loadAsset reads bundled files through: the byte cache for small
 * decoded files, the source the files are opened from, and the key for protected files (null when
 * there is none, so protected files are not served).
 */
package app.assets;

import android.content.res.AssetManager;
import android.util.LruCache;

public final class AssetCache {
    public final LruCache<String, byte[]> cache;
    public final AssetManager source;
    public final byte[] key;

    public AssetCache(LruCache<String, byte[]> cache, AssetManager source, byte[] key) {
        this.cache = cache;
        this.source = source;
        this.key = key;
    }
}
