/*
 * Checks how AdTypeAdapter, registered in Gson for BaseAd, turns JSON into ads: the "type" field
 * picks the ad class, and the style picks the class of the native part, which is filled from the
 * "admnative" asset list.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTypeAdapterTest {
    private final Gson gson;

    public AdTypeAdapterTest() {
        AdTypeAdapter adapter = new AdTypeAdapter();
        adapter.registerType("sdk", SspAd.class);
        gson = new GsonBuilder().registerTypeAdapter(BaseAd.class, adapter).create();
    }

    /**
     * Wraps the given fields with one asset, id 1 with text "Hi", so an ImageTextNative that gets
     * this asset as its title shows "Hi".
     */
    private BaseAd parse(String fields) {
        return gson.fromJson("{" + fields + ",\"admnative\":{\"assets\":[{\"id\":1,\"data\":{\"text\":\"Hi\"}}]}}", BaseAd.class);
    }

    /** The title of the ad's native part, null without one. */
    private static String title(BaseAd ad) {
        return ad.getAdNative() == null ? null : ((ImageTextNative) ad.getAdNative()).getTitle().getText();
    }

    @Test
    public void picksTheAdClassByTypeAndTheNativeClassByStyle() {
        // A type with no registered class gives no ad at all, so fromJson returns null.
        assertNull(parse("\"type\":\"video\",\"style_id\":\"image_text\""));
        assertEquals("Hi", title(parse("\"type\":\"sdk\",\"style_id\":\"image_text\",\"default_ad\":true")));
        // An unknown style_id with default_ad true falls back to default_ad_styleid.
        assertEquals("Hi", title(parse("\"type\":\"sdk\",\"style_id\":\"x\",\"default_ad\":true,\"default_ad_styleid\":\"image_text\"")));
        // With default_ad false, an "sdk" ad has no native part even when its style is known.
        assertNull(title(parse("\"type\":\"sdk\",\"style_id\":\"image_text\",\"default_ad\":false")));
        // "ssp" gives an ad without being registered here, but an unknown style leaves it with no
        // native part.
        assertNull(title(parse("\"type\":\"ssp\",\"style_id\":\"x\"")));
        // written back through the adapter, the native part survives
        String json = gson.toJson(parse("\"type\":\"ssp\",\"style_id\":\"image_text\""), BaseAd.class);
        assertEquals("Hi", title(gson.fromJson(json, BaseAd.class)));
    }
}
