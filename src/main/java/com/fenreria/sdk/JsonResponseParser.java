/*
 * Converts a response JSON tree into a target class, optionally after descending through a chain
 * of object keys.
 */
package com.fenreria.sdk;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

public class JsonResponseParser<T> implements JsonConverter<T> {
    /**
     * Shared by every parser instance; BaseAd values anywhere in a target class go through
     * AdTypeAdapter.
     */
    public static Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(BaseAd.class, new AdTypeAdapter())
            .create();
    private final String[] pathKeys;
    private final Class<T> type;

    public JsonResponseParser(Class<T> type) {
        this(type, new String[0]);
    }

    public JsonResponseParser(Class<T> type, String ...pathKeys) {
        this.type = type;
        this.pathKeys = pathKeys;
    }

    @Override
    public T convert(JsonElement root) {
        JsonElement _root = root;
        // group path
        if (pathKeys != null && pathKeys.length > 0) {
            for (String path : pathKeys) {
                _root = _root.getAsJsonObject().get(path);
            }
        }

        try {
            T data = gson.fromJson(_root, this.type);
            // A null result, as when the last key is missing, raises a JsonParseException with the
            // pretty-printed full root; the catch below rewraps it with only that message.
            if (data == null) {
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                String json = gson.toJson(root);
                throw new JsonParseException("json parse error: \n" + json);
            } else {
                return data;
            }
        } catch (Exception e) {
            throw new JsonParseException(e.getMessage());
        }
    }
}
