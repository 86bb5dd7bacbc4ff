package com.selrinia.cm.auth;

import android.os.Bundle;

/**
 * Basic user information container.
 * <p>
 * Basic user info is used to store essential user info provided by an identity provider. It will be
 * used when the users registers their account, and as such only useful information should be
 * included.
 *
 */
public class UserInfo {
    /**
     * Bundle keys shared by fromBundle and toBundle. Changing one stops bundles written earlier
     * from being read back.
     */
    private static final String ARG_DISPLAY_NAME = "display_name";
    private static final String ARG_FULL_NAME = "full_name";
    private static final String ARG_EMAIL = "email";
    private static final String ARG_AVATAR_URI = "avatar_uri";

    /**
     * Any field may be null. User registration uses the display name, full name and avatar URI,
     * but not the email.
     */
    private final String mDisplayName;
    private final String mFullName;
    private final String mEmail;
    private final String mAvatarImageUri;

    /**
     * Constructs a new UserInfo instance.
     *
     * @param displayName user display name
     * @param fullName user full name
     * @param email user email address
     * @param avatarImageUri uri to the users profile picture
     */
    public UserInfo(String displayName, String fullName, String email, String avatarImageUri) {
        mDisplayName = displayName;
        mFullName = fullName;
        mEmail = email;
        mAvatarImageUri = avatarImageUri;
    }

    public final String getDisplayName() {
        return mDisplayName;
    }

    public final String getFullName() {
        return mFullName;
    }

    public final String getEmail() {
        return mEmail;
    }

    public final String getAvatarImageUri() {
        return mAvatarImageUri;
    }

    /**
     * Extracts the user info from a bundle.
     * <p>
     * User info can be flattened and packaged in a bundle object, suitable for
     * serialization. This is the counterpart to {@link #toBundle(Bundle)}, and returns a new
     * UserInfo instance based on a supplied bundle.
     *
     * @param bundle the bundle containing the user info properties
     * @return a new UserInfo instance
     *
     */
    public static UserInfo fromBundle(Bundle bundle) {
        // Missing keys produce null fields rather than an error.
        return new UserInfo(bundle.getString(ARG_DISPLAY_NAME), bundle.getString(ARG_FULL_NAME),
                bundle.getString(ARG_EMAIL), bundle.getString(ARG_AVATAR_URI));
    }

    /**
     * Returns a bundle suitable for serialization.
     * <p>
     * The user info can be flattened into a bundle, allowing it to be serialized. This is the
     * counterpart of {@link #fromBundle(Bundle)}.
     *
     * @param bundle the bundle to insert properties into
     * @return the bundle containing all the user info properties
     */
    public Bundle toBundle(Bundle bundle) {
        // Writes into the caller's bundle and overwrites existing values under these keys. The
        // same bundle is returned for chaining.
        bundle.putString(ARG_DISPLAY_NAME, mDisplayName);
        bundle.putString(ARG_FULL_NAME, mFullName);
        bundle.putString(ARG_EMAIL, mEmail);
        bundle.putString(ARG_AVATAR_URI, mAvatarImageUri);

        return bundle;
    }
}
