package com.fenreria.sdk;

import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a stream to a file off the caller's thread.
 */
final class StreamToFileSource {

    /**
     * Copies the stream to the file at path, closes both and emits the file; a failed read or
     * write is the Single's error.
     */
    static SingleOnSubscribe<File> fromStream(final InputStream stream, final String path) {
        return emitter -> {
            File file = new File(path);
            try (InputStream in = stream; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            emitter.onSuccess(file);
        };
    }
}
