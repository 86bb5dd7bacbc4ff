package com.selrinia.access.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrinia.access.R;
import com.selrinia.access.ui.state.KeyState;

/**
 * The views of one key row. The states inflate their layouts into the key container; the getters
 * look the views up in whatever layout is showing, and give null where it has none.
 */
public class KeyViewHolder {

    private final ViewGroup mKeyView;
    private boolean mRecycled;

    public KeyViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Inflated without being attached; MainActivity adds the view to the list itself.
        mKeyView = (ViewGroup) inflater.inflate(R.layout.key_row, parent, false);
    }

    /** The row is gone from the list; no more transitions are animated on it. */
    public void setRecycled(boolean recycled) {
        mRecycled = recycled;
    }

    public boolean isRecycled() {
        return mRecycled;
    }

    /**
     * The container and the key view are the same root group, so a state's layout replaces what
     * the whole row shows.
     */
    public ViewGroup getKeyContainer() {
        return mKeyView;
    }

    public View getKeyView() {
        return mKeyView;
    }

    /**
     * No getter uses the state argument. The result depends only on which layout is currently
     * inflated into the row.
     */
    public TextView getKeyName(KeyState state) {
        return mKeyView.findViewById(R.id.key_name);
    }

    public TextView getIssuerName(KeyState state) {
        return mKeyView.findViewById(R.id.issuer_name);
    }

    public TextView getInfoTitle(KeyState state) {
        return mKeyView.findViewById(R.id.info_title);
    }

    public TextView getInfoText(KeyState state) {
        return mKeyView.findViewById(R.id.info_text);
    }

    public Button getKeySetupYesButton(KeyState state) {
        return mKeyView.findViewById(R.id.key_setup_yes);
    }

    public Button getKeySetupNoButton(KeyState state) {
        return mKeyView.findViewById(R.id.key_setup_no);
    }

    public TextView getStatus(KeyState state) {
        return mKeyView.findViewById(R.id.status);
    }

    public ImageView getKeyImage(KeyState state) {
        return mKeyView.findViewById(R.id.key_image);
    }

    public ImageView getKeyBackgroundImage(KeyState state) {
        return mKeyView.findViewById(R.id.key_background_image);
    }

    public TextView getExpiry(KeyState state) {
        return mKeyView.findViewById(R.id.expiry);
    }

    public ImageView getIssuerLogo(KeyState state) {
        return mKeyView.findViewById(R.id.issuer_logo);
    }
}
