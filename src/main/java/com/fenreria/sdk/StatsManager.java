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
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * Static facade over a single instance created by init. Events are either stored (disk first,
 * memory if that fails) and later sent as log files, or uploaded directly; a failed direct upload
 * puts its batch back into a store.
 */
public class StatsManager {

    /**
     * Contract UploadFileTask relies on: markUploading before reading, getUploadingLog gives
     * newline-separated JSON events or null, removeUploading after a 200, resumeFileName otherwise
     * so the file can be sent again.
     */
    interface LogStore {
        boolean resumeFileName(String str);

        boolean markUploading(String str);

        String getUploadingLog(String str);

        boolean removeUploading(String str);
    }

    public interface StatsConfig {
        String getProcessName();

        String getRequestUrl(String str);

        boolean isEventEnabled(StatsEvent statsEvent);

        Map<String, String> getRequestHeaders(String str);

        Map<String, Object> getCommonParams();
    }

    /**
     * Sends one batch directly. On a non-200 response or any exception, the whole batch goes to
     * saveEvents so it is kept for a later file upload.
     */
    private static class UploadEventsTask implements Runnable {
        private final StatsConfig config;
        private final StatsEvent[] events;

        public UploadEventsTask(StatsConfig statsConfig, StatsEvent[] statsEventArr) {
            this.config = statsConfig;
            this.events = statsEventArr;
        }

        @Override
        public void run() {
            try {
                StringBuilder sb4 = new StringBuilder();
                sb4.append("UploadStats, startUpload: ");
                sb4.append(this.events.length);
                // uploadEvents can pass an empty array when every event is filtered out; no
                // request is made then.
                if (this.events.length == 0) {
                    return;
                }
                String payload = StatsManager.buildEventsPayload(this.config, this.events);
                byte[] bytes = payload.getBytes();
                // A null result means compression failed; the raw bytes are then sent without
                // Content-Encoding.
                byte[] gzipBytes = StatsManager.gzipBytes(bytes);
                StringBuilder sb3 = new StringBuilder();
                sb3.append("UploadStats, bytes: ");
                sb3.append(bytes.length);
                sb3.append(", zipBytes: ");
                sb3.append(gzipBytes != null ? gzipBytes.length : 0);
                sb3.toString();
                // URL and headers are asked for with the final payload, so both are computed after
                // the body is built.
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
                StringBuilder sb5 = new StringBuilder();
                sb5.append("UploadStats: ");
                sb5.append(url);
                String str2 = "\n";
                sb5.append(str2);
                sb5.append(headers);
                sb5.append(str2);
                sb5.append(payload);
                sb5.toString();
                HttpClient.HttpResponse response = requestBuilder.build().executeBody();
                // Only 200 counts as success; any other code, including other 2xx, stores the
                // batch again.
                if (response.code != 200) {
                    StatsManager.saveEvents(this.events);
                    StringBuilder sb = new StringBuilder();
                    sb.append("UploadStats, upload failed: ");
                    sb.append(response.code);
                    sb.append(", saveEvents2Store.");
                    Log.e("Stats", sb.toString());
                }
            } catch (Exception e2) {
                StatsManager.saveEvents(this.events);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("UploadStats, upload failed: ");
                sb2.append(e2.getMessage());
                sb2.append(", saveEvents2Store.");
                Log.e("Stats", sb2.toString());
            }
        }
    }

    /**
     * Uploads one stored log file. After a 200 the file is removed; after any other code or an
     * exception its name is resumed so it is retried.
     */
    private static class UploadFileTask implements Runnable {
        private final StatsConfig config;
        private final String fileName;
        private final LogStore store;

        public UploadFileTask(StatsConfig statsConfig, LogStore logStore, String str) {
            this.config = statsConfig;
            this.store = logStore;
            this.fileName = str;
        }

        @Override
        public void run() {
            // Marked before reading. The null-log return below calls neither removeUploading nor
            // resumeFileName.
            this.store.markUploading(this.fileName);
            try {
                StringBuilder sb3 = new StringBuilder();
                sb3.append(this.fileName);
                sb3.append(", upload file: ");
                sb3.append(this.fileName);
                sb3.toString();
                String log = this.store.getUploadingLog(this.fileName);
                if (log == null) {
                    StringBuilder sb4 = new StringBuilder();
                    sb4.append(this.fileName);
                    sb4.append(", getUploadingLog null");
                    sb4.toString();
                    return;
                }
                // One event per line, matching saveEvent, which stores each event's compact JSON
                // string.
                String[] split = log.split("\n");
                String payload = StatsManager.buildStoredPayload(this.config, split);
                byte[] bytes = payload.getBytes();
                byte[] gzipBytes = StatsManager.gzipBytes(bytes);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("UploadStats, bytes: ");
                sb2.append(bytes.length);
                sb2.append(", zipBytes: ");
                sb2.append(gzipBytes != null ? gzipBytes.length : 0);
                sb2.toString();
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
                StringBuilder sb5 = new StringBuilder();
                sb5.append("UploadStats: ");
                sb5.append(url);
                String str2 = "\n";
                sb5.append(str2);
                sb5.append(headers);
                sb5.append(str2);
                sb5.append(payload);
                sb5.toString();
                HttpClient.HttpResponse response = requestBuilder.build().executeBody();
                if (response.code == 200) {
                    boolean removed = this.store.removeUploading(this.fileName);
                    StringBuilder sb6 = new StringBuilder();
                    sb6.append(this.fileName);
                    sb6.append(", upload success, remove uploading: ");
                    sb6.append(removed);
                    sb6.toString();
                    return;
                }
                boolean resumed = this.store.resumeFileName(this.fileName);
                StringBuilder sb8 = new StringBuilder();
                sb8.append(this.fileName);
                sb8.append(", upload failed: ");
                sb8.append(response.code);
                sb8.append((String) response.message);
                sb8.append(", resume file name: ");
                sb8.append(resumed);
                Log.e("Stats", sb8.toString());
            } catch (Exception e) {
                boolean resumed = this.store.resumeFileName(this.fileName);
                StringBuilder sb = new StringBuilder();
                sb.append(this.fileName);
                sb.append(", upload failed: ");
                sb.append(e.getMessage());
                sb.append(", resume file name: ");
                sb.append(resumed);
                String sb7 = sb.toString();
                Log.e("Stats", sb7);
            }
        }
    }

    private static StatsManager instance;
    private final StatsConfig config;
    private final DiskLogStore diskCache;
    private final MemoryLogCache memoryCache;
    private final ExecutorService serialExecutor;
    private final ExecutorService uploadExecutor;

    private StatsManager(Context context, StatsConfig statsConfig) {
        this.config = statsConfig;
        String statsDir = getStatsDir(context);
        this.memoryCache = new MemoryLogCache();
        String appId = statsConfig.getProcessName();
        if (appId == null) {
            appId = readProcessName();
        }
        // The flag is true only when the process name equals the package name; a null name gives
        // false.
        this.diskCache = new DiskLogStore(TextUtils.equals(appId, context.getPackageName()), appId, statsDir);
        // The single thread orders store writes, recovery and disk file listing; the cached pool
        // lets uploads run in parallel.
        this.serialExecutor = Executors.newSingleThreadExecutor();
        this.uploadExecutor = Executors.newCachedThreadPool();
    }

    /**
     * Events whose toJson throws are dropped without notice.
     */
    private static String buildEventsPayload(StatsConfig statsConfig, StatsEvent[] statsEventArr) {
        List linkedList = new LinkedList();
        for (StatsEvent event : statsEventArr) {
            try {
                linkedList.add(event.toJson());
            } catch (Exception e) {
            }
        }
        return buildPayload(statsConfig, (JsonElement[]) linkedList.toArray(new JsonElement[0]));
    }

    /**
     * Common params become top-level properties; only String, Boolean, Number and Character values
     * are copied, so nulls and other types are skipped. Events without a "module" or that are not
     * objects are dropped. Example: events a1, a2 with module "a" and b1 with module "b" give
     * {...common, "productItemsMap":{"a":[a1,a2],"b":[b1]}}.
     */
    private static String buildPayload(StatsConfig statsConfig, JsonElement[] jsonElementArr) {
        JsonObject jsonObject = new JsonObject();
        for (Map.Entry<String, Object> entry : statsConfig.getCommonParams().entrySet()) {
            String str = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                jsonObject.addProperty(str, (String) value);
            } else if (value instanceof Boolean) {
                jsonObject.addProperty(str, (Boolean) value);
            } else if (value instanceof Number) {
                jsonObject.addProperty(str, (Number) value);
            } else if (value instanceof Character) {
                jsonObject.addProperty(str, (Character) value);
            }
        }
        // events are grouped by their "module" field
        Map hashMap = new HashMap();
        for (JsonElement jsonElement : jsonElementArr) {
            try {
                if (jsonElement.isJsonObject()) {
                    JsonObject asJsonObject = jsonElement.getAsJsonObject();
                    // A missing "module" throws here and is caught below, dropping only that
                    // event.
                    String asString = asJsonObject.get("module").getAsString();
                    // Removal changes the passed JsonObject in place.
                    asJsonObject.remove("module");
                    JsonArray jsonArray = (JsonArray) hashMap.get(asString);
                    if (jsonArray == null) {
                        jsonArray = new JsonArray();
                        hashMap.put(asString, jsonArray);
                    }
                    jsonArray.add((JsonElement) asJsonObject);
                }
            } catch (Exception e) {
            }
        }
        JsonObject jsonObject2 = new JsonObject();
        // HashMap order, so module order in the output is unspecified.
        for (Map.Entry entry2 : (Set<Map.Entry>) hashMap.entrySet()) {
            jsonObject2.add((String) entry2.getKey(), (JsonElement) entry2.getValue());
        }
        jsonObject.add("productItemsMap", jsonObject2);
        return jsonObject.toString();
    }

    /**
     * Lines that fail to parse are dropped; parsed values that are not objects are skipped in
     * buildPayload.
     */
    private static String buildStoredPayload(StatsConfig statsConfig, String[] strArr) {
        List linkedList = new LinkedList();
        for (String jsonElement : strArr) {
            try {
                linkedList.add(new JsonParser().parse(jsonElement));
            } catch (Exception e) {
            }
        }
        return buildPayload(statsConfig, (JsonElement[]) linkedList.toArray(new JsonElement[0]));
    }

    /**
     * Returns the gzip bytes, or null if compression fails.
     */
    private static byte[] gzipBytes(byte[] bArr) {
        GZIPOutputStream gZIPOutputStream = null;
        try {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                gZIPOutputStream.write(bArr);
                gZIPOutputStream.flush();
                // close must come before toByteArray, because the gzip trailer is written when the
                // stream finishes.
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

    private static String getStatsDir(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getFilesDir());
        sb.append(File.separator);
        sb.append("Stats");
        File file = new File(sb.toString());
        if (!file.exists() || !file.isDirectory()) {
            if (!file.mkdirs()) {
                return null;
            }
            file.setReadable(true, false);
            file.setExecutable(true, false);
        }
        if (!file.exists()) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(context.getExternalCacheDir());
            sb2.append(File.separator);
            sb2.append("Stats");
            File file2 = new File(sb2.toString());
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
     * Only the first call creates the instance; configs passed later are ignored.
     */
    public static void init(Context context, StatsConfig statsConfig) {
        if (instance == null) {
            instance = new StatsManager(context, statsConfig);
        }
    }

    /**
     * Requires an instance; callers check isInitialized first.
     */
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
     * Queued on the serial executor, so it runs after saves queued earlier.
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

    /**
     * Returns the first line of /proc/<pid>/cmdline, or null on any error. trim also strips the
     * trailing NUL bytes, since they are below the space character.
     */
    private static String readProcessName() {
        String str = "/cmdline";
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("/proc/");
            sb.append(android.os.Process.myPid());
            sb.append(str);
            File file = new File(sb.toString());
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            String trim = bufferedReader.readLine().trim();
            bufferedReader.close();
            return trim;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs on the serial executor via saveEvents. Disk insert first, memory only if that fails.
     * Events the config rejects are logged and dropped.
     */
    private static void saveEvent(StatsEvent statsEvent) {
        if (isInitialized()) {
            StringBuilder sb;
            String str = "event not insert: ";
            String str2 = "Stats";
            if (isEventAllowed(statsEvent)) {
                String jsonElement = statsEvent.toJson().toString();
                if (!instance.diskCache.insert(0, jsonElement)) {
                    Log.e(str2, "disk log cache insert error");
                    instance.memoryCache.insert(0, jsonElement);
                }
                return;
            }
            sb = new StringBuilder();
            sb.append(str);
            sb.append(statsEvent.getName());
            Log.w(str2, sb.toString());
        }
    }

    /**
     * Returns at once; the events are stored later on the serial executor and are checked against
     * isEventEnabled again.
     */
    public static void saveEvents(final StatsEvent[] statsEventArr) {
        if (isInitialized()) {
            instance.serialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (StatsEvent saveEvent : statsEventArr) {
                        StatsManager.saveEvent(saveEvent);
                    }
                }
            });
        }
    }

    /**
     * Needs a non-empty getRequestUrl(null). Memory files are queued from the caller's thread.
     * Disk files are listed on the serial executor, so the listing sees writes queued before it.
     */
    public static void startUpload() {
        if (isInitialized()) {
            StatsConfig statsConfig = instance.config;
            if (statsConfig == null || TextUtils.isEmpty(statsConfig.getRequestUrl(null))) {
                Log.e("Stats", "startUpload, request url is empty.");
                return;
            }
            for (String uploadFileTask : instance.memoryCache.getLogFiles()) {
                StatsManager statsManager = instance;
                statsManager.uploadExecutor.execute(new UploadFileTask(statsManager.config, statsManager.memoryCache, uploadFileTask));
            }
            instance.serialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (String uploadFileTask : instance.diskCache.getLogFiles()) {
                        StatsManager statsManager = instance;
                        statsManager.uploadExecutor.execute(new UploadFileTask(statsManager.config, statsManager.diskCache, uploadFileTask));
                    }
                }
            });
        }
    }

    /**
     * Filtering runs on the caller's thread; the task is queued even when nothing passes.
     */
    public static void uploadEvents(StatsEvent[] statsEventArr) {
        if (isInitialized()) {
            List arrayList = new ArrayList();
            for (StatsEvent statsEvent : statsEventArr) {
                if (isEventAllowed(statsEvent)) {
                    arrayList.add(statsEvent);
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("event not insert: ");
                    sb.append(statsEvent.getName());
                    Log.w("Stats", sb.toString());
                }
            }
            instance.uploadExecutor.execute(new UploadEventsTask(instance.config, (StatsEvent[]) arrayList.toArray(new StatsEvent[0])));
        }
    }
}
