package com.fenreria.sdk;

import java.util.List;
import java.util.Map;

/**
 * One cached page or resource, as its meta describes it.
 */
public class CacheEntry {
    private final CacheMeta meta;

    CacheEntry(CacheMeta meta) {
        this.meta = meta;
    }

    public CacheMeta getMeta() {
        return meta;
    }

    /**
     * Stored as JSON next to the body: when it was stored, the body's file name and the response
     * headers.
     */
    public static class CacheMeta {
        long timestamp;
        String resourceKey;
        Map<String, List<String>> headers;

        CacheMeta(long timestamp, String resourceKey, Map<String, List<String>> headers) {
            this.timestamp = timestamp;
            this.resourceKey = resourceKey;
            this.headers = headers;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getResourceKey() {
            return resourceKey;
        }
    }
}
