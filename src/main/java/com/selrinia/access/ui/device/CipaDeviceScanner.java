/*
 * Runs one Bluetooth LE scan at a time, filtered to the given service UUIDs, and passes each
 * matching device to a listener. startScan returns a promise tied to a deferred held in mDeferred,
 * and that field being non-null is what marks a scan as running. A scan ends through stopScan,
 * which resolves the promise and clears the state, whether the user, the time limit or a scan
 * failure ends it. A timeout therefore resolves rather than rejects, and getTimeout is how a
 * caller tells the two apart.
 */
package com.selrinia.access.ui.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import com.selrinia.cm.utils.CollectionUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import se.code77.jq.JQ;
import se.code77.jq.Promise;

/**
 * Handle scanning for CIPA devices.
 *
 */
public class CipaDeviceScanner {
    private static final String TAG = "CipaDeviceScanner";

    /**
     * Default adapter, or null when the device has no Bluetooth, in which case startScan rejects.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private ScanCallback mScanCallback;
    /**
     * Non-null exactly while a scan runs: it is set at the end of startScan and cleared by
     * stopScan.
     */
    private JQ.Deferred<Void> mDeferred;
    /**
     * True when the last scan ended by reaching its time limit; it is cleared at the start of
     * every startScan call, including calls that are then rejected.
     */
    private boolean mTimeout;

    public CipaDeviceScanner() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean getTimeout() {
        return mTimeout;
    }

    public interface OnDeviceFoundListener {
        void onDeviceFound(BluetoothDevice device);
    }

    public boolean isScanRunning(){
        return mDeferred != null;
    }

    /**
     * The checks run in order (already scanning, no adapter, adapter off), and each one rejects
     * without touching a scan that is already running.
     */
    public synchronized Promise<Void> startScan(List<UUID> serviceUuids, OnDeviceFoundListener listener, long maxTime) {
        mTimeout = false;
        if (mDeferred != null) {
            return JQ.reject(new Exception("Scan already in progress"));
        }
        if (mBluetoothAdapter == null) {
            return JQ.reject(new Exception("Bluetooth not available"));
        }
        if (!mBluetoothAdapter.isEnabled()) {
            return JQ.reject(new Exception("Bluetooth disabled"));
        }

        JQ.Deferred<Void> deferred = JQ.defer();

        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        // Low-latency mode, every match reported and aggressive matching together favour finding
        // devices quickly over saving power.
        ScanSettings.Builder builder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);

        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handleDeviceFound(result.getDevice(), listener);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    handleDeviceFound(result.getDevice(), listener);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                deferred.reject(new Exception("Scan failed, error code " + errorCode));
                // A failed scan no longer runs, so the next startScan may begin another.
                if (mDeferred == deferred) {
                    stopScan();
                }
            }
        };

        // One filter per UUID, so a device advertising any of the given services is reported.
        List<ScanFilter> filters = CollectionUtils.map(serviceUuids, uuid ->
                new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(uuid))
                        .build());

        mBluetoothLeScanner.startScan(filters, builder.build(), mScanCallback);

        // stop the scan when the time limit is reached
        deferred.promise.timeout(maxTime).fail(result -> {
            // The timeout applies to a derived promise. When it fires, stopScan resolves the
            // original deferred, so the caller's promise succeeds and only mTimeout records that
            // the limit was hit. The mDeferred check keeps a late timer from an earlier scan from
            // stopping a newer one.
            if (result instanceof TimeoutException && mDeferred == deferred) {
                mTimeout = true;
                stopScan();
            }
            return null;
        });
        // The deferred is published last, so isScanRunning and the guards in the callbacks see it
        // only once the scan has started and its timer is set.
        mDeferred = deferred;

        return deferred.promise;
    }

    private void handleDeviceFound(BluetoothDevice device, OnDeviceFoundListener listener) {
        listener.onDeviceFound(device);
    }

    /**
     * Does nothing when no scan is running, so a second call, or a call after a timeout, has no
     * effect.
     */
    public synchronized void stopScan() {
        if (mDeferred != null) {
            mBluetoothLeScanner.stopScan(mScanCallback);
            mBluetoothLeScanner = null;
            mScanCallback = null;
            // If onScanFailed has already rejected this deferred, resolving it now leaves it
            // rejected, since a promise settles only once.
            mDeferred.resolve(null);
            mDeferred = null;
        }
    }

}
