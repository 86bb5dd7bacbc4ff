/*
 * Base for secure element clients: keeps the Android context, a connection flag that subclasses
 * set, and the last error. error records the message, raises mError and logs it. Nothing in this
 * class clears mError or mLastError, and subclasses supply connect, disconnect and close.
 */
package com.selrinia.cm.se;

import android.content.Context;
import android.util.Log;

public abstract class SeClient {
    private static final String TAG = "SeClient";
    protected boolean mConnected = false;
    public boolean mError= false;
    public String mLastError = "";
    protected Context mContext;

    protected SeClient(Context context) {
        mContext = context;
    }

    public String getLastError() {
        return mLastError;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void error(String error) {
        mLastError = error;
        mError = true;
        Log.e(TAG, error);
    }

    public abstract boolean connect(String deviceId);
    public abstract void disconnect();
    public abstract void close();

}
