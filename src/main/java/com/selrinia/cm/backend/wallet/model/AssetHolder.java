package com.selrinia.cm.backend.wallet.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Lookups take a string key, which the docs call a type; the implementations here turn a missing
 * map into an empty map or null.
 */
public interface AssetHolder {
    /**
     * Get all assets regardless of their type.
     *
     * @return An unmodifiable {@link Map} of the assets.
     */
    @NonNull
    Map<String, Asset> getAssets();

    /**
     * Get the asset stored under the given {@code type}.
     *
     * @param type the type of the asset to get.
     * @return The Asset of the given {@code type} or {@code null} if no Asset of the
     * given {@code type} exists.
     */
    @Nullable
    Asset getAsset(String type);

    /**
     * Get the URI of the asset stored under the given {@code type}.
     *
     *
     * @param type the type of the asset URI to get.
     * @return The asset's URI of the given {@code type} or {@code null} if no
     * Asset of the given {@code type} exists.
     */
    @Nullable
    String getAssetUri(String type);
}
