/*
 * Base activity that receives NFC tags through foreground dispatch while it is in front and a
 * subclass has asked to listen. setupNfcTagListener runs in onCreate and builds the intent filter,
 * the NfcA tech list and a pending intent that points back to this same activity. onResume and
 * onPause switch dispatch on and off when mListenForTags is set, and listenForTags switches it at
 * once if the activity is already resumed. A discovered tag arrives through onNewIntent and is
 * handed to onNfcTag.
 */
package com.selrinia.cm.ui.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class NfcTagActivity extends AppCompatActivity {
    private static final String TAG = "NfcTagActivity";

    /**
     * Set by listenForTags and read on every resume and pause to decide whether dispatch is
     * switched.
     */
    protected boolean mListenForTags;

    /**
     * True only between onResume and onPause. Foreground dispatch may only be enabled while the
     * activity is resumed, so at other times listenForTags leaves the switch to onResume.
     */
    private boolean mResumed = false;

    private NfcAdapter mAdapter;
    private PendingIntent mPendingIntent;
    private IntentFilter[] mIntentFiltersArray;
    private String[][] mTechListsArray;

    public void listenForTags(boolean status) {
        mListenForTags = status;
        if(mResumed) {
            enableForegroundDispatch(status);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupNfcTagListener();
    }

    private void setupNfcTagListener() {
        final IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        try {
            tech.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        mIntentFiltersArray = new IntentFilter[] {tech, };
        // A single inner array means a tag matches when it supports NfcA.
        mTechListsArray = new String[][] { new String[] { NfcA.class.getName() } };
        // SINGLE_TOP makes the dispatch deliver to the running instance through onNewIntent
        // instead of starting a new one.
        mPendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                // Mutable, so the dispatch can add the tag; Android 12 and later want it said.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0
        );
        mAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        if(mListenForTags) {
            enableForegroundDispatch(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        if(mListenForTags) {
            enableForegroundDispatch(true);
        }
    }


    private void enableForegroundDispatch(boolean enable) {
        if(enable) {
            mAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFiltersArray, mTechListsArray);
        } else {
            mAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without a tag extra is ignored below.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if(tag != null) {
            onNfcTag(tag);
        }
    }

    protected abstract void onNfcTag(Tag tag);

}
