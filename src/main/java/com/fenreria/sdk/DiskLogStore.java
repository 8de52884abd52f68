package com.fenreria.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Log files in the stats directory, one JSON event a line. Each process writes its own files,
 * named "<process>-<time>-<n>.log"; a file being uploaded is renamed with ".uploading" added.
 * Used from StatsManager's serial executor, except the upload calls (markUploading to
 * removeUploading or resumeFileName), which only touch files getLogFiles has closed.
 */
class DiskLogStore implements StatsManager.LogStore {
    private static final String LOG = ".log";
    private static final String UPLOADING = ".uploading";

    private final String dir;
    private final String prefix;
    private File current;
    private int count;

    /**
     * dir is null when the stats directory could not be made; every insert then fails.
     */
    DiskLogStore(boolean isMainProcess, String processName, String dir) {
        this.dir = dir;
        // The main process's files are "main-..."; another process's carry its name, made file-safe.
        this.prefix = (isMainProcess ? "main" : String.valueOf(processName).replaceAll("[^A-Za-z0-9.]", "_")) + "-";
    }

    /**
     * Appends the event to the current file, starting one when none is open. The type is not
     * used (StatsManager passes 0). Returns false when the file can't be written.
     */
    boolean insert(int type, String json) {
        if (dir == null) {
            return false;
        }
        if (current == null) {
            current = new File(dir, prefix + System.currentTimeMillis() + "-" + (count++) + LOG);
        }
        try (FileOutputStream out = new FileOutputStream(current, true)) {
            out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            current = null;
            return false;
        }
    }

    /**
     * Closes the current file, so later events go to a new one, and lists this process's files
     * that wait for upload.
     */
    List<String> getLogFiles() {
        current = null;
        List<String> names = new ArrayList<>();
        String[] files = dir == null ? null : new File(dir).list();
        if (files != null) {
            for (String name : files) {
                if (name.startsWith(prefix) && name.endsWith(LOG)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Gives back the files left marked as uploading (e.g. by a process that died mid-upload).
     */
    void resumeUploadingLogs() {
        String[] files = dir == null ? null : new File(dir).list();
        if (files != null) {
            for (String name : files) {
                if (name.startsWith(prefix) && name.endsWith(LOG + UPLOADING)) {
                    resumeFileName(name.substring(0, name.length() - UPLOADING.length()));
                }
            }
        }
    }

    @Override
    public boolean resumeFileName(String fileName) {
        return new File(dir, fileName + UPLOADING).renameTo(new File(dir, fileName));
    }

    @Override
    public boolean markUploading(String fileName) {
        return new File(dir, fileName).renameTo(new File(dir, fileName + UPLOADING));
    }

    @Override
    public String getUploadingLog(String fileName) {
        try {
            return FileUtils.readString(new File(dir, fileName + UPLOADING), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean removeUploading(String fileName) {
        return new File(dir, fileName + UPLOADING).delete();
    }
}
