package com.fenreria.sdk;

import com.google.gson.JsonObject;

/**
 * One asset of an ad's native part: its id and its data as sent.
 */
public class AdAsset {
    private int id;
    private JsonObject data;

    public int getId() {
        return id;
    }

    public JsonObject getData() {
        return data;
    }
}
