/*
 * Starts an image request by choosing Bitmap or Drawable output and seeding a new
 * ImageRequestBuilder with the context and this builder's width and height.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class ImageBuilder {

    private Context context;
    private int width;
    private int height;

    public ImageBuilder(Context context) {
        this.context = context;
    }

    public ImageRequestBuilder<Bitmap> asBitmap() {
        return new ImageRequestBuilder(context, Bitmap.class)
                .setWidth(width)
                .setHeight(height);
    }

    public ImageRequestBuilder<Drawable> load(String url) {
        // Shorthand for asDrawable followed by setUrl.
        return asDrawable().setUrl(url);
    }

    public ImageRequestBuilder<Drawable> asDrawable() {
        return new ImageRequestBuilder(context, Drawable.class)
                .setWidth(width)
                .setHeight(height);
    }
}
