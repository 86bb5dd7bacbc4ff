/*
 * Base for REST resources that carry a keyed asset map. It answers each asset-holder query by
 * passing the field to the shared delegate helpers, so a null map reads as empty.
 */
package com.selrinia.cm.backend.wallet.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrinia.cm.backend.model.RESTResource;

import java.util.Map;

public abstract class AssetResource extends RESTResource implements AssetHolder {
    protected Map<String, Asset> assets;

    protected AssetResource() {
    }

    @NonNull
    @Override
    public Map<String, Asset> getAssets() {
        return AssetDelegate.getAssets(assets);
    }

    @Nullable
    @Override
    public Asset getAsset(String key) {
        return AssetDelegate.getAsset(assets, key);
    }

    @Nullable
    @Override
    public String getAssetUri(String key) {
        return AssetDelegate.getAssetUri(assets, key);
    }
}
