package com.selrinia.cm.ui;

import android.content.Context;
import android.os.Bundle;

import se.code77.jq.Promise;

/**
 * A component that can be initialized from an item for display and/or user
 * interaction.
 *
 * @param <T> Item type
 */
public interface ItemComponent<T> {

    /**
     * @return Component context
     */
    Context getContext();

    /**
     * @return Bundle containing item arguments
     */
    Bundle getArgs();

    /**
     * Callback to obtain the item that will be used to initialize the component.
     */
    Promise<T> getItem(Bundle args);

}
