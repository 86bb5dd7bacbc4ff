package com.selrinia.cm.backend.wallet.model;

/**
 * Data class representing an asset.
 */
public final class Asset {
    /** URI of this asset */
    public final String uri;
    
    public final String type;

    private Asset(String uri, String type) {
        this.uri = uri;
        this.type = type;
    }

    private Asset() {
        // Used by GSON, for deserialization
        uri = null;
        type = null;
    }

    /**
     * Never builds an Asset without a URI; a null uri returns null instead of an asset.
     */
    public static Asset create(String uri, String type) {
        return uri != null ? new Asset(uri, type) : null;
    }

    public static Asset create(String uri) {
        return create(uri, null);
    }
}
