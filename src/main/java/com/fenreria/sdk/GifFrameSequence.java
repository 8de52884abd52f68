package com.fenreria.sdk;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.IOException;

/**
 * The frames of one GIF, decoded one at a time with Glide's gifdecoder. Frames are rendered in
 * play order, each into a new bitmap, so a frame being drawn is never overwritten.
 */
final class GifFrameSequence {

    private final StandardGifDecoder decoder = new StandardGifDecoder(new SimpleBitmapProvider());

    /**
     * The last rendered frame, null before the first.
     */
    volatile Bitmap frame;

    GifFrameSequence(byte[] data) throws IOException {
        decoder.read(data);
        if (decoder.getFrameCount() <= 0) {
            throw new IOException("Not a GIF, status " + decoder.getStatus());
        }
    }

    int getWidth() {
        return decoder.getWidth();
    }

    int getHeight() {
        return decoder.getHeight();
    }

    int getFrameCount() {
        return decoder.getFrameCount();
    }

    /**
     * Renders frame index % frame count into {@link #frame}; index counts frames played, so
     * index / frame count is the loop. Returns the frame's delay in ms, or -1 without rendering
     * once the GIF's own loop count (Glide's total iteration count, the NETSCAPE repeat count
     * plus one; 0 is forever) is played.
     */
    synchronized long renderFrame(int index) {
        int count = decoder.getFrameCount();
        int loops = decoder.getTotalIterationCount();
        if (loops != GifDecoder.TOTAL_ITERATION_COUNT_FOREVER && index / count >= loops) {
            return -1;
        }
        int target = index % count;
        // The decoder builds each frame on the one before, so it walks to the target in order.
        while (decoder.getCurrentFrameIndex() != target) {
            decoder.advance();
        }
        Bitmap bitmap = decoder.getNextFrame();
        if (bitmap != null) {
            frame = bitmap;
        }
        return decoder.getDelay(target);
    }

    /**
     * New bitmaps and arrays on each request; released ones are left to the garbage collector.
     */
    private static final class SimpleBitmapProvider implements GifDecoder.BitmapProvider {
        @NonNull
        @Override
        public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(@NonNull Bitmap bitmap) {
        }

        @NonNull
        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(@NonNull byte[] bytes) {
        }

        @NonNull
        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(@NonNull int[] array) {
        }
    }
}
