package com.fenreria.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * An API address with its parameters as text; a null value is left out.
 */
class ApiRequest {
    private final String url;
    private final Map<String, String> params = new HashMap<>();

    ApiRequest(String url) {
        this.url = url;
    }

    void put(String key, Object value) {
        if (value != null) params.put(key, String.valueOf(value));
    }

    String getUrl() {
        return url;
    }

    Map<String, String> getParams() {
        return params;
    }
}
