/*
 * Static entry point that returns a fresh ImageBuilder per call.
 */
package com.fenreria.sdk;

import android.content.Context;

/**
 * ImageLoaderFactory 是Image 构造的入口
 */
public class ImageLoaderFactory {


    public static ImageBuilder with(Context context) {
        return new ImageBuilder(context);
    }
}
