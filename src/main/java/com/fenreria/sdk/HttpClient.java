/*
 * Sends one HTTP request per client over HttpURLConnection. RequestBuilder collects the URL,
 * headers, body and timeout, and build hands them to a client. Each execute method goes through
 * open, which checks the cancel flag, connects, writes any POST body and reads the status. It also
 * stores the connection in a shared field so cancel, called from another thread, can disconnect
 * it. readText, executeDownload and fetch then read the body, from the error stream for codes of
 * 400 and up.
 */
package com.fenreria.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small client over HttpURLConnection. A non-2xx answer is returned as a response, not thrown.
 */
public class HttpClient {

    public static class RequestBuilder {
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private byte[] body;
        /**
         * Milliseconds, used as both the connect and the read timeout; the default 30000 is 30 s.
         */
        private int timeout = 30000;

        public RequestBuilder(String url) {
            this.url = url;
        }

        public RequestBuilder setBody(byte[] body) {
            this.body = body;
            return this;
        }

        public RequestBuilder addHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        /**
         * URL-encodes alternating key, value pairs into the body.
         */
        public RequestBuilder formParams(String... keyValuePairs) throws UnsupportedEncodingException {
            StringBuilder sb = new StringBuilder();
            // The i + 1 bound drops a trailing key with no value, so ("a", "1 2", "b") gives
            // "a=1+2", with the space form-encoded as '+'.
            for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(keyValuePairs[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(keyValuePairs[i + 1], "UTF-8"));
            }
            // Replaces any body set before; no pairs give a zero-length body. The form
            // Content-Type comes from executeForm, not from here.
            body = sb.toString().getBytes("UTF-8");
            return this;
        }

        public RequestBuilder setTimeout(int ms) {
            this.timeout = ms;
            return this;
        }

        public HttpClient build() {
            return new HttpClient(this);
        }
    }

    public static class HttpResponse<T> {
        public int code;
        public String message;
        public T body;
    }

    private final RequestBuilder request;
    /**
     * Set by open and read by cancel on another thread; volatile so cancel disconnects the latest
     * connection.
     */
    private volatile HttpURLConnection connection;
    /**
     * Never reset, so after cancel every later open throws "Canceled" and the client cannot be
     * reused.
     */
    private volatile boolean cancelled;

    private HttpClient(RequestBuilder request) {
        this.request = request;
    }

    /**
     * POSTs the body as JSON unless a Content-Type header was added.
     */
    public HttpResponse<String> executeBody() throws IOException {
        return readText(open("POST", "application/json;charset=UTF-8"));
    }

    public HttpResponse<String> executeForm() throws IOException {
        return readText(open("POST", "application/x-www-form-urlencoded;charset=UTF-8"));
    }

    /**
     * GETs the URL and hands the open body stream; the caller closes it.
     */
    public HttpResponse<InputStream> executeDownload() throws IOException {
        HttpURLConnection conn = open("GET", null);
        HttpResponse<InputStream> response = new HttpResponse<>();
        // open already read the status line, so this returns the stored code without another round
        // trip.
        response.code = conn.getResponseCode();
        response.message = conn.getResponseMessage();
        response.body = bodyStream(conn, response.code);
        // The stream now belongs to the caller: a cancel() once the response is handed leaves it open.
        connection = null;
        return response;
    }

    public CachedResponse fetch() throws IOException {
        HttpURLConnection conn = open("GET", null);
        try {
            int code = conn.getResponseCode();
            Map<String, List<String>> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key; skipping it leaves
                // only named headers in the map.
                if (entry.getKey() != null) headers.put(entry.getKey(), entry.getValue());
            }
            // The body is read in full before the finally block disconnects, since the bytes
            // cannot be read afterwards.
            return new CachedResponse(code, headers, FileUtils.readBytes(bodyStream(conn, code)));
        } finally {
            conn.disconnect();
        }
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) conn.disconnect();
    }

    private HttpURLConnection open(String method, String contentType) throws IOException {
        if (cancelled) throw new IOException("Canceled");
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
        connection = conn;
        conn.setRequestMethod(method);
        conn.setConnectTimeout(request.timeout);
        conn.setReadTimeout(request.timeout);
        // Set before the added headers, so an added Content-Type replaces this default through
        // setRequestProperty.
        if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        try {
            if ("POST".equals(method)) {
                conn.setDoOutput(true);
                // A null body is sent as zero bytes, and the fixed length sends a Content-Length
                // header rather than chunks.
                byte[] body = request.body != null ? request.body : new byte[0];
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            // Connects and reads the status line; a timeout says "timeout", which the handler maps to -1003.
            conn.getResponseCode();
        } catch (SocketTimeoutException e) {
            // Only timeouts are rethrown with the prefix; other IOExceptions reach the caller
            // unchanged.
            throw new SocketTimeoutException("timeout: " + e.getMessage());
        }
        return conn;
    }

    private static InputStream bodyStream(HttpURLConnection conn, int code) throws IOException {
        // From 400 up the body comes from the error stream, so an error page is returned as the
        // response body and is not thrown.
        return code < 400 ? conn.getInputStream() : conn.getErrorStream();
    }

    private static HttpResponse<String> readText(HttpURLConnection conn) throws IOException {
        try {
            HttpResponse<String> response = new HttpResponse<>();
            response.code = conn.getResponseCode();
            response.message = conn.getResponseMessage();
            response.body = new String(FileUtils.readBytes(bodyStream(conn, response.code)), "UTF-8");
            return response;
        } finally {
            // Disconnects even when reading or decoding the body throws.
            conn.disconnect();
        }
    }
}
