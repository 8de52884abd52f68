package com.fenreria.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps an ad's style id to the class its native part is parsed into.
 */
class NativeStyleRegistry {
    private static final Map<String, Class<? extends AdNative>> styles = new HashMap<>();

    static {
        styles.put(ImageTextNative.STYLE_ID, ImageTextNative.class);
    }

    /**
     * The native class for the style id, null for an unknown one.
     */
    static Class<? extends AdNative> getNativeClass(String styleId) {
        return styles.get(styleId);
    }
}
