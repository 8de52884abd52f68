/*
 * Builds RxJava SingleOnSubscribe sources for a JSON body post, a form post and a streamed
 * download. Nothing is sent until the Single is subscribed. Each subscribe builds an HttpClient,
 * adds a User-Agent header when the SDK context is available, registers client.cancel as the
 * emitter's cancellable and runs the blocking execute call on the subscribing thread. A response
 * of any status code is emitted as success; only thrown exceptions become errors.
 */
package com.fenreria.sdk;

import android.content.Context;

import com.fenreria.sdk.core.FenreRiaSdk;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Cancellable;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 请求基础网络封装工具
 */
public class HttpSingleFactory {
    /**
     * The body is the bytes of jsonBody in the platform default charset. A null jsonBody throws
     * inside subscribe, and Single.create turns that into onError.
     */
    public static SingleOnSubscribe<HttpClient.HttpResponse<String>> postBodySource(final String url, final String jsonBody) {
        return new SingleOnSubscribe<HttpClient.HttpResponse<String>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<HttpClient.HttpResponse<String>> emitter) {
                HttpClient.RequestBuilder builder = new HttpClient.RequestBuilder(url)
                        .setBody(jsonBody.getBytes());
                // Set User-Agent header
                Context context = FenreRiaSdk.getInstance().getContext();
                // Without a context the request goes out with no User-Agent header added here.
                if (context != null) {
                    String userAgent = UserAgentProvider.getUserAgent(context);
                    if (userAgent != null)
                        builder.addHeader("User-Agent", sanitizeHeader(userAgent));
                }
                HttpClient client = builder.build();
                // Registered before execution, so disposing the Single while the request is
                // blocking cancels the underlying client.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        client.cancel();
                    }
                });
                try {
                    HttpClient.HttpResponse<String> response = client.executeBody();
                    // Nothing may be emitted after disposal. A late onSuccess would be dropped,
                    // and a late onError would go to RxJava's global error handler, so the
                    // exception is only printed instead.
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(response);
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * The declared UnsupportedEncodingException, like any other throw from subscribe, is routed by
     * Single.create to onError.
     */
    public static SingleOnSubscribe<HttpClient.HttpResponse<String>> postFormSource(final String url, final Map<String, String> formData) {
        return new SingleOnSubscribe<HttpClient.HttpResponse<String>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<HttpClient.HttpResponse<String>> emitter) throws UnsupportedEncodingException {
                HttpClient.RequestBuilder builder = new HttpClient.RequestBuilder(url);
                if (formData != null) {
                    // Flattens the map into alternating keys and values in iteration order, for
                    // example {a=1, b=2} becomes [a, 1, b, 2]; an empty map gives an empty array.
                    String[] pairs = new String[formData.size() * 2 ];
                    int i = 0;
                    for (Map.Entry<String, String> entry : formData.entrySet()) {
                        pairs[i] = entry.getKey();
                        pairs[i + 1] = entry.getValue();
                        i += 2;
                    }
                    builder.formParams(pairs);
                }
                // Set User-Agent header
                Context context = FenreRiaSdk.getInstance().getContext();
                if (context != null) {
                    String userAgent = UserAgentProvider.getUserAgent(context);
                    if (userAgent != null)
                        builder.addHeader("User-Agent", sanitizeHeader(userAgent));
                }
                final HttpClient client = builder.build();
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        client.cancel();
                    }
                });
                try {
                    HttpClient.HttpResponse<String> response = client.executeForm();
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(response);
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public static SingleOnSubscribe<HttpClient.HttpResponse<InputStream>> downloadSource(final String url) {
        return new SingleOnSubscribe<HttpClient.HttpResponse<InputStream>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<HttpClient.HttpResponse<InputStream>> emitter) {
                // Unlike the two posts, sets an explicit timeout on the builder and yields the
                // body as an InputStream rather than a String.
                HttpClient.RequestBuilder builder = new HttpClient.RequestBuilder(url).setTimeout(601000);
                // Set User-Agent header
                Context context = FenreRiaSdk.getInstance().getContext();
                if (context != null) {
                    String userAgent = UserAgentProvider.getUserAgent(context);
                    if (userAgent != null)
                        builder.addHeader("User-Agent", sanitizeHeader(userAgent));
                }
                final HttpClient client = builder.build();
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        client.cancel();
                    }
                });
                try {
                    HttpClient.HttpResponse<InputStream> response = client.executeDownload();
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(response);
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Replace non-ASCII characters with '?'.
     */
    private static String sanitizeHeader(String value) {
        // Replaces each character outside 7-bit ASCII with '?', so "Agent é" becomes "Agent ?";
        // null passes through unchanged.
        if (value == null) return null;
        return value.replaceAll("[^\\x00-\\x7F]", "?");
    }
}
