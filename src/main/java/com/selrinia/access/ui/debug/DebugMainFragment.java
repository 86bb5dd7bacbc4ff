/*
 * Fragment for the debug screen. Each time its view is built, it switches the shared debug logger
 * on and fills a text view with the logger's stored data once that data has loaded asynchronously.
 * A factory method stores a position in the arguments bundle. The click handler does nothing.
 */
package com.selrinia.access.ui.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrinia.access.R;
import com.selrinia.cm.utils.DebugHelper;

import se.code77.jq.Value;

/**
 * Main fragment of the debug screen.
 *
 */
public class DebugMainFragment extends Fragment
        implements View.OnClickListener {
    private static final String TAG = "Debug";

    /**
     * Create new fragment instance.
     */
    public static DebugMainFragment newInstance(int position) {
        // The position goes under the "position" key of the arguments bundle, so the system keeps
        // it when it recreates the fragment.
        Bundle args = new Bundle();
        args.putInt("position", position);
        DebugMainFragment fragment = new DebugMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_debug, container, false);
        // The debug screen turns the debug log on and shows what it holds.
        TextView log = view.findViewById(R.id.debug_log);
        DebugHelper.getLogger().enable(true);
        // getLogData returns a promise, so the text view is filled only when it resolves, after
        // this method has already returned the view.
        DebugHelper.getLogger().getLogData(inflater.getContext()).then(data -> {
            log.setText(data);
            return Value.VOID;
        }).done();
        return view;

    }

    @Override
    public void onClick(View v) {
    }

}
