/*
 * Collects url, size, output class and listener, then builds a new ImageRequest for each load or
 * into call and starts it, returning its Cancellable2 handle.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.widget.ImageView;

public class ImageRequestBuilder<T> {

    private final Context context;
    private final Class<T> resourceClass;

    private String url;
    private int width;
    private int height;
    private ImageListener<T> listener;


    public ImageRequestBuilder(Context context, Class<T> cls) {
        this.context = context;
        this.resourceClass = cls;
    }

    /**
     * Loads with no target view, so the result reaches only the listener.
     */
    public Cancellable2 load() {
        ImageRequest<T> imageRequest = new ImageRequest<>(context, url, width, height, resourceClass);
        imageRequest.setListener(listener);
        return imageRequest.load();
    }

    /**
     * The view is attached before load so delivery on the main thread can set the image; a fresh
     * request per call lets one builder be reused.
     */
    public Cancellable2 into(ImageView view) {
        ImageRequest<T> imageRequest = new ImageRequest<>(context, url, width, height, resourceClass);
        imageRequest.into(view);
        imageRequest.setListener(listener);
        return imageRequest.load();
    }

    public ImageRequestBuilder<T> setHeight(int height) {
        this.height = height;
        return this;
    }

    public ImageRequestBuilder<T> setListener(ImageListener<T> listener) {
        this.listener = listener;
        return this;
    }

    public ImageRequestBuilder<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    public ImageRequestBuilder<T> setWidth(int width) {
        this.width = width;
        return this;
    }
}
