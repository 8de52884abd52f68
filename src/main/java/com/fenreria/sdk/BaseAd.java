package com.fenreria.sdk;

/**
 * One ad of a response. The JSON "type" picks the subclass (see {@link AdTypeAdapter}); the native
 * part is read from "admnative" by the adapter itself, so it is no Gson field.
 */
public class BaseAd {
    private String type;
    private String styleId;
    private transient AdNative adNative;

    public String getType() {
        return type;
    }

    public String getStyleId() {
        return styleId;
    }

    /**
     * The native part, an instance of the style's class; null when the style is unknown.
     */
    public AdNative getAdNative() {
        return adNative;
    }

    public void setAdNative(AdNative adNative) {
        this.adNative = adNative;
    }
}
