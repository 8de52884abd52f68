/*
 * Picks the concrete BaseAd class for Gson from the object's "type" value in typeRegistry and
 * parses the whole object into it. It then builds the "admnative" part separately through
 * parseNative, whose class is chosen by a style id. parseNative parses the native object, then
 * copies each asset's data into the fields marked with AdAssetId whose id matches. serialize
 * writes the ad and puts the serialized native under "admnative".
 */
package com.fenreria.sdk;

import com.fenreria.sdk.core.annotation.AdAssetId;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * 根据 json 中的 type 字段选择对应的广告 class 进行解析，admnative 按样式id选择对应的解析 class
 *
 * @see BaseAd
 */
class AdTypeAdapter implements JsonSerializer<BaseAd>, JsonDeserializer<BaseAd> {
    /**
     * Keyed by the JSON "type" value. Registering the same key again replaces the class, and an
     * unregistered value makes deserialize return null.
     */
    private Map<String, Class<? extends BaseAd>> typeRegistry = new HashMap<>();

    public AdTypeAdapter() {
        registerType("ssp", SspAd.class);
    }

    /**
     * Returns null when admnative is absent or the style id has no registered class. Asset data is
     * indexed by asset id, so when two assets share an id the later one wins. An annotated field
     * whose id has no asset (or every annotated field, when the asset list is null) is set from a
     * null element, which Gson parses to null.
     */
    private static AdNative parseNative(Gson gson, JsonElement admnative, String styleId) {
        if (admnative == null) return null;
        Class<? extends AdNative> cls = NativeStyleRegistry.getNativeClass(styleId);
        if (cls == null) { // error admnative style id
            return null;
        }
        AdNative natives = gson.fromJson(admnative, cls);
        Map<Integer, JsonObject> assetsRecorder = new HashMap<>();
        if (natives.getAssets() != null) {
            for (AdAsset item : natives.getAssets()) {
                assetsRecorder.put(item.getId(), item.getData());
            }
        }
        // fields declared in the native class and annotated with AdAssetId are filled from the assets by id.
        Field[] fields = cls.getDeclaredFields();
        for (Field f : fields) {
            AdAssetId annotation = f.getAnnotation(AdAssetId.class);
            if (annotation == null) continue;
            JsonObject field = assetsRecorder.get(annotation.id());
            // reflect to dynamic use annotated class type to convert json field.
            Object item = gson.fromJson(field, f.getType());
            try {
                // reflect field assign.
                f.setAccessible(true);
                f.set(natives, item);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return natives;
    }

    @Override
    public BaseAd deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null) return null;
        JsonObject adObject = json.getAsJsonObject();
        // which ad type;
        String type = adObject.get("type").getAsString();
        // lower case with underscores field naming.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        // For example "type":"ssp" resolves to SspAd, the only class the constructor registers;
        // any other value needs registerType first.
        Class<? extends BaseAd> baseClazz = typeRegistry.get(type);
        if (baseClazz == null) return null; // parse fail
        BaseAd baseAd = gson.fromJson(adObject, baseClazz);
        // defaultAd
        if ("sdk".equals(type)) {
            // check is defaultAd
            JsonElement defaultAd = adObject.get("default_ad");
            JsonElement defaultAdStyleId = adObject.get("default_ad_styleid");
            boolean is_default_ad = defaultAd != null && defaultAd.getAsBoolean();
            String default_ad_styleid = defaultAdStyleId != null ? defaultAdStyleId.getAsString() : null;
            // This "sdk" branch is reached only if "sdk" was registered. Its native is parsed only
            // when default_ad is true, using default_ad_styleid when present and the ad's own
            // style id otherwise; when default_ad is false or missing, setAdNative is not called.
            if (is_default_ad) {
                String styleId = default_ad_styleid == null ? baseAd.getStyleId() : default_ad_styleid;
                baseAd.setAdNative(parseNative(gson, adObject.get("admnative"), styleId));
            }
        } else {
            // normal ad.
            baseAd.setAdNative(parseNative(gson, adObject.get("admnative"), baseAd.getStyleId()));
        }
        return baseAd;
    }

    @Override
    public JsonElement serialize(BaseAd src, Type typeOfSrc, JsonSerializationContext context) {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        JsonObject object = gson.toJsonTree(src).getAsJsonObject();
        // Overwrites whatever "admnative" entry the plain tree produced; a null native is stored
        // as JSON null.
        object.add("admnative", gson.toJsonTree(src.getAdNative()));
        return object;
    }

    public void registerType(String type, Class<? extends BaseAd> baseClass) {
        typeRegistry.put(type, baseClass);
    }
}
