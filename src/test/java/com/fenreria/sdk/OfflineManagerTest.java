/*
 * Tests OfflineManager's HTML cache against a TestServer: reads that fetch and store a page, serve
 * it from the cache and revalidate it with ETag and Last-Modified; prefetching of a page with its
 * resources; the fallback to stale content when the server fails; duplicate prefetches; eviction;
 * and free-cache runs. Each test starts from a new singleton by clearing its private static
 * instance, and reaches the private ResourceCache by reflection so it can age entries with
 * updateTimestamp.
 */
package com.fenreria.sdk;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OfflineManagerTest {
    private TestServer server;
    private OfflineManager manager;
    private ResourceCache cache;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        Field instance = OfflineManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = OfflineManager.getInstance(RuntimeEnvironment.getApplication());
        Field field = OfflineManager.class.getDeclaredField("resourceCache");
        field.setAccessible(true);
        cache = (ResourceCache) field.get(manager);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String read(InputStream in) throws Exception {
        // Null stays null, so a cache miss can be checked by value.
        return in == null ? null : new String(TestServer.readAll(in));
    }

    private static TestServer.Response ok(String body) {
        return new TestServer.Response(200, body.getBytes());
    }

    /**
     * Records "ok url" on success and the bare reason on failure, in the order they arrive.
     */
    private static HtmlPrefetcher.PrefetchListener listener(List<String> out) {
        return new HtmlPrefetcher.PrefetchListener() {
            public void onFinished(String url) {
                out.add("ok " + url);
            }

            public void onFailed(String url, String reason) {
                out.add(reason);
            }
        };
    }

    @Test
    public void readsCachesAndRevalidates() throws Exception {
        server.responder = r -> ok("page").header("ETag", "v1").header("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
        String url = server.url("/p.html");
        Map<String, String> headers = new HashMap<>();
        headers.put("X-App", "1");
        headers.put("User-Agent", "app");
        // The first read fetches from the server and passes the custom header on, but the
        // User-Agent given by the caller is not the one that arrives.
        assertEquals("page", read(manager.readHtml(url, headers, false)));
        assertEquals("1", server.requests.get(0).headers.getFirst("X-App"));
        assertNotEquals("app", server.requests.get(0).headers.getFirst("User-Agent"));
        // The stored headers are looked up under "Etag", not under the name the server sent.
        assertEquals("v1", manager.getResponseHeaders(url).get("Etag").get(0));
        assertTrue(manager.hasResource(url));

        // A fragment doesn't change the cache key, so this read is served with no new request.
        assertEquals("page", read(manager.readHtml(url + "#top", headers, false)));
        assertEquals(1, server.requests.size());

        // A timestamp of 0 makes the entry stale, so the next read revalidates.
        cache.updateTimestamp(url, 0);
        server.responder = r -> new TestServer.Response(304, new byte[0]);
        // The 304 keeps the cached body and makes the entry fresh again; the conditional request
        // carries the stored ETag and Last-Modified.
        assertEquals("page", read(manager.readHtml(url, null, false)));
        assertEquals("v1", server.requests.get(1).headers.getFirst("If-None-Match"));
        assertEquals("Mon, 01 Jan 2024 00:00:00 GMT", server.requests.get(1).headers.getFirst("If-Modified-Since"));
        assertTrue(OfflineManager.isFresh(cache.getResource(url)));

        server.responder = r -> ok("css");
        // A resource opened for the page is fetched once and then read from the cache, as the
        // total of 3 requests shows.
        assertEquals("css", read(manager.openStream(url, server.url("/s.css"))));
        assertEquals("css", read(manager.openStream(url, server.url("/s.css"))));
        assertEquals(3, server.requests.size());
    }

    @Test
    public void prefetchStoresPageAndResources() throws Exception {
        // Answers with the request path as the body, except for /gone, which gets a 404.
        server.responder = r -> r.path.equals("/gone") ? new TestServer.Response(404, new byte[0]) : ok(r.path);
        String page = server.url("/p.html");
        String css = server.url("/s.css");
        List<String> done = new ArrayList<>();
        manager.prefetchHtmlWithResources(page, new String[]{css}, listener(done));
        manager.prefetchHtml(server.url("/gone"), listener(done));
        // Prefetching is asynchronous, so nothing has been recorded when the calls return.
        assertTrue(done.isEmpty());
        TestServer.awaitMain(() -> done.size() == 2);
        assertTrue(done.contains("ok " + page));
        // The failed prefetch reports a reason that contains the 404 status.
        assertTrue(done.toString(), done.stream().anyMatch(s -> s.contains("404")));
        assertTrue(manager.hasResource(page) && manager.hasResource(css));
        // The stylesheet comes from the cache: its body is its path, and no fourth request is
        // made.
        assertEquals("/s.css", read(manager.openStream(page, css)));
        assertEquals(3, server.requests.size());
    }

    @Test
    public void fallbackDuplicatesEvictionAndFreeCache() throws Exception {
        server.responder = r -> ok("old");
        String url = server.url("/old");
        String other = server.url("/other");
        read(manager.readHtml(url, null, false));
        read(manager.readHtml(other, null, false));
        // The /old entry goes stale, so the next read must ask the server, which now answers 500.
        cache.updateTimestamp(url, 0);
        server.responder = r -> new TestServer.Response(500, new byte[0]);
        // When stale content is not allowed, a failed revalidation gives null; with the flag set,
        // the old body is returned.
        assertNull(manager.readHtml(url, null, false));
        assertEquals("old", read(manager.readHtml(url, null, true)));
        // An unreachable url with no cached copy gives null even when stale content is allowed.
        assertNull(manager.readHtml("http://127.0.0.1:1/never", null, true));

        List<String> done = new ArrayList<>();
        // Two prefetches of the same url leave a single success recorded.
        manager.prefetchHtml(server.url("/slow"), listener(done));
        manager.prefetchHtml(server.url("/slow"), listener(done));
        assertEquals("[ok " + server.url("/slow") + "]", done.toString());

        CacheEntry entry = cache.getResource(other);
        assertTrue(manager.isCacheValid(entry));
        // Once the cached file is deleted the entry is invalid, though its record remains;
        // evictResource then removes the record.
        new File(CacheFileUtils.getCachedFilePath(RuntimeEnvironment.getApplication(), other, true)).delete();
        assertFalse(manager.isCacheValid(entry));
        manager.evictResource(other);
        assertFalse(manager.hasResource(other));

        server.responder = r -> ok("old");
        read(manager.readHtml(other, null, false));
        // a meta cut short reads as none, and free-cache goes past it
        File dir = CacheFileUtils.getCacheDir(RuntimeEnvironment.getApplication());
        // The meta file is named with keyFor("cut"), so the manager finds it when it looks up the
        // url "cut".
        FileUtils.writeString(new File(dir, CacheFileUtils.keyFor("cut") + ".meta"), "{\"timestamp\":1,", "UTF-8");
        assertFalse(manager.hasResource("cut"));
        // Before the configs load (the main looper has not run yet): deferred, then run.
        manager.startFreeCache();
        assertTrue(manager.hasResource(url));
        TestServer.awaitMain(() -> !manager.hasResource(url));
        // Only the stale /old entry is freed; /other, fetched again above, stays.
        assertTrue(manager.hasResource(other));

        read(manager.readHtml(url, null, false));
        cache.updateTimestamp(url, 0);
        // Stopping an activity also starts a free-cache run, which removes the stale entry again.
        Robolectric.buildActivity(Activity.class).setup().stop();
        TestServer.awaitMain(() -> !manager.hasResource(url));
    }
}
