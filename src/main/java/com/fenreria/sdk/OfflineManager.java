/*
 * This is the process-wide entry point for offline web caching. It wires a ConfigLoader, a
 * ResourceCache and an OfflineFetcher together and hands them to short-lived readers and prefetch
 * tasks. A synchronized set of normalized URLs stops readHtml and prefetching from starting a
 * second network fetch for a URL already in progress. Freeing the cache needs loaded configs, so a
 * startFreeCache call made too early is remembered and run from the config load callback.
 */
package com.fenreria.sdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OfflineManager {
    private static OfflineManager instance;
    private Context appContext;
    private ResourceCache resourceCache;
    private ConfigLoader configLoader;
    private OfflineFetcher fetcher;
    /**
     * Keys go through UrlUtils.normalizeUrl, so URLs that normalize alike count as one fetch.
     */
    private Set<String> fetchingUrls = Collections.synchronizedSet(new HashSet<String>());
    /**
     * The config load callback sets this flag; pendingFreeCache records a startFreeCache call made
     * before that.
     */
    private boolean configLoaded;
    private boolean pendingFreeCache;

    private OfflineManager(Context context) {
        // Only the application context is kept, so an Activity passed in is not retained.
        appContext = context.getApplicationContext();
        configLoader = new ConfigLoader(appContext);
        resourceCache = new ResourceCache(appContext, configLoader);
        fetcher = new OfflineFetcher(resourceCache);
        configLoader.setLoadListener(new ConfigLoader.ConfigLoadListener() {
            @Override
            public void onLoaded() {
                configLoaded = true;
                if (pendingFreeCache) {
                    startFreeCache();
                }
            }
        });

        // AppLifecycleHook receives null unless the given context is itself the Application.
        Application app = context instanceof Application ? (Application) context : null;
        new AppLifecycleHook(app, this, configLoader);
    }

    public static OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager(context);
        }

        return instance;
    }

    private void clearCacheOnEmit(ObservableEmitter emitter) {
        resourceCache.freeCache();
        emitter.onComplete();
    }

    private void addFetching(String url) {
        if (url == null) {
            return;
        }

        fetchingUrls.add(UrlUtils.normalizeUrl(url));
    }

    private static void ignoreError(Throwable throwable) {
    }

    private static void ignoreResult(Void result) {
    }

    public static boolean isFresh(CacheEntry entry) {
        if (entry == null) {
            return false;
        }

        CacheEntry.CacheMeta meta = entry.getMeta();
        if (meta == null) {
            return false;
        }

        // An entry is fresh for 24 hours after its meta timestamp, since 86,400,000 ms = 24 × 60 ×
        // 60 × 1000. For example, a timestamp 90,000,000 ms old is stale.
        return System.currentTimeMillis() - meta.getTimestamp() < 86400000L;
    }

    private boolean isFetching(String url) {
        if (url == null) {
            return false;
        }

        return fetchingUrls.contains(UrlUtils.normalizeUrl(url));
    }

    private void removeFetching(String url) {
        if (url == null) {
            return;
        }

        fetchingUrls.remove(UrlUtils.normalizeUrl(url));
    }

    public InputStream openStream(String url, String assetUrl) {
        OfflineReader reader = new OfflineReader(appContext, configLoader, fetcher, resourceCache);
        return reader.readResource(url, assetUrl);
    }

    /**
     * The cache is tried first. On a miss, the URL is marked as fetching while readHtmlFromNetwork
     * runs, so a concurrent miss for the same URL gets null instead of a second download.
     */
    public InputStream readHtml(String url, Map<String, String> headers, boolean resourceFailureFallback) {
        OfflineReader reader = new OfflineReader(appContext, configLoader, fetcher, resourceCache);
        InputStream cached = reader.readHtmlFromCache(url);
        if (cached != null) {
            return cached;
        }

        if (isFetching(url)) {
            Log.e("OfflineManager", "readHtmlFromNetwork skip: " + url + ", already fetching.");
            return null;
        }

        addFetching(url);
        InputStream network = reader.readHtmlFromNetwork(url, headers, resourceFailureFallback);
        removeFetching(url);
        return network;
    }

    public void startFreeCache() {
        if (!configLoaded) {
            Log.e("OfflineManager", "startFreeCache error, configs not loaded.");
            pendingFreeCache = true;
            return;
        }

        pendingFreeCache = false;
        Log.e("OfflineManager", "startFreeCache.");

        // The cache is freed on an IO thread. The empty result and error handlers drop any failure
        // without reporting it.
        Observable.<Void>create(emitter -> clearCacheOnEmit(emitter))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> ignoreResult(value), throwable -> ignoreError(throwable));
    }

    public void prefetchHtml(String url, HtmlPrefetcher.PrefetchListener listener) {
        prefetchHtmlWithResources(url, null, listener);
    }

    public void prefetchHtmlWithResources(String url, String[] resourceUrls, final HtmlPrefetcher.PrefetchListener listener) {
        // A URL already being fetched is reported to the listener as finished at once, not as
        // failed.
        if (isFetching(url)) {
            Log.e("OfflineManager", "prefetchHtml skip: " + url + ", already fetching.");
            if (listener != null) {
                listener.onFinished(url);
            }

            return;
        }

        addFetching(url);
        // The wrapper clears the in-progress mark on both outcomes before forwarding, so a failed
        // prefetch can be retried.
        HtmlPrefetcher.PrefetchListener internalListener = new HtmlPrefetcher.PrefetchListener() {
            @Override
            public void onFinished(String url) {
                removeFetching(url);
                if (listener != null) {
                    listener.onFinished(url);
                }
            }

            @Override
            public void onFailed(String url, String reason) {
                removeFetching(url);
                if (listener != null) {
                    listener.onFailed(url, reason);
                }
            }
        };
        new HtmlPrefetcher.PrefetchTask(appContext, configLoader, fetcher, resourceCache).setListener(internalListener).build().prefetch(url, resourceUrls);
    }

    public boolean isCacheValid(CacheEntry entry) {
        CacheEntry.CacheMeta meta = entry.getMeta();
        // Entries without meta or without a resource key count as valid, and only a stored key is
        // checked against ResourceCache. entry must not be null, because it is dereferenced
        // directly.
        return meta == null || meta.getResourceKey() == null || resourceCache.isValid(meta.getResourceKey());
    }

    public Map<String, List<String>> getResponseHeaders(String url) {
        return resourceCache.getHeaders(url);
    }

    public boolean hasResource(String url) {
        return resourceCache.getResource(url) != null;
    }

    public void evictResource(String url) {
        resourceCache.remove(url);
    }
}
