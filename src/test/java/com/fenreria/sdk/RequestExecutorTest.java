/*
 * Tests RequestExecutor's three POST kinds (raw JSON body, url-encoded form and signed form)
 * against a TestServer, the mapping of HTTP, network and response-body failures to negative codes
 * through ResponseCallbackHandler, and that a cancelled request gets no callback. The callback
 * records "data@main" or "data@worker" on success and "code|message" on failure, so one list shows
 * both the result and the thread that delivered it.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.SdkConfiguration;

import io.reactivex.Single;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RequestExecutorTest {
    private final List<String> results = new ArrayList<>();
    /**
     * Converts a JSON response to its "data" string.
     */
    private final JsonConverter<String> data = json -> json.getAsJsonObject().get("data").getAsString();
    private final ApiCallback<String> callback = new ApiCallback<String>() {
        @Override
        public void onSuccess(String s) {
            results.add(s + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@worker"));
        }

        @Override
        public void onFailure(int code, String message, String action) {
            results.add(code + "|" + message);
        }
    };
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // Initialises the SDK before each test.
        FenreRiaSdk.getInstance().init(RuntimeEnvironment.getApplication(), new SdkConfiguration("k", "s"));
        server = new TestServer();
        // The default answer is a success: code 0 with data "ok".
        server.responder = request -> new TestServer.Response(200, "{\"code\":0,\"data\":\"ok\"}".getBytes());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void postBodySendsJsonAndAnswersOnMainThread() throws Exception {
        RequestExecutor.postBody(server.url("/body"), "{\"a\":1}", data, callback);
        TestServer.awaitMain(() -> !results.isEmpty());
        assertEquals("ok@main", results.get(0));
        assertEquals("POST", server.requests.get(0).method);
        assertEquals("{\"a\":1}", new String(server.requests.get(0).body, StandardCharsets.UTF_8));
    }

    @Test
    public void postFormSendsUrlEncodedMap() throws Exception {
        // A "ret" field of 0 also counts as success.
        server.responder = request -> new TestServer.Response(200, "{\"ret\":0,\"data\":\"form\"}".getBytes());
        Map<String, String> form = new HashMap<>();
        form.put("q", "a b&c");
        RequestExecutor.postForm(server.url("/form"), form, data, callback);
        TestServer.awaitMain(() -> !results.isEmpty());
        assertEquals("form@main", results.get(0));
        // The map is url-encoded: a space becomes + and & becomes %26.
        assertEquals("q=a+b%26c", new String(server.requests.get(0).body, StandardCharsets.UTF_8));
    }

    @Test
    public void postSignedSendsSignatureWithoutSecretAndUserAgent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Waits until a user agent is available, because the signed post sends it.
        TestServer.awaitMain(() -> UserAgentProvider.getUserAgent(context) != null);
        List<String> signedOn = new ArrayList<>();
        // Records the thread that adds "signature" to the map, to check where the signing runs.
        Map<String, String> form = new HashMap<String, String>() {
            @Override
            public String put(String key, String value) {
                if (key.equals("signature")) {
                    signedOn.add(Thread.currentThread().getName());
                }
                return super.put(key, value);
            }
        };
        form.put("b", "2");
        form.put("a", "1");
        RequestExecutor.postSigned(server.url("/signed"), form, "sec", data, callback);
        TestServer.awaitMain(() -> !results.isEmpty());
        assertEquals("ok@main", results.get(0));
        TestServer.Request request = server.requests.get(0);
        Map<String, String> sent = new HashMap<>();
        for (String pair : new String(request.body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            sent.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        StringBuilder hex = new StringBuilder();
        // The expected signature is the lower-case hex SHA-256 of the pairs sorted by key with
        // appSecret placed among them: a=1&appSecret=sec&b=2.
        for (byte b : MessageDigest.getInstance("SHA-256").digest("a=1&appSecret=sec&b=2".getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), sent.get("signature"));
        // The secret only feeds the hash; the body holds a, b and signature.
        assertFalse(sent.containsKey("appSecret"));
        assertEquals(3, sent.size());
        // Non-ASCII characters in the user agent are sent as "?".
        assertEquals(UserAgentProvider.getUserAgent(context).replaceAll("[^\\x00-\\x7F]", "?"),
                request.headers.getFirst("User-Agent"));
        // the post runs on the executor scheduler's pool, not on the computation pool that signs
        String pool = Single.fromCallable(() -> Thread.currentThread().getName())
                .subscribeOn(ExecutorScheduler.getScheduler()).blockingGet();
        // Thread names are compared without their trailing number, so any thread of the same pool
        // matches.
        assertEquals(pool.replaceAll("\\d+$", ""), signedOn.get(0).replaceAll("\\d+$", ""));
    }

    @Test
    public void failuresMapToCodes() throws Exception {
        server.responder = request -> new TestServer.Response(404, "missing".getBytes());
        RequestExecutor.postBody(server.url("/404"), "{}", data, callback);
        TestServer.awaitMain(() -> results.size() == 1);
        server.responder = request -> new TestServer.Response(503, "busy".getBytes());
        RequestExecutor.postForm(server.url("/503"), new HashMap<>(), data, callback);
        TestServer.awaitMain(() -> results.size() == 2);
        RequestExecutor.postBody("http://127.0.0.1:1/", "{}", data, callback);
        TestServer.awaitMain(() -> results.size() == 3);
        // A 404 maps to -1005 and a 503 to -1002, each with an empty message; a refused connection
        // gives -1001 with a non-empty message.
        assertEquals("-1005|", results.get(0));
        assertEquals("-1002|", results.get(1));
        assertTrue(results.get(2), results.get(2).startsWith("-1001|") && results.get(2).length() > 6);

        ResponseCallbackHandler<String> handler = new ResponseCallbackHandler<>(data, callback);
        // The code comes from "code"; the empty user_msg is passed over, and "message" is taken
        // ahead of "msg".
        handler.dispatchResponse("{\"code\":7,\"user_msg\":\"\",\"message\":\"first\",\"msg\":\"second\"}");
        // A "ret" code whose msg is not text gives a null message; "error" is not used.
        handler.dispatchResponse("{\"ret\":3,\"msg\":{\"not\":\"text\"},\"error\":\"late\"}");
        // A body with no code maps to -1000 with a null message, and text that is not JSON also
        // maps to -1000.
        handler.dispatchResponse("{\"data\":\"no code\"}");
        handler.dispatchResponse("<html>");
        server.responder = request -> {
            Thread.sleep(500);
            return new TestServer.Response(200, "{}".getBytes());
        };
        try {
            // A 100 ms timeout against a response held for 500 ms makes executeBody throw, and
            // dispatchError maps this to -1003.
            new HttpClient.RequestBuilder(server.url("/held")).setTimeout(100).build().executeBody();
        } catch (java.io.IOException e) {
            handler.dispatchError(null, e);
        }
        assertEquals("7|first", results.get(3));
        assertEquals("3|null", results.get(4));
        assertEquals("-1000|null", results.get(5));
        assertTrue(results.get(6).startsWith("-1000|"));
        assertEquals("-1003|", results.get(7));
    }

    @Test
    public void cancelledRequestGetsNoCallback() throws Exception {
        server.responder = request -> {
            Thread.sleep(300);
            return new TestServer.Response(200, "{\"code\":0,\"data\":\"late\"}".getBytes());
        };
        // The request is cancelled at once, before the 300 ms response; the 800 ms wait leaves
        // room for any late callback.
        RequestExecutor.postBody(server.url("/slow"), "{}", data, callback).cancel();
        long end = System.currentTimeMillis() + 800;
        TestServer.awaitMain(() -> System.currentTimeMillis() > end);
        assertTrue(results.isEmpty());
    }
}
