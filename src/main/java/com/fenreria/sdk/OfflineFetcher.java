/*
 * Downloads HTML pages and other resources with conditional requests, so a cached copy can be
 * revalidated rather than fetched again. Both methods take the same path. They check whether a
 * cached file exists and take validators from the headers ResourceCache stored for the URL. They
 * then build an HttpClient request with the caller's headers plus If-Modified-Since, If-None-Match
 * and Cache-Control: max-age=0, and fetch it. Any exception becomes a null return.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Fetches HTML and resources from network for offline caching.
 * Handles conditional requests with Last-Modified and ETag.
 */
public class OfflineFetcher {

    /**
     * This is the source of previously stored response headers; this class only reads from it.
     */
    private final ResourceCache resourceCache;

    public OfflineFetcher(ResourceCache cache) {
        this.resourceCache = cache;
    }

    public CachedResponse fetchHtml(Context context, String url, Map<String, String> headers, long loadTimeoutMs) {
        // Validators are sent only when a cached file is present, so stored headers without their
        // file lead to an unconditional download.
        boolean exists = CacheFileUtils.getCachedFilePath(context, url, true) != null;

        String lastModifiedHeader = null;
        String eTagHeader = null;
        Map<String, List<String>> cachedHeaders = resourceCache.getHeaders(url);
        if (exists && cachedHeaders != null) {
            for (Map.Entry<String, List<String>> entry : cachedHeaders.entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();
                // Null or empty value lists are skipped, and only the first value is used. If a
                // key appears twice in different letter case, the later entry in map order wins.
                if (values == null || values.size() == 0) {
                    continue;
                }

                if (key.equalsIgnoreCase("Last-Modified")) {
                    lastModifiedHeader = values.get(0);
                } else if (key.equalsIgnoreCase("ETag")) {
                    eTagHeader = values.get(0);
                }
            }
        }

        HttpClient.RequestBuilder requestBuilder = new HttpClient.RequestBuilder(url).setTimeout((int) loadTimeoutMs);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Caller headers are copied except User-Agent, matched case-insensitively, and
                // entries with a null name.
                if (header.getKey() != null && !header.getKey().equalsIgnoreCase("User-Agent")) {
                    requestBuilder.addHeader(header.getKey(), header.getValue());
                }
            }
        }

        if (lastModifiedHeader != null) {
            requestBuilder.addHeader("If-Modified-Since", lastModifiedHeader);
        }

        if (eTagHeader != null) {
            requestBuilder.addHeader("If-None-Match", eTagHeader);
        }

        // max-age=0 asks intermediate caches to revalidate with the origin server rather than
        // answer from their own copy.
        requestBuilder.addHeader("Cache-Control", "max-age=0");
        long startTime = System.currentTimeMillis();
        HttpClient client = requestBuilder.build();

        try {
            return client.fetch();
        } catch (Exception e) {
            Log.e("OfflineFetcher", "download html: " + UrlUtils.normalizeUrl(url) + " error , used: "
                    + (System.currentTimeMillis() - startTime) / 1000.0f + "s\n" + e.getLocalizedMessage());
            return null;
        }
    }

    public CachedResponse fetchResource(Context context, String url, Map<String, String> baseHeaders, long loadTimeoutMs) {
        // The flow is the same as fetchHtml. The only differences are the false flag passed to
        // getCachedFilePath and the log text.
        boolean exists = CacheFileUtils.getCachedFilePath(context, url, false) != null;

        String lastModifiedHeader = null;
        String eTagHeader = null;
        Map<String, List<String>> cachedHeaders = resourceCache.getHeaders(url);
        if (exists && cachedHeaders != null) {
            for (Map.Entry<String, List<String>> entry : cachedHeaders.entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();
                if (values == null || values.size() == 0) {
                    continue;
                }

                if (key.equalsIgnoreCase("Last-Modified")) {
                    lastModifiedHeader = values.get(0);
                } else if (key.equalsIgnoreCase("ETag")) {
                    eTagHeader = values.get(0);
                }
            }
        }

        HttpClient.RequestBuilder requestBuilder = new HttpClient.RequestBuilder(url).setTimeout((int) loadTimeoutMs);
        if (baseHeaders != null) {
            for (Map.Entry<String, String> header : baseHeaders.entrySet()) {
                if (header.getKey() != null && !header.getKey().equalsIgnoreCase("User-Agent")) {
                    requestBuilder.addHeader(header.getKey(), header.getValue());
                }
            }
        }

        if (lastModifiedHeader != null) {
            requestBuilder.addHeader("If-Modified-Since", lastModifiedHeader);
        }

        if (eTagHeader != null) {
            requestBuilder.addHeader("If-None-Match", eTagHeader);
        }

        requestBuilder.addHeader("Cache-Control", "max-age=0");
        long startTime = System.currentTimeMillis();
        HttpClient client = requestBuilder.build();

        try {
            return client.fetch();
        } catch (Exception e) {
            Log.e("OfflineFetcher", "download resource: " + UrlUtils.normalizeUrl(url) + " error , used: "
                    + (System.currentTimeMillis() - startTime) / 1000.0f + "s\n" + e.getLocalizedMessage());
            return null;
        }
    }

}
