/*
 * Byte and string helpers for streams and files; the string reader and writer go through the byte
 * ones.
 */
package com.fenreria.sdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileUtils {

    /**
     * Reads a stream to its end and closes it; a null stream gives an empty array.
     */
    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) return out.toByteArray();
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void writeBytes(File file, byte[] bytes) throws IOException {
        // FileOutputStream without append, so any earlier content of the file is replaced.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    static String readString(File file, String charset) throws IOException {
        // The file stream is closed by readBytes.
        return new String(readBytes(new FileInputStream(file)), charset);
    }

    static void writeString(File file, String content, String charset) throws IOException {
        writeBytes(file, content.getBytes(charset));
    }
}
