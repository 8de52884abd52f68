/*
 * Maps a Gson JsonElement to a typed value.
 */
package com.fenreria.sdk;

import com.google.gson.JsonElement;

public interface JsonConverter<T> {

    T convert(JsonElement jsonData);
}
