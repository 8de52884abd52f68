package com.fenreria.sdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class FileUtils {

    static String readString(File file, String charset) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    static void writeString(File file, String content, String charset) throws IOException {
        Files.write(file.toPath(), content.getBytes(charset));
    }
}
