/*
 * Shows the debug screen: onCreate runs the superclass setup first and then sets the
 * activity_debug layout as the whole content.
 */
package com.selrinia.access.ui.debug;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.selrinia.access.R;

/**
 * Debug activity app for wallet
 *
 */
public class DebugActivity extends AppCompatActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
    }

}
