package com.fenreria.sdk;

import java.util.List;

/**
 * The native part of an ad: its raw assets. A style's subclass adds {@code @AdAssetId} fields that
 * {@link AdTypeAdapter} fills from the assets by id.
 */
public class AdNative {
    private List<AdAsset> assets;

    public List<AdAsset> getAssets() {
        return assets;
    }
}
