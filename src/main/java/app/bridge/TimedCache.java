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
       this.startTime = ((Number) loader.create()).longValue();

       this.entries = new HashMap();
       this.index = new HashMap();
    }
    /** Adds one to today's count for key (a new day starts from zero) and saves the day and counts. */
    public void add(String key, String today) {
        kotlin.Pair stored = (kotlin.Pair) policy.invoke();
        HashMap<String, Integer> counts = new HashMap<>();
        if (today.equals(stored.getFirst())) counts.putAll((java.util.Map<String, Integer>) stored.getSecond());
        counts.put(key, counts.getOrDefault(key, 0) + 1);
        sink.invoke(today, counts);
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
