/*
 * Holds the collaborators and bookkeeping for a timed cache: start time, two empty maps and
 * counters. Only construction is shown, and it records the start time right away.
 */
package app.bridge;

import java.util.HashMap;

public final class TimedCache {
    public TimedCache(
        LruCacheFactory loader, LruCacheFactory fallback, StatsSupplier policy, StorageOrIndexCallback sink) {
       this.loader = loader;
       this.fallback = fallback;
       this.policy = policy;
       this.sink = sink;

       // The loader is called once, in the constructor, and must return a Number; that number
       // becomes startTime.
       Object startTimeObj = loader.create();
       this.startTime = ((Number) startTimeObj).longValue();

       this.entries = new HashMap();
       this.index = new HashMap();
    }
    public final LruCacheFactory loader;
    public final LruCacheFactory fallback;
    public final StatsSupplier policy;
    public final StorageOrIndexCallback sink;
    public final HashMap entries;
    public final HashMap index;
    public final long startTime;
    public int count;
    public int misses;
    public long lastTime;
}
