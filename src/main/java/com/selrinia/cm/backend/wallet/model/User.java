package com.selrinia.cm.backend.wallet.model;

import androidx.annotation.NonNull;

import com.selrinia.cm.backend.model.Immutable;
import com.selrinia.cm.backend.model.Mutable;

public class User extends AssetResource implements Immutable<User.MutableUser> {

    /**
     * A {@link Card Card} relation used to link to Card objects
     * owned by a User.
     */
    public static final String REL_CARDS = "cards";

    /**
     * A {@link Device Device} relation used to link to Device objects
     * owned by a User.
     */
    public static final String REL_DEVICES = "devices";


    /**
     * A {@link Host Host} relation used to link to Host objects
     * owned by a User.
     */
    public static final String REL_HOSTS = "hosts";

    /**
     * A {@link Asset Asset} property for User avatar image.
     */
    public static final String ASSET_AVATAR_IMAGE = "avatarImage";

    String displayName;
    String fullName;
    String email;

    private User() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Looks up the asset stored under "avatarImage" through getAssetUri.
     */
    public String getAvatarImageUri() {
        return getAssetUri(ASSET_AVATAR_IMAGE);
    }

    @Override
    public MutableUser mutate() {
        return new MutableUser(this);
    }

    @NonNull
    public static MutableUser create() {
        // Starts without a source, so getSource() and getUri() return null.
        return new MutableUser();
    }

    public static class MutableUser extends User implements Mutable<User>, MutableAssetHolder<MutableUser> {

        /**
         * transient keeps the source out of the Gson output.
         */
        private final transient User mSource;

        /**
         * The copy starts with empty fields and only remembers its source.
         */
        private MutableUser(User source) {
            super();
            this.mSource = source;
        }

        /**
         * Package-private form used by create(); it chains to the source constructor with null.
         */
        MutableUser() {
            this((User) null);
        }

        @Override
        public MutableUser addAsset(String name, Asset asset) {
            // Writes into the inherited assets field through AssetDelegate, then returns this for
            // chaining.
            AssetDelegate.addAsset(assets, name, asset);
            return this;
        }

        public MutableUser setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public MutableUser setFullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        @Override
        public User getSource() {
            return mSource;
        }

        @Override
        public String getUri() {
            if (mSource != null) {
                return mSource.getUri();
            }
            return null;
        }
    }

}
