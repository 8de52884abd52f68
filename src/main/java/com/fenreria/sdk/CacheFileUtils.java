package com.fenreria.sdk;

import android.content.Context;

import java.io.File;

/**
 * Where the offline cache keeps its files: one directory under the app's cache dir, holding per
 * URL a body file ("key.html" for a page, "key.res" for a resource) and a "key.meta" file.
 */
class CacheFileUtils {

    static File getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "fenreria_offline");
        dir.mkdirs();
        return dir;
    }

    /**
     * A file-safe name derived from the normalized URL.
     */
    static String keyFor(String url) {
        return DiskCache.keyFor(UrlUtils.normalizeUrl(url));
    }

    static String getFileName(String url, boolean html) {
        return keyFor(url) + (html ? ".html" : ".res");
    }

    /**
     * The cached body file of a page (html true) or a resource, null when it is not stored.
     */
    static String getCachedFilePath(Context context, String url, boolean html) {
        File file = new File(getCacheDir(context), getFileName(url, html));
        return file.exists() ? file.getPath() : null;
    }
}
