/*
 * Text watcher that implementers only need to give afterTextChanged; the other two callbacks
 * default to empty bodies.
 */
package com.selrinia.account.util;

import android.text.TextWatcher;

public interface AfterTextChangedTextWatcher extends TextWatcher {

    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    default void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
