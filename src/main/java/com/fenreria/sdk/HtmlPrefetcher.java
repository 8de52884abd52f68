package com.fenreria.sdk;

import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

/**
 * Stores a page and its resources in the offline cache ahead of use.
 */
public class HtmlPrefetcher {

    public interface PrefetchListener {
        void onFinished(String url);

        void onFailed(String url, String reason);
    }

    static class PrefetchTask {
        private final Context context;
        private final ConfigLoader configLoader;
        private final OfflineFetcher fetcher;
        private final ResourceCache resourceCache;
        private PrefetchListener listener;

        PrefetchTask(Context context, ConfigLoader configLoader, OfflineFetcher fetcher, ResourceCache resourceCache) {
            this.context = context;
            this.configLoader = configLoader;
            this.fetcher = fetcher;
            this.resourceCache = resourceCache;
        }

        PrefetchTask setListener(PrefetchListener listener) {
            this.listener = listener;
            return this;
        }

        HtmlPrefetcher build() {
            return new HtmlPrefetcher(this);
        }
    }

    private final PrefetchTask task;

    private HtmlPrefetcher(PrefetchTask task) {
        this.task = task;
    }

    /**
     * Fetches and stores the page, then each resource (absolute URLs; may be null), on the io
     * scheduler; the listener hears on the main thread. The first failure stops the prefetch and
     * is reported with its reason.
     */
    void prefetch(final String url, final String[] resourceUrls) {
        Completable.fromAction(() -> store(url, resourceUrls))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> task.listener.onFinished(url),
                        throwable -> task.listener.onFailed(url, throwable.getMessage()));
    }

    private void store(String url, String[] resourceUrls) throws IOException {
        long timeout = task.configLoader.getConfigs().loadTimeoutMs;
        save(url, true, task.fetcher.fetchHtml(task.context, url, null, timeout));
        if (resourceUrls == null) {
            return;
        }

        for (String resourceUrl : resourceUrls) {
            save(resourceUrl, false, task.fetcher.fetchResource(task.context, resourceUrl, null, timeout));
        }
    }

    /**
     * A 200 answer is stored, a 304 keeps the stored copy and refreshes its timestamp; anything
     * else fails.
     */
    private void save(String url, boolean html, CachedResponse response) throws IOException {
        if (response == null) {
            throw new IOException("cannot reach " + url);
        }

        int code = response.getResponseCode();
        if (code == 304) {
            task.resourceCache.updateTimestamp(url, System.currentTimeMillis());
        } else if (code != 200) {
            throw new IOException("HTTP " + code + " for " + url);
        } else if (!task.resourceCache.put(url, html, response)) {
            throw new IOException("cannot store " + url);
        }
    }
}
