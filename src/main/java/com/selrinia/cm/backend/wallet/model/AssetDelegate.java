/*
 * Static helpers that let an asset holder keep a possibly null map of assets by key. Reads treat a
 * null map as empty, and adding creates the map on first use.
 */
package com.selrinia.cm.backend.wallet.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class AssetDelegate {
    @SuppressWarnings("unchecked")
    static Map<String, Asset> getAssets(Map<String, Asset> assets) {
        return assets != null ? Collections.unmodifiableMap(assets) : Collections.EMPTY_MAP;
    }

    static Asset getAsset(Map<String, Asset> assets, String key) {
        return assets != null ? assets.get(key) : null;
    }

    static String getAssetUri(Map<String, Asset> assets, String key) {
        Asset asset = getAsset(assets, key);
        return asset != null ? asset.uri : null;
    }

    /**
     * Callers must store the returned map, because a null input is replaced by a new HashMap.
     */
    static Map<String, Asset> addAsset(Map<String, Asset> assets, String key, Asset asset) {
        if (assets == null) {
            assets = new HashMap<>();
        }
        assets.put(key, asset);
        return assets;
    }
}
