package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps page and resource bodies with their response headers and meta, in
 * {@link CacheFileUtils#getCacheDir}. The methods are synchronized: reads come from the caller's
 * thread, stores and free-up from the io scheduler.
 */
class ResourceCache {
    private final Context context;
    private final ConfigLoader configLoader;
    private final Gson gson = new Gson();

    ResourceCache(Context context, ConfigLoader configLoader) {
        this.context = context;
        this.configLoader = configLoader;
    }

    synchronized Map<String, List<String>> getHeaders(String url) {
        CacheEntry.CacheMeta meta = readMeta(metaFile(url));
        return meta == null ? null : meta.headers;
    }

    /**
     * The entry of a stored URL, null when there is none.
     */
    synchronized CacheEntry getResource(String url) {
        CacheEntry.CacheMeta meta = readMeta(metaFile(url));
        return meta == null ? null : new CacheEntry(meta);
    }

    /**
     * Writes the body and its meta (timestamp now); false when the files cannot be written.
     */
    synchronized boolean put(String url, boolean html, CachedResponse response) {
        String resourceKey = CacheFileUtils.getFileName(url, html);
        try {
            FileUtils.writeBytes(new File(CacheFileUtils.getCacheDir(context), resourceKey), response.getBody());
            writeMeta(metaFile(url), new CacheEntry.CacheMeta(System.currentTimeMillis(), resourceKey, response.getHeaders()));
            return true;
        } catch (IOException e) {
            Log.e("ResourceCache", "store: " + url + " error\n" + e.getLocalizedMessage());
            return false;
        }
    }

    synchronized void updateTimestamp(String url, long timestamp) {
        File file = metaFile(url);
        CacheEntry.CacheMeta meta = readMeta(file);
        if (meta == null) {
            return;
        }

        meta.timestamp = timestamp;
        try {
            writeMeta(file, meta);
        } catch (IOException e) {
            Log.e("ResourceCache", "update: " + url + " error\n" + e.getLocalizedMessage());
        }
    }

    synchronized void remove(String url) {
        File file = metaFile(url);
        CacheEntry.CacheMeta meta = readMeta(file);
        if (meta != null) {
            removeEntry(file, meta);
        }
    }

    /**
     * True while the body named by the key is stored.
     */
    synchronized boolean isValid(String resourceKey) {
        return new File(CacheFileUtils.getCacheDir(context), resourceKey).exists();
    }

    /**
     * Oldest first, drops each entry older than the configs' maxAgeMs, or while the stored
     * bodies together exceed maxSizeBytes.
     */
    synchronized void freeCache() {
        ConfigLoader.Configs configs = configLoader.getConfigs();
        Map<File, CacheEntry.CacheMeta> metas = new HashMap<>();
        long totalSize = 0;
        for (File file : CacheFileUtils.getCacheDir(context).listFiles((dir, name) -> name.endsWith(".meta"))) {
            CacheEntry.CacheMeta meta = readMeta(file);
            if (meta != null) {
                metas.put(file, meta);
                totalSize += bodySize(meta);
            }
        }

        List<File> oldestFirst = new ArrayList<>(metas.keySet());
        Collections.sort(oldestFirst, (a, b) -> Long.compare(metas.get(a).timestamp, metas.get(b).timestamp));
        long now = System.currentTimeMillis();
        for (File file : oldestFirst) {
            CacheEntry.CacheMeta meta = metas.get(file);
            if (now - meta.timestamp > configs.maxAgeMs || totalSize > configs.maxSizeBytes) {
                totalSize -= bodySize(meta);
                removeEntry(file, meta);
            }
        }
    }

    private long bodySize(CacheEntry.CacheMeta meta) {
        return new File(CacheFileUtils.getCacheDir(context), meta.resourceKey).length();
    }

    private void removeEntry(File metaFile, CacheEntry.CacheMeta meta) {
        new File(CacheFileUtils.getCacheDir(context), meta.resourceKey).delete();
        metaFile.delete();
    }

    private File metaFile(String url) {
        return new File(CacheFileUtils.getCacheDir(context), CacheFileUtils.keyFor(url) + ".meta");
    }

    /**
     * Null when the URL has no meta or it cannot be read.
     */
    private CacheEntry.CacheMeta readMeta(File file) {
        if (!file.exists()) {
            return null;
        }

        try {
            return gson.fromJson(FileUtils.readString(file, "UTF-8"), CacheEntry.CacheMeta.class);
        } catch (IOException | JsonParseException e) {
            Log.e("ResourceCache", "read meta: " + file + " error\n" + e.getLocalizedMessage());
            return null;
        }
    }

    private void writeMeta(File file, CacheEntry.CacheMeta meta) throws IOException {
        FileUtils.writeString(file, gson.toJson(meta), "UTF-8");
    }
}
