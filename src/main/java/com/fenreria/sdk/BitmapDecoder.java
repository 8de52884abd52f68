package com.fenreria.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image sampled down to about a requested size, so large images do not fill memory.
 */
final class BitmapDecoder {

    /**
     * The image at uri with a power-of-two inSampleSize, the largest that keeps it at least
     * width x height; a zero width or height does not limit that side, and both zero is full size.
     * Null when it cannot be read or decoded.
     */
    static Bitmap decode(Context context, Uri uri, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }

            int sampleSize = 1;
            if (width > 0 || height > 0) {
                while ((width <= 0 || options.outWidth / (sampleSize * 2) >= width)
                        && (height <= 0 || options.outHeight / (sampleSize * 2) >= height)) {
                    sampleSize *= 2;
                }
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
