/*
 * Returns a user agent from a file cache at once, while one background thread per process fetches
 * the current value and writes it back to that file for later calls and launches.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.io.File;
import java.io.IOException;

class UserAgentProvider {

    private static volatile String userAgent;
    private static boolean userAgentLoaded = false;

    /**
     * Returns the file-cached value, which is null on a first run with no file; the flag, checked
     * under the class lock, starts the fetch thread only on the first call, and the volatile field
     * makes its result visible.
     */
    public static synchronized String getUserAgent(final Context context) {
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = readCachedUserAgent(context);
        }
        if (!userAgentLoaded) {
            userAgentLoaded = true;
            new Thread() {
                @Override
                public void run() {
                    userAgent = fetchWebUserAgent(context);
                    saveUserAgent(context, userAgent);
                }
            }.start();
        }
        return userAgent;
    }

    private static boolean saveUserAgent(Context context, String userAgent) {
        File target = new File(context.getFilesDir(), "fenreria.useragent");

        if (!target.exists()) {
            try {
                // If creation throws, the error is printed and the write is still attempted.
                if (!target.createNewFile()) {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            FileUtils.writeString(target, userAgent, "utf-8");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String readCachedUserAgent(Context context) {
        File target = new File(context.getFilesDir(), "fenreria.useragent");

        if (target.exists()) {
            try {
                return FileUtils.readString(target, "utf-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private static String fetchWebUserAgent(Context context) {
        // getDefaultUserAgent exists from API 17; older devices or a thrown exception fall back to
        // the http.agent system property.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                return WebSettings.getDefaultUserAgent(context);
            } catch (Exception ex) {
                // ignored; falls back to the system property below
            }
        }

        return System.getProperty("http.agent");
    }
}
