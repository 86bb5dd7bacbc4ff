/*
 * Asset holder whose addAsset returns its own mutable type for chaining.
 */
package com.selrinia.cm.backend.wallet.model;

public interface MutableAssetHolder<M extends MutableAssetHolder> extends AssetHolder{
    M addAsset(String name, Asset asset);
}
