package com.fenreria.sdk;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The downloaded images, one file per URL, named by {@link #keyFor(String)} in a folder under the
 * app's cache dir. One instance per app.
 */
final class DiskCache {

    private static DiskCache instance;

    private final File directory;

    private DiskCache(File directory) {
        this.directory = directory;
    }

    static synchronized DiskCache of(Context context) {
        if (instance == null) {
            instance = new DiskCache(new File(context.getApplicationContext().getCacheDir(), "fenreria_images"));
        }
        return instance;
    }

    /**
     * The file name for a URL: lower-case hex MD5 of the URL.
     */
    static String keyFor(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Created on each call, since the system may clear the cache dir while the app runs.
     */
    File directory() {
        directory.mkdirs();
        return directory;
    }

    /**
     * The cached file of a URL, or null when none is stored.
     */
    File fileFor(String url) {
        File file = new File(directory, keyFor(url));
        return file.exists() ? file : null;
    }

    /**
     * Moves a downloaded file into the cache as the entry of the URL, replacing an older one.
     */
    void store(String url, File file) {
        file.renameTo(new File(directory(), keyFor(url)));
    }
}
