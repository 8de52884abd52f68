/*
 * Holds the two assets of the image_text ad style. Each asset field carries the asset id it is
 * matched by, and the class offers getters only.
 */
package com.fenreria.sdk;

import com.fenreria.sdk.core.annotation.AdAssetId;

/**
 * The "image_text" style: a title (asset 1) and an image (asset 2).
 */
public class ImageTextNative extends AdNative {
    /**
     * The key under which NativeStyleRegistry maps this style to this class.
     */
    static final String STYLE_ID = "image_text";

    /**
     * Asset id 1 is the title text and id 2 the image.
     */
    @AdAssetId(id = 1)
    private Text title;
    @AdAssetId(id = 2)
    private Image image;

    public Text getTitle() {
        return title;
    }

    public Image getImage() {
        return image;
    }

    public static class Text {
        private String text;

        public String getText() {
            return text;
        }
    }

    public static class Image {
        private String url;
        private int width;
        private int height;

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
