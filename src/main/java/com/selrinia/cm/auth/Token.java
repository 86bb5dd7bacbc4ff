package com.selrinia.cm.auth;

/**
 * Abstract parent class for the various OAuth token types. Contains the tokens string representation.
 *
 */
public abstract class Token {
    protected final String mData;

    /**
     * Constructs a token holding the given token string.
     */
    protected Token(String data) {
        mData = data;
    }

    /**
     * @return the actual token string
     */
    public String getData() {
        return mData;
    }

    @Override
    public String toString() {
        // Returns the raw string, so a token can be concatenated directly into a header value.
        return mData;
    }
}
