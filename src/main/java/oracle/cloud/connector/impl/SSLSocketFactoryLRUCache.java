/*
 * Caches SSL socket factories by string key, each wrapped in a holder that records its creation
 * time. The holders live in an access-ordered LinkedHashMap wrapped by
 * Collections.synchronizedMap, so every call locks the map. On each put, the map drops its least
 * recently used entry if that entry has outlived the time interval or the map holds more than 512
 * entries.
 */
package oracle.cloud.connector.impl;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class SSLSocketFactoryLRUCache {
    private final static int CAPACITY = 32;
    /**
     * Per-instance map, built once by the constructor.
     */
    private volatile Map<String, SSLSocketFactoryMetadataHolder> cache;

    /**
     * CAPACITY is an int, so this selects the initial-capacity map constructor with the default
     * ten-minute interval.
     */
    public SSLSocketFactoryLRUCache() {
        cache = Collections.synchronizedMap(new SSLSocketFactoryLRUMap(CAPACITY));
    }

    /**
     * The long argument selects the interval-only map constructor, so capacity starts at 32 and
     * the interval is in milliseconds.
     */
    public SSLSocketFactoryLRUCache(long timeInterval) {
        cache = Collections.synchronizedMap(new SSLSocketFactoryLRUMap(timeInterval));
    }

    public SSLSocketFactoryLRUCache(int timeInterval, int initialCapacity) {
        cache = Collections.synchronizedMap(new SSLSocketFactoryLRUMap(timeInterval, initialCapacity));
    }

    /**
     * Returns null for an absent key, and a hit marks the entry most recently used. An entry past
     * its interval is still returned, because age is checked only for the eldest entry during a
     * put.
     */
    public SSLSocketFactory getCachedURLConnection(String key) {
        SSLSocketFactoryMetadataHolder metadataHolder = cache.get(key);
        if (metadataHolder != null) {
            return metadataHolder.getSSLSocketFactory();
        }
        return null;
    }

    public SSLSocketFactoryMetadataHolder getCachedURLConnectionMetadataHolder(String key) {
        return cache.get(key);
    }

    public boolean containsConnection(String key) {
        return cache.containsKey(key);
    }

    /**
     * The eviction check reads the holder's creation time, so the holder must be non-null and its
     * time given in epoch milliseconds.
     */
    public void putCachedURLConnection(String key, SSLSocketFactoryMetadataHolder metadataHolder) {
        cache.put(key, metadataHolder);
    }

    public boolean removeCachedURLConnection(String key) {
        SSLSocketFactoryMetadataHolder cached = cache.remove(key);
        return (cached != null);
    }

    public void clearCache() {
        cache.clear();
    }


    private class SSLSocketFactoryLRUMap extends LinkedHashMap<String, SSLSocketFactoryMetadataHolder> {
        private static final long serialVersionUID = 1L;
        private static final int DEFAULT_TIME_INTERVAL = 10 * 60 * 1000; //10 mins
        private static final int INITIAL_CAPACITY = 32;
        private static final int MAX_CAPACITY = 512;
        private static final float LOAD_FACTOR = 0.75f;
        private long timeInterval;

        public SSLSocketFactoryLRUMap() {
            this.timeInterval = DEFAULT_TIME_INTERVAL;
        }

        public SSLSocketFactoryLRUMap(long timeInterval) {
            super(INITIAL_CAPACITY, LOAD_FACTOR, true);
            this.timeInterval = timeInterval;
        }

        public SSLSocketFactoryLRUMap(int initialCapacity) {
            super(initialCapacity, LOAD_FACTOR, true);
            this.timeInterval = DEFAULT_TIME_INTERVAL;
        }

        public SSLSocketFactoryLRUMap(long timeInterval, int initialCapacity) {
            super(initialCapacity, LOAD_FACTOR, true);
            this.timeInterval = timeInterval;
        }

        // evicts the eldest entry once it has expired or the map grows past MAX_CAPACITY
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SSLSocketFactoryMetadataHolder> entry) {
            // Only the eldest entry is tested, once per put, so at most one entry leaves per
            // insertion. With the default 600000 ms interval, an eldest holder created 700000 ms
            // ago is dropped. With a fresh eldest, the 513th insertion pushes size to 513, and
            // dropping the eldest leaves 512.
            long currentTime = Calendar.getInstance().getTimeInMillis();
            return ((currentTime -  entry.getValue().getCreationTime() ) > timeInterval) || (size() >MAX_CAPACITY);
        }
    }

    private void logMessage(String msg){
    }
}
