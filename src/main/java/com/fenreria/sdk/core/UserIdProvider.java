/*
 * Returns one id per install: the first call makes a random UUID and stores it in private
 * SharedPreferences, and later calls read it back. The method is synchronized so two threads can't
 * each create a different id.
 */
package com.fenreria.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id made on first use and kept in the SDK's SharedPreferences.
 */
public class UserIdProvider {
    private static final String PREFS = "fenreria_sdk";
    private static final String KEY_USER_ID = "user_id";

    public static synchronized String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String userId = prefs.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            // apply() writes to disk in the background, but the SharedPreferences object already
            // holds the value for the next call.
            prefs.edit().putString(KEY_USER_ID, userId).apply();
        }
        return userId;
    }
}
