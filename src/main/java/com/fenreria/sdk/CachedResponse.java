package com.fenreria.sdk;

import java.util.List;
import java.util.Map;

/**
 * A whole GET answer, as the offline cache stores it: status, headers and body bytes.
 */
public class CachedResponse {
    private final int responseCode;
    private final Map<String, List<String>> headers;
    private final byte[] body;

    public CachedResponse(int responseCode, Map<String, List<String>> headers, byte[] body) {
        this.responseCode = responseCode;
        this.headers = headers;
        this.body = body;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }
}
