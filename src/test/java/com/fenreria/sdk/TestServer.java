package com.fenreria.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A web server on 127.0.0.1 for the tests: it records each request and answers through a
 * {@link Responder} that a test sets.
 */
class TestServer {

    static class Request {
        String method;
        String path;
        Headers headers;
        byte[] body;
    }

    static class Response {
        int code;
        byte[] body;
        Headers headers = new Headers();

        Response(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        Response header(String key, String value) {
            headers.add(key, value);
            return this;
        }
    }

    interface Responder {
        Response respond(Request request) throws Exception;
    }

    /**
     * Server threads add requests while the test thread reads them, so the copy-on-write list lets
     * tests iterate without locking.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that a responder set by the test thread is seen by the server threads handling
     * later requests.
     */
    volatile Responder responder = request -> new Response(404, new byte[0]);
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port, and url() reads the chosen port back from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().toString();
            request.headers = exchange.getRequestHeaders();
            request.body = readAll(exchange.getRequestBody());
            requests.add(request);
            Response response;
            try {
                response = responder.respond(request);
            } catch (Exception e) {
                // A responder that throws becomes a 500 whose body is the exception's text, so the
                // client under test still gets an answer it can check.
                response = new Response(500, String.valueOf(e).getBytes());
            }
            exchange.getResponseHeaders().putAll(response.headers);
            // A length of -1 tells HttpServer that no body follows, whereas 0 would mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(response.code, response.body.length == 0 ? -1 : response.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    static void awaitMain(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs the tasks queued on the main looper, so callbacks posted there can make
            // the condition true; the 10 ms sleep gives the server threads time to work between
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
