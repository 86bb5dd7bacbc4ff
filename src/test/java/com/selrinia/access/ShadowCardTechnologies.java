package com.selrinia.access;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implements;

/**
 * Robolectric answers IsoDep and the other tag technologies itself, with canned bytes. These
 * shadows step aside, so that the platform's own classes talk to the card stand-ins' tag service.
 */
public final class ShadowCardTechnologies {

    private ShadowCardTechnologies() {
    }

    @Implements(IsoDep.class)
    public static class RealIsoDep {
    }

    /**
     * BasicTagTechnology is package-private in the platform, so it is named by string.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class RealBasicTagTechnology {
    }
}
