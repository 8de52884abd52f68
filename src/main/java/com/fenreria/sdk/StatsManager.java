/*
 * Collects analytics events and uploads them as gzipped JSON to a URL that StatsConfig supplies.
 * uploadEvents sends events at once. saveEvents stores them on disk, or in memory when the disk
 * insert fails, and startUpload later sends each stored log file as its own task. Store writes and
 * disk listing run on one serial executor, while uploads use a cached pool. A failed direct upload
 * saves its events, and a failed file upload calls resumeFileName. Until init runs, every other
 * public entry point logs and does nothing.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class StatsManager {

    /**
     * UploadFileTask uses this contract as follows. markUploading runs before getUploadingLog
     * reads the content. removeUploading runs after status 200, and resumeFileName runs after any
     * failure, with its boolean result logged.
     */
    interface LogStore {
        boolean resumeFileName(String str);

        boolean markUploading(String str);

        String getUploadingLog(String str);

        boolean removeUploading(String str);
    }

    /**
     * getRequestUrl and getRequestHeaders receive the exact JSON payload about to be sent.
     * startUpload also calls getRequestUrl with null just to check that a URL is configured.
     */
    public interface StatsConfig {
        String getProcessName();

        String getRequestUrl(String str);

        boolean isEventEnabled(StatsEvent statsEvent);

        Map<String, String> getRequestHeaders(String str);

        Map<String, Object> getCommonParams();
    }

    private static class UploadEventsTask implements Runnable {
        private final StatsConfig config;
        private final StatsEvent[] events;

        public UploadEventsTask(StatsConfig config, StatsEvent[] events) {
            this.config = config;
            this.events = events;
        }

        @Override
        public void run() {
            try {
                // An empty batch sends no request, for example when uploadEvents filtered out
                // every event.
                if (this.events.length == 0) {
                    return;
                }
                String payload = StatsManager.buildEventsPayload(this.config, this.events);
                byte[] bytes = payload.getBytes();
                byte[] gzipBytes = StatsManager.gzipBytes(bytes);
                String url = this.config.getRequestUrl(payload);
                HttpClient.RequestBuilder requestBuilder = new HttpClient.RequestBuilder(url);
                requestBuilder.addHeader("Content-Type", "application/json;charset=UTF-8");
                // If gzipBytes fails it returns null, and the raw bytes go out without a
                // Content-Encoding header.
                if (gzipBytes != null) {
                    requestBuilder.setBody(gzipBytes);
                    requestBuilder.addHeader("Content-Encoding", "gzip");
                } else {
                    requestBuilder.setBody(bytes);
                }
                Map<String, String> headers = this.config.getRequestHeaders(payload);
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        requestBuilder.addHeader(entry.getKey(), entry.getValue());
                    }
                }
                HttpClient.HttpResponse<String> response = requestBuilder.build().executeBody();
                // Only status 200 counts as success. Any other code, or any exception, passes the
                // events to saveEvents so they are stored and sent by a later startUpload.
                if (response.code != 200) {
                    StatsManager.saveEvents(this.events);
                    Log.e("Stats", "UploadStats, upload failed: " + response.code + ", saveEvents2Store.");
                }
            } catch (Exception e) {
                StatsManager.saveEvents(this.events);
                Log.e("Stats", "UploadStats, upload failed: " + e.getMessage() + ", saveEvents2Store.");
            }
        }
    }

    private static class UploadFileTask implements Runnable {
        private final StatsConfig config;
        private final String fileName;
        private final LogStore store;

        public UploadFileTask(StatsConfig config, LogStore store, String fileName) {
            this.config = config;
            this.store = store;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            // The file is marked before it is read, and each failure path below calls
            // resumeFileName. A null log returns without calling either removeUploading or
            // resumeFileName.
            this.store.markUploading(this.fileName);
            try {
                String log = this.store.getUploadingLog(this.fileName);
                if (log == null) {
                    return;
                }
                // Each line is parsed as one JSON event, and buildStoredPayload drops lines that
                // fail to parse.
                String[] split = log.split("\n");
                String payload = StatsManager.buildStoredPayload(this.config, split);
                byte[] bytes = payload.getBytes();
                byte[] gzipBytes = StatsManager.gzipBytes(bytes);
                String url = this.config.getRequestUrl(payload);
                HttpClient.RequestBuilder requestBuilder = new HttpClient.RequestBuilder(url);
                requestBuilder.addHeader("Content-Type", "application/json;charset=UTF-8");
                if (gzipBytes != null) {
                    requestBuilder.setBody(gzipBytes);
                    requestBuilder.addHeader("Content-Encoding", "gzip");
                } else {
                    requestBuilder.setBody(bytes);
                }
                Map<String, String> headers = this.config.getRequestHeaders(payload);
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        requestBuilder.addHeader(entry.getKey(), entry.getValue());
                    }
                }
                HttpClient.HttpResponse<String> response = requestBuilder.build().executeBody();
                if (response.code == 200) {
                    this.store.removeUploading(this.fileName);
                    return;
                }
                boolean resumed = this.store.resumeFileName(this.fileName);
                Log.e("Stats", this.fileName + ", upload failed: " + response.code + response.message
                        + ", resume file name: " + resumed);
            } catch (Exception e) {
                boolean resumed = this.store.resumeFileName(this.fileName);
                Log.e("Stats", this.fileName + ", upload failed: " + e.getMessage() + ", resume file name: " + resumed);
            }
        }
    }

    /**
     * init sets this once, and the static entry points read it after isInitialized.
     */
    private static StatsManager instance;
    private final StatsConfig config;
    private final DiskLogStore diskCache;
    private final MemoryLogCache memoryCache;
    /**
     * This single thread orders store writes, disk file listing and log recovery.
     */
    private final ExecutorService serialExecutor;
    /**
     * This pool is unbounded, so each upload task gets its own thread when none is idle.
     */
    private final ExecutorService uploadExecutor;

    private StatsManager(Context context, StatsConfig statsConfig) {
        this.config = statsConfig;
        String statsDir = getStatsDir(context);
        this.memoryCache = new MemoryLogCache();
        String appId = statsConfig.getProcessName();
        // Without a process name from the config, the name is read from /proc. The disk store is
        // told whether it runs in the main process by comparing that name with the package name.
        if (appId == null) {
            appId = readProcessName();
        }
        this.diskCache = new DiskLogStore(TextUtils.equals(appId, context.getPackageName()), appId, statsDir);
        this.serialExecutor = Executors.newSingleThreadExecutor();
        this.uploadExecutor = Executors.newCachedThreadPool();
    }

    private static String buildEventsPayload(StatsConfig config, StatsEvent[] events) {
        List<JsonElement> elements = new LinkedList<>();
        for (StatsEvent event : events) {
            try {
                elements.add(event.toJson());
            } catch (Exception e) {
            }
        }
        return buildPayload(config, elements.toArray(new JsonElement[0]));
    }

    /**
     * Builds an object holding the common params plus "productItemsMap", which maps each module to
     * its events with the module field removed. Params other than String, Boolean, Number or
     * Character are skipped. For example, {module:"a",x:1} and {module:"a",x:2} become
     * productItemsMap {"a":[{x:1},{x:2}]}.
     */
    private static String buildPayload(StatsConfig config, JsonElement[] elements) {
        JsonObject jsonObject = new JsonObject();
        for (Map.Entry<String, Object> entry : config.getCommonParams().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                jsonObject.addProperty(key, (String) value);
            } else if (value instanceof Boolean) {
                jsonObject.addProperty(key, (Boolean) value);
            } else if (value instanceof Number) {
                jsonObject.addProperty(key, (Number) value);
            } else if (value instanceof Character) {
                jsonObject.addProperty(key, (Character) value);
            }
        }
        // events are grouped by their "module" field
        Map<String, JsonArray> modules = new HashMap<>();
        for (JsonElement element : elements) {
            // Non-object elements are ignored. The catch drops an event whose module field is
            // missing or cannot be read as a string. Removing the field changes the element passed
            // in.
            try {
                if (element.isJsonObject()) {
                    JsonObject event = element.getAsJsonObject();
                    String module = event.get("module").getAsString();
                    event.remove("module");
                    JsonArray jsonArray = modules.get(module);
                    if (jsonArray == null) {
                        jsonArray = new JsonArray();
                        modules.put(module, jsonArray);
                    }
                    jsonArray.add(event);
                }
            } catch (Exception e) {
            }
        }
        JsonObject productItems = new JsonObject();
        for (Map.Entry<String, JsonArray> entry : modules.entrySet()) {
            productItems.add(entry.getKey(), entry.getValue());
        }
        jsonObject.add("productItemsMap", productItems);
        return jsonObject.toString();
    }

    private static String buildStoredPayload(StatsConfig config, String[] lines) {
        List<JsonElement> elements = new LinkedList<>();
        for (String line : lines) {
            try {
                elements.add(new JsonParser().parse(line));
            } catch (Exception e) {
            }
        }
        return buildPayload(config, elements.toArray(new JsonElement[0]));
    }

    /**
     * Returns the gzip of the input, or null on failure so the caller sends uncompressed bytes.
     * close must run before toByteArray because closing writes the gzip trailer.
     */
    private static byte[] gzipBytes(byte[] bArr) {
        GZIPOutputStream gZIPOutputStream = null;
        try {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                gZIPOutputStream.write(bArr);
                gZIPOutputStream.flush();
                gZIPOutputStream.close();
                return byteArrayOutputStream.toByteArray();
            } catch (Exception e) {
                Log.e("Stats", e.getMessage());
                if (gZIPOutputStream != null) {
                    try {
                        gZIPOutputStream.close();
                    } catch (Exception e3) {
                        Log.e("Stats", e3.getMessage());
                    }
                }
                return null;
            }
        } catch (Throwable th) {
            if (gZIPOutputStream != null) {
                try {
                    gZIPOutputStream.close();
                } catch (Exception e32) {
                    Log.e("Stats", e32.getMessage());
                }
            }
            throw th;
        }
    }

    /**
     * Uses a Stats folder under the app's internal files directory and makes it readable and
     * traversable by all when it is created. Returns null if it cannot be created.
     */
    private static String getStatsDir(Context context) {
        File file = new File(context.getFilesDir() + File.separator + "Stats");
        if (!file.exists() || !file.isDirectory()) {
            if (!file.mkdirs()) {
                return null;
            }
            file.setReadable(true, false);
            file.setExecutable(true, false);
        }
        if (!file.exists()) {
            File file2 = new File(context.getExternalCacheDir() + File.separator + "Stats");
            if (!file2.exists() || !file2.isDirectory()) {
                if (!file2.mkdirs()) {
                    return null;
                }
                file2.setReadable(true, false);
                file2.setExecutable(true, false);
            }
            file = file2;
        }
        return file.getAbsolutePath();
    }

    /**
     * Only the first call takes effect, and later configs are ignored.
     */
    public static void init(Context context, StatsConfig statsConfig) {
        if (instance == null) {
            instance = new StatsManager(context, statsConfig);
        }
    }

    private static boolean isEventAllowed(StatsEvent statsEvent) {
        return instance.config.isEventEnabled(statsEvent);
    }

    private static boolean isInitialized() {
        if (instance != null) {
            return true;
        }
        Log.e("FenreRia", "Stats not initialized.");
        return false;
    }

    /**
     * Calls resumeUploadingLogs on memory and then on disk, after any writes already queued.
     */
    public static void recoverUploadingLogs() {
        if (isInitialized()) {
            instance.serialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    instance.memoryCache.resumeUploadingLogs();
                    instance.diskCache.resumeUploadingLogs();
                }
            });
        }
    }

    private static String readProcessName() {
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            // cmdline ends in NUL characters, which trim removes because they are at or below the
            // space character.
            String name = bufferedReader.readLine().trim();
            bufferedReader.close();
            return name;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void saveEvent(StatsEvent statsEvent) {
        if (isInitialized()) {
            if (isEventAllowed(statsEvent)) {
                String json = statsEvent.toJson().toString();
                // Disk is tried first, and the memory cache only receives events the disk store
                // rejected.
                if (!instance.diskCache.insert(0, json)) {
                    Log.e("Stats", "disk log cache insert error");
                    instance.memoryCache.insert(0, json);
                }
                return;
            }
            Log.w("Stats", "event not insert: " + statsEvent.getName());
        }
    }

    /**
     * Returns at once; filtering and writing happen on the serial executor, in array order.
     */
    public static void saveEvents(final StatsEvent[] events) {
        if (isInitialized()) {
            instance.serialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (StatsEvent event : events) {
                        StatsManager.saveEvent(event);
                    }
                }
            });
        }
    }

    public static void startUpload() {
        if (isInitialized()) {
            StatsConfig statsConfig = instance.config;
            // getRequestUrl(null) only checks that a URL is configured, before any work is queued.
            if (statsConfig == null || TextUtils.isEmpty(statsConfig.getRequestUrl(null))) {
                Log.e("Stats", "startUpload, request url is empty.");
                return;
            }
            // Memory log files are listed on the calling thread. Disk files are listed on the
            // serial executor, so the listing comes after queued writes.
            for (String fileName : instance.memoryCache.getLogFiles()) {
                instance.uploadExecutor.execute(new UploadFileTask(instance.config, instance.memoryCache, fileName));
            }
            instance.serialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (String fileName : instance.diskCache.getLogFiles()) {
                        instance.uploadExecutor.execute(new UploadFileTask(instance.config, instance.diskCache, fileName));
                    }
                }
            });
        }
    }

    public static void uploadEvents(StatsEvent[] events) {
        if (isInitialized()) {
            // Filtering runs on the caller's thread, and events the config disables are logged and
            // dropped rather than stored.
            List<StatsEvent> allowed = new ArrayList<>();
            for (StatsEvent statsEvent : events) {
                if (isEventAllowed(statsEvent)) {
                    allowed.add(statsEvent);
                } else {
                    Log.w("Stats", "event not insert: " + statsEvent.getName());
                }
            }
            instance.uploadExecutor.execute(new UploadEventsTask(instance.config, allowed.toArray(new StatsEvent[0])));
        }
    }
}
