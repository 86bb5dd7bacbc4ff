package com.selrinia.cm.backend.wallet.model;

public class Provider extends AssetResource {
    /**
     * A {@link Asset Asset} property for the Provider primary icon.
     */
    public static final String ASSET_PRIMARY_ICON = "primaryIcon";

    private final String name;

    /**
     * A final field must be assigned in every constructor; this form leaves name null.
     */
    private Provider() {
        name = null;
    }

    protected Provider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
