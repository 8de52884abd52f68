package com.fenreria.sdk;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

/**
 * Serves pages and resources from the offline cache, fetching and storing them when needed.
 */
class OfflineReader {
    private final Context context;
    private final ConfigLoader configLoader;
    private final OfflineFetcher fetcher;
    private final ResourceCache resourceCache;

    OfflineReader(Context context, ConfigLoader configLoader, OfflineFetcher fetcher, ResourceCache resourceCache) {
        this.context = context;
        this.configLoader = configLoader;
        this.fetcher = fetcher;
        this.resourceCache = resourceCache;
    }

    /**
     * The stored page while its entry is fresh (OfflineManager.isFresh), else null.
     */
    InputStream readHtmlFromCache(String url) {
        if (!OfflineManager.isFresh(resourceCache.getResource(url))) {
            return null;
        }

        return openCached(url, true);
    }

    /**
     * A 200 answer is stored and returned; a 304 keeps the stored copy, refreshes its timestamp
     * and returns it. Any other answer, or none, gives the stored copy when
     * resourceFailureFallback is set, else null.
     */
    InputStream readHtmlFromNetwork(String url, Map<String, String> headers, boolean resourceFailureFallback) {
        CachedResponse response = fetcher.fetchHtml(context, url, headers, configLoader.getConfigs().loadTimeoutMs);
        int code = response == null ? 0 : response.getResponseCode();
        if (code == 200) {
            resourceCache.put(url, true, response);
            return new ByteArrayInputStream(response.getBody());
        }

        if (code == 304) {
            resourceCache.updateTimestamp(url, System.currentTimeMillis());
            return openCached(url, true);
        }

        return resourceFailureFallback ? openCached(url, true) : null;
    }

    /**
     * The stored resource, else fetched, stored and returned; null when the fetch gives no 200
     * answer.
     */
    InputStream readResource(String pageUrl, String assetUrl) {
        InputStream cached = openCached(assetUrl, false);
        if (cached != null) {
            return cached;
        }

        CachedResponse response = fetcher.fetchResource(context, assetUrl, null, configLoader.getConfigs().loadTimeoutMs);
        if (response == null || response.getResponseCode() != 200) {
            return null;
        }

        resourceCache.put(assetUrl, false, response);
        return new ByteArrayInputStream(response.getBody());
    }

    private InputStream openCached(String url, boolean html) {
        String path = CacheFileUtils.getCachedFilePath(context, url, html);
        if (path == null) {
            return null;
        }

        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
