package com.fenreria.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store used when the disk can't be written: "files" of JSON event lines kept in memory and
 * lost with the process. Synchronized, since files are listed on startUpload's caller thread,
 * written on the serial executor and uploaded on the upload pool.
 */
class MemoryLogCache implements StatsManager.LogStore {
    /** Files waiting for upload, the current one among them. */
    private final Map<String, StringBuilder> files = new LinkedHashMap<>();
    /** Files being uploaded, by name. */
    private final Map<String, String> uploading = new HashMap<>();
    private String current;
    private int count;

    /**
     * Appends the event to the current file, starting one when none is open. The type is not
     * used (StatsManager passes 0).
     */
    synchronized boolean insert(int type, String json) {
        if (current == null) {
            current = "memory-" + (count++);
            files.put(current, new StringBuilder());
        }
        files.get(current).append(json).append('\n');
        return true;
    }

    /**
     * Closes the current file, so later events go to a new one, and lists the files waiting for
     * upload.
     */
    synchronized List<String> getLogFiles() {
        current = null;
        return new ArrayList<>(files.keySet());
    }

    /**
     * Gives back the files left marked as uploading.
     */
    synchronized void resumeUploadingLogs() {
        for (String name : new ArrayList<>(uploading.keySet())) {
            resumeFileName(name);
        }
    }

    @Override
    public synchronized boolean resumeFileName(String fileName) {
        String log = uploading.remove(fileName);
        if (log == null) {
            return false;
        }
        files.put(fileName, new StringBuilder(log));
        return true;
    }

    @Override
    public synchronized boolean markUploading(String fileName) {
        StringBuilder log = files.remove(fileName);
        if (log == null) {
            return false;
        }
        uploading.put(fileName, log.toString());
        return true;
    }

    @Override
    public synchronized String getUploadingLog(String fileName) {
        return uploading.get(fileName);
    }

    @Override
    public synchronized boolean removeUploading(String fileName) {
        return uploading.remove(fileName) != null;
    }
}
