/*
 * Text watcher needing only onTextChanged; beforeTextChanged and afterTextChanged default to empty
 * bodies.
 */
package com.selrinia.account.util;

import android.text.Editable;
import android.text.TextWatcher;

public interface OnTextChangedTextWatcher extends TextWatcher {

    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    default void afterTextChanged(Editable s) {
    }
}
