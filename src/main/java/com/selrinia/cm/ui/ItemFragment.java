/*
 * Fragment base for item components; the item arguments it reports are the fragment's own
 * arguments bundle.
 */
package com.selrinia.cm.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class ItemFragment<T> extends Fragment implements ItemComponent<T> {

    @Override
    public final Bundle getArgs() {
        return getArguments();
    }

}
