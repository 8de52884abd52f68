// A STAND-IN for the real ad service (api.adsdk.example, HTTPS on 127.0.0.1:443) and for an app's
// stats server (HTTP on 127.0.0.1:8765, which also serves stubs/www/), not the real thing; for the
// tests and the example. Run from the project folder with Gson on the class path (see README.md).
import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final Path DIR = Path.of("stubs");
    static final Map<String, String> TYPES = Map.of("html", "text/html; charset=utf-8", "css", "text/css",
            "png", "image/png", "gif", "image/gif");

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(DIR.resolve("adsdk.p12").toFile(), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/api/ig/sdk/", wrap(StubServer::ads));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        http.createContext("/", wrap(StubServer::file));
        http.createContext("/stats", wrap(StubServer::stats));
        https.start();
        http.start();
        System.out.println("stub ready: https://api.adsdk.example (127.0.0.1:443), http://127.0.0.1:8765");
    }

    /** The ad service: checks appKey and signature, then answers the widget's ads. */
    static void ads(HttpExchange ex) throws Exception {
        String api = ex.getRequestURI().getPath().substring("/api/ig/sdk/".length());
        boolean random = api.equals("query/v2");
        if (!random && !List.of("lp/query", "popupbanner/query", "query").contains(api)) throw new FileNotFoundException(api);
        Map<String, String> form = new TreeMap<>();
        String[] pairs = new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&");
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        JsonObject data = JsonParser.parseString(Files.readString(DIR.resolve("ads.json"))).getAsJsonObject();
        JsonElement secret = data.getAsJsonObject("apps").get(form.get("appKey"));
        JsonArray ads = data.getAsJsonObject("widgets").getAsJsonArray(form.get("widgetId"));
        String signature = form.remove("signature");
        if (secret != null) form.put("appSecret", secret.getAsString());
        JsonObject answer = new JsonObject();
        if (secret == null) {
            answer.addProperty("code", 1001);
            answer.addProperty("msg", "unknown appKey");
        } else if (!sign(form).equals(signature)) {
            answer.addProperty("code", 1002);
            answer.addProperty("msg", "invalid signature");
        } else if (ads == null || ads.isEmpty()) {
            answer.addProperty("code", 1003);
            answer.addProperty("msg", "no ads for this widgetId");
        } else {
            answer.addProperty("code", 0);
            answer.add("data", random ? ads.get(ThreadLocalRandom.current().nextInt(ads.size())) : ads);
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toString());
    }

    /** The SDK's signature: lower-case hex SHA-256 of "k=v" joined by '&' in key order. */
    static String sign(Map<String, String> sorted) throws Exception {
        StringJoiner text = new StringJoiner("&");
        sorted.forEach((k, v) -> text.add(k + "=" + v));
        StringBuilder hex = new StringBuilder();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(UTF_8));
        for (byte b : digest) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The stats collector: prints each module's events. */
    static void stats(HttpExchange ex) throws Exception {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        String payload = new String(in.readAllBytes(), UTF_8);
        JsonObject modules = JsonParser.parseString(payload).getAsJsonObject().getAsJsonObject("productItemsMap");
        if (modules != null) {
            for (Map.Entry<String, JsonElement> module : modules.entrySet()) {
                JsonArray events = module.getValue().getAsJsonArray();
                System.out.println("stats: module=" + module.getKey() + " events=" + events.size() + " " + events);
            }
        }
        send(ex, 200, "application/json", "{\"code\":0}");
    }

    /** A file of stubs/www/, typed by its extension. */
    static void file(HttpExchange ex) throws Exception {
        Path file = DIR.resolve("www").resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!Files.isRegularFile(file)) throw new FileNotFoundException(ex.getRequestURI().getPath());
        String name = file.getFileName().toString();
        send(ex, 200, TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"), Files.readAllBytes(file));
    }

    interface Handler { void handle(HttpExchange ex) throws Exception; }

    static HttpHandler wrap(Handler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (FileNotFoundException e) {
                send(ex, 404, "text/plain", "not found: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e));
            }
        };
    }

    static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
