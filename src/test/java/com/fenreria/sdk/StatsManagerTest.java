/*
 * Tests StatsManager's event pipeline. Saved events become JSON lines in files under files/Stats,
 * with uid, module, OS version and app version added. startUpload sends a file as a gzip body
 * grouped by module under productItemsMap and deletes the file on success. Events from a failed
 * direct upload, from a 5xx answer or from a file left marked as uploading are kept in the store
 * and sent later, and when the Stats dir can't be created the events are kept in memory and still
 * uploaded. Each setUp clears the StatsManager singleton by reflection, so init runs on a new
 * instance.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.PersistCached;
import com.fenreria.sdk.core.SdkConfiguration;
import com.fenreria.sdk.core.UserIdProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class StatsManagerTest {
    /** An app's event: odd values go to module "odd", even ones to "even"; negative ones are disabled. */
    static class Ev extends BaseRequestParams {
        /**
         * Written as "val" in each event line and in the upload.
         */
        @SerializedName("val")
        int value;

        Ev(int value) {
            this.value = value;
        }

        public String getName() {
            return "ev" + value;
        }

        /**
         * The module that groups the event under productItemsMap in the upload.
         */
        public String getModule() {
            return value % 2 == 0 ? "even" : "odd";
        }
    }

    /**
     * An inner class, so it reads the test's app and server fields, which setUp and the tests may
     * replace.
     */
    class Config implements StatsManager.StatsConfig {
        public String getProcessName() {
            return app.getPackageName();
        }

        /**
         * Every payload goes to /stats on the current server.
         */
        public String getRequestUrl(String payload) {
            return server.url("/stats");
        }

        /**
         * Negative values are disabled, so Ev(-1) is never written or sent.
         */
        public boolean isEventEnabled(StatsEvent event) {
            return ((Ev) event).value >= 0;
        }

        /**
         * A header computed from the exact payload, so the test can check that it matches the
         * uncompressed body.
         */
        public Map<String, String> getRequestHeaders(String payload) {
            return Collections.singletonMap("X-Sign", String.valueOf(payload.hashCode()));
        }

        public Map<String, Object> getCommonParams() {
            return Collections.singletonMap("app", "demo");
        }
    }

    private static final TestServer.Responder OK = r -> new TestServer.Response(200, new byte[0]);
    private Application app;
    private TestServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Field instance = StatsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Sets the app's versionName, so app_ver can be checked as "1.2".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
        // init fills PersistCached, which the events read for os_ver.
        FenreRiaSdk.getInstance().init(app, new SdkConfiguration("k", "s"));
        server = new TestServer();
        // The store's folder, under the app's files dir.
        dir = new File(app.getFilesDir(), "Stats");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String[] files() {
        String[] names = dir.list();
        // A missing dir counts as empty.
        return names == null ? new String[0] : names;
    }

    private List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (String name : files()) {
            try {
                Collections.addAll(lines, FileUtils.readString(new File(dir, name), "UTF-8").split("\n"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return lines;
    }

    private static String text(TestServer.Request r) throws Exception {
        // Bodies are gzip; this gives back the JSON text.
        return new String(TestServer.readAll(new GZIPInputStream(new ByteArrayInputStream(r.body))), "UTF-8");
    }

    private static JsonArray module(TestServer.Request r, String module) throws Exception {
        return JsonParser.parseString(text(r)).getAsJsonObject().getAsJsonObject("productItemsMap").getAsJsonArray(module);
    }

    @Test
    public void savedEventsAreUploadedAsGzippedFile() throws Exception {
        server.responder = OK;
        StatsManager.init(app, new Config());
        StatsManager.saveEvents(new StatsEvent[]{new Ev(1), new Ev(2), new Ev(-1)});
        // Two of the three events are written, one line each; Ev(-1) is dropped.
        TestServer.awaitMain(() -> lines().size() == 2);
        JsonObject first = JsonParser.parseString(lines().get(0)).getAsJsonObject();
        assertEquals(1, first.get("val").getAsInt());
        assertEquals("odd", first.get("module").getAsString());
        assertEquals(UserIdProvider.getUserId(app), first.get("uid").getAsString());
        assertEquals(PersistCached.osVersion, first.get("os_ver").getAsString());
        assertEquals("1.2", first.get("app_ver").getAsString());

        // The upload deletes the file once the server has answered 200.
        StatsManager.startUpload();
        TestServer.awaitMain(() -> files().length == 0);
        TestServer.Request r = server.requests.get(0);
        assertEquals(1, server.requests.size());
        assertEquals("/stats", r.path);
        assertEquals("gzip", r.headers.getFirst("Content-Encoding"));
        // The signing header was computed on the uncompressed payload.
        assertEquals(String.valueOf(text(r).hashCode()), r.headers.getFirst("X-Sign"));
        JsonObject body = JsonParser.parseString(text(r)).getAsJsonObject();
        assertEquals("demo", body.get("app").getAsString());
        JsonObject odd = module(r, "odd").get(0).getAsJsonObject();
        assertEquals(first.get("uid"), odd.get("uid"));
        // The module is the grouping key, so it is left out of the uploaded event.
        assertFalse(odd.has("module"));
        assertEquals(2, module(r, "even").get(0).getAsJsonObject().get("val").getAsInt());

        // a config with no process name: the store is named after the one read from /proc
        Process cat = new ProcessBuilder("cat").start();
        // A real child process named cat provides a pid; with getProcessName returning null, the
        // store file is named after that process.
        ShadowProcess.setPid((int) cat.pid());
        // Starts again with a new singleton, so the new config takes effect.
        tearDown();
        setUp();
        StatsManager.init(app, new Config() {
            public String getProcessName() {
                return null;
            }
        });
        StatsManager.saveEvents(new StatsEvent[]{new Ev(3)});
        TestServer.awaitMain(() -> files().length == 1);
        cat.destroy();
        assertTrue(files()[0], files()[0].startsWith("cat-"));
    }

    @Test
    public void failedDirectUploadGoesToStore() throws Exception {
        server.responder = r -> new TestServer.Response(500, new byte[0]);
        StatsManager.init(app, new Config());
        // The direct upload gets a 500, so the enabled event is saved as one line; the server
        // received one odd event.
        StatsManager.uploadEvents(new StatsEvent[]{new Ev(1), new Ev(-1)});
        TestServer.awaitMain(() -> lines().size() == 1);
        assertEquals(1, module(server.requests.get(0), "odd").size());
        // With the server stopped the request can't connect, and that event is stored as well.
        server.stop(); // a server that is down
        StatsManager.uploadEvents(new StatsEvent[]{new Ev(3)});
        TestServer.awaitMain(() -> lines().size() == 2);

        server = new TestServer();
        server.responder = OK;
        // Both stored events go out in a single request.
        StatsManager.startUpload();
        TestServer.awaitMain(() -> files().length == 0);
        assertEquals(1, server.requests.size());
        assertEquals(2, module(server.requests.get(0), "odd").size());
    }

    @Test
    public void failedOrInterruptedUploadsAreRetriedAndMemoryStoreTakesOver() throws Exception {
        server.responder = r -> new TestServer.Response(503, new byte[0]);
        StatsManager.init(app, new Config());
        StatsManager.saveEvents(new StatsEvent[]{new Ev(1)});
        StatsManager.startUpload();
        // The 503 leaves the saved file in place as a .log.
        TestServer.awaitMain(() -> server.requests.size() == 1 && files().length == 1 && files()[0].endsWith(".log"));
        // a process that died mid-upload leaves its file marked as uploading
        File left = new File(dir, files()[0]);
        // The marked file is sent once more: two requests in all, the second holding the one odd
        // event.
        left.renameTo(new File(dir, left.getName() + ".uploading"));
        server.responder = OK;
        StatsManager.startUpload();
        StatsManager.recoverUploadingLogs();
        StatsManager.startUpload();
        TestServer.awaitMain(() -> files().length == 0);
        assertEquals(2, server.requests.size());
        assertEquals(1, module(server.requests.get(1), "odd").size());

        // the Stats dir can't be made: events are kept in memory
        tearDown();
        setUp();
        // Replaces the Stats dir with a plain file, so the dir can't be made.
        dir.delete();
        new FileOutputStream(dir).close();
        server.responder = OK;
        StatsManager.init(app, new Config());
        StatsManager.saveEvents(new StatsEvent[]{new Ev(2)});
        // Calls startUpload on every check until a request arrives.
        TestServer.awaitMain(() -> {
            StatsManager.startUpload();
            return !server.requests.isEmpty();
        });
        assertEquals(2, module(server.requests.get(0), "even").get(0).getAsJsonObject().get("val").getAsInt());
    }
}
