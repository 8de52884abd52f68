// A STAND-IN for the real ad service (api.adsdk.example) and for an app's stats server, not the
// real thing; for the tests and the example. Run from the project folder:
//   java stubs/StubServer.java [httpPort]
// HTTPS on 127.0.0.1:443 (stubs/adsdk.p12): POST /api/ig/sdk/{lp/query, popupbanner/query, query,
// query/v2} checks appKey and signature and answers the widget's ads from stubs/ads.json.
// HTTP on 127.0.0.1:httpPort (8765): GET serves stubs/www/, POST /stats prints the events.
import com.sun.net.httpserver.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.math.BigDecimal;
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
            "js", "application/javascript", "png", "image/png", "gif", "image/gif", "jpg", "image/jpeg");

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        char[] password = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(DIR.resolve("adsdk.p12").toFile(), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/api/ig/sdk/", wrap(StubServer::ads));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", wrap(StubServer::file));
        http.createContext("/stats", wrap(StubServer::stats));
        for (HttpServer server : List.of(https, http)) server.start();
        System.out.println("stub ready: https://api.adsdk.example (127.0.0.1:443), http://127.0.0.1:" + httpPort);
    }

    /** The ad service: checks appKey and signature, then answers the widget's ads. */
    @SuppressWarnings("unchecked")
    static void ads(HttpExchange ex) throws Exception {
        String api = ex.getRequestURI().getPath().substring("/api/ig/sdk/".length());
        boolean random = api.equals("query/v2");
        if (!random && !List.of("lp/query", "popupbanner/query", "query").contains(api)) throw new FileNotFoundException(api);
        Map<String, String> form = new TreeMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        Map<String, Object> data = (Map<String, Object>) new Json(Files.readString(DIR.resolve("ads.json"))).value();
        String secret = (String) ((Map<String, Object>) data.get("apps")).get(form.get("appKey"));
        String signature = form.remove("signature");
        form.put("appSecret", secret);
        List<Object> ads = (List<Object>) ((Map<String, Object>) data.get("widgets")).get(form.get("widgetId"));
        String answer = secret == null ? "{\"code\":1001,\"msg\":\"unknown appKey\"}"
                : !sign(form).equals(signature) ? "{\"code\":1002,\"msg\":\"invalid signature\"}"
                : ads == null || ads.isEmpty() ? "{\"code\":1003,\"msg\":\"no ads for this widgetId\"}"
                : "{\"code\":0,\"data\":" + json(random ? ads.get(ThreadLocalRandom.current().nextInt(ads.size())) : ads) + "}";
        send(ex, 200, "application/json; charset=utf-8", answer);
    }

    /** The SDK's signature: lower-case hex SHA-256 of "k=v" joined by '&' in key order. */
    static String sign(Map<String, String> sorted) throws Exception {
        StringJoiner text = new StringJoiner("&");
        sorted.forEach((k, v) -> text.add(k + "=" + v));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The stats collector: prints each module's events. */
    @SuppressWarnings("unchecked")
    static void stats(HttpExchange ex) throws Exception {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        Map<String, Object> payload = (Map<String, Object>) new Json(new String(in.readAllBytes(), UTF_8)).value();
        ((Map<String, Object>) payload.getOrDefault("productItemsMap", Map.of())).forEach((module, events) -> System.out.println(
                "stats: module=" + module + " events=" + ((List<?>) events).size() + " " + json(events)));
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

    /** Writes maps, lists, strings, numbers, booleans and null as JSON. */
    static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringJoiner out = new StringJoiner(",", "{", "}");
            map.forEach((k, v) -> out.add(json(k) + ":" + json(v)));
            return out.toString();
        }
        if (value instanceof List<?> list) {
            StringJoiner out = new StringJoiner(",", "[", "]");
            list.forEach(v -> out.add(json(v)));
            return out.toString();
        }
        if (!(value instanceof String text)) return String.valueOf(value);
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
        return out.append('"').toString();
    }

    /** A small JSON reader: objects become LinkedHashMaps, arrays ArrayLists, numbers BigDecimals. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                i++; space();
                if (s.charAt(i) == (object ? '}' : ']')) i++;
                else do {
                    if (object) {
                        String key = (String) value();
                        space(); i++; // ':'
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                    space();
                } while (s.charAt(i++) == ',');
                return object ? map : list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; out.append(c)) {
                    if (c != '\\') continue;
                    c = s.charAt(i++);
                    int k = "bfnrt".indexOf(c);
                    c = c == 'u' ? (char) Integer.parseInt(s.substring(i, i += 4), 16) : k >= 0 ? "\b\f\n\r\t".charAt(k) : c;
                }
                return out.toString();
            }
            int start = i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : new BigDecimal(word);
        }

        void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}
