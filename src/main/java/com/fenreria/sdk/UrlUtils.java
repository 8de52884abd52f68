package com.fenreria.sdk;

class UrlUtils {

    /**
     * The cache key of an address: the URL without its fragment, so "page.html#top" and
     * "page.html" are one entry.
     */
    static String normalizeUrl(String url) {
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }
}
