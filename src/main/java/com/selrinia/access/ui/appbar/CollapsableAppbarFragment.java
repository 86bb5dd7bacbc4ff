package com.selrinia.access.ui.appbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.selrinia.access.R;

/**
 * Collapsable AppBar for wallet screen.
 *
 */
public class CollapsableAppbarFragment extends Fragment {
    private Toolbar mActionBar;
    private View mRoot;


    /**
     * Inflates the wallet app bar and makes its toolbar the host's support action bar, so the host
     * must be an AppCompatActivity or the cast throws.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // inflate root view
        mRoot = inflater.inflate(R.layout.wallet_appbar, container, false);
        // find action bar
        mActionBar = mRoot.findViewById(R.id.actionbar);

        // update label
        mActionBar.setTitle(R.string.activity_actionbar_title);
        // use it as the activity's support action bar
        ((AppCompatActivity) getActivity()).setSupportActionBar(mActionBar);

        return mRoot;
    }

    /**
     * Updates the displayed number of keys.
     *
     * @param nbrOfKeys number of keys
     */
    public void updateNumberOfKeys(int nbrOfKeys) {
        // Only valid after onCreateView has run, because mRoot is assigned there and is null
        // before that.
        TextView key = mRoot.findViewById(R.id.number_of_keys);
        key.setText(String.valueOf(nbrOfKeys));
    }

}
