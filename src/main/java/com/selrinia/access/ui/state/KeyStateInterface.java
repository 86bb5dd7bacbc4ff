/*
 * Lets a caller close the key view and reach its host Activity.
 */
package com.selrinia.access.ui.state;

import android.app.Activity;

public interface KeyStateInterface {
	void close();

	Activity getActivity();
}
