/*
 * Stand-in for se.code77.jq.config.android.AndroidConfig (the promise library is not served here): callbacks and
 * timers run on the main looper.
 */
package se.code77.jq.config.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import se.code77.jq.config.Config;

public class AndroidConfig extends Config {

    private final boolean mMonitorUnterminated;
    private final LogLevel mLogLevel;

    public AndroidConfig(boolean monitorUnterminated, LogLevel logLevel) {
        mMonitorUnterminated = monitorUnterminated;
        mLogLevel = logLevel;
        if (mLogLevel.ordinal() <= LogLevel.DEBUG.ordinal()) {
            Log.d("JQ", "config: monitorUnterminated=" + mMonitorUnterminated + " logLevel=" + mLogLevel);
        }
    }

    @Override
    public void dispatch(Runnable task, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMs);
    }
}
