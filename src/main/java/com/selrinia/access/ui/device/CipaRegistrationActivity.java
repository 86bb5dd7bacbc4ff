/*
 * Lets the user scan for nearby devices that advertise a CIPA service UUID and pick one, handing
 * the choice back to the caller. On create it lists the session's devices whose configs support
 * the CIPA command format. The search button then drives a loop: scan with CipaDeviceScanner, stop
 * at each unknown address, probe it with CipaUtils, record it either as a CIPA entry or as a
 * non-CIPA address, and scan again. Choosing a row stops the scan and finishes the activity with
 * the chosen info in a Bundle, which start() passes to a Listener. The button, scan, probe and
 * result callbacks all check mSearchActive to decide whether the loop goes on.
 */
package com.selrinia.access.ui.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.selrinia.access.R;
import com.selrinia.account.util.CancelledException;
import com.selrinia.cm.Session;
import com.selrinia.cm.backend.wallet.model.CardSpec;
import com.selrinia.cm.backend.wallet.model.Device;
import com.selrinia.cm.device.DeviceAdapter;
import com.selrinia.cm.device.DeviceManager;
import com.selrinia.cm.device.ble.cipa.BleCipaDeviceAdapter;
import com.selrinia.cm.device.ble.cipa.CipaDeviceInfo;
import com.selrinia.cm.device.ble.cipa.CipaUtils;
import com.selrinia.cm.ui.error.DefaultRejectionHandler;
import com.selrinia.cm.utils.CollectionUtils;
import com.selrinia.cm.utils.promise.ActivityDeferrer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import se.code77.jq.Promise;
import se.code77.jq.Value;

/**
 * Allows user to search for nearby CIPA compatible devices and pick one for registration.
 *
 */

public class CipaRegistrationActivity extends AppCompatActivity {

    public static final String TAG = "CipaRegistration";

    /**
     * Time limit handed to every startScan call, so each scan run, including each restart after a
     * probe, gets its own full span.
     */
    private static final int BLE_TIMEOUT = 6000;

    private CipaDeviceScanner mScanner = new CipaDeviceScanner();
    /**
     * Backs the list adapter directly. Entries are appended by onCreate and findCipa, and
     * notifyDataSetChanged must follow each change for the list to show it.
     */
    private ArrayList<CipaDeviceInfo> mDeviceInfoList = new ArrayList<>();
    private ListView mListView;
    private Button mSearchButton;
    private CipaRegistrationAdapter mAdapter;
    private TextView mStatus;
    /**
     * True from the search click until a cancel, a scan failure or enableSearchButton clears it.
     */
    private boolean mSearchActive = false;
    /**
     * Addresses already probed and found not to be CIPA. Later scan results for them are skipped,
     * so each address is probed only once, and no shown code removes them.
     */
    private ArrayList<String> mNotCipaList = new ArrayList<>();

    /**
     * Posts to the UI thread because scan and probe callbacks may arrive on other threads, and
     * does nothing until onCreate has built the adapter. When tryMore is true, the scan restarts
     * after the refresh.
     */
    private void updateDataModel(boolean tryMore) {
        if (mAdapter != null) {
            runOnUiThread(() -> {
                mAdapter.notifyDataSetChanged();
                mStatus.setText(R.string.searching);
                if (tryMore) searchForCipa();
            });
        }
    }

    /**
     * Receives the outcome of a launch made through start().
     */
    public interface Listener {

        void onCipaSearchSuccess(CipaDeviceInfo cipaDeviceInfo);

        void onCipaSearchError(Exception error);

        void onCipaSearchCancelled();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cipa_registration);

        mStatus = findViewById(R.id.status);

        // The button and adapter are bound only after the registered devices have loaded, so no
        // search can start before then.
        getWearableDevices().then(wearableDevices -> {

            if (wearableDevices.isEmpty()) {
                setStatus(getString(R.string.no_selrinia_devices_registered));
            } else {
                for (Device device : wearableDevices) {
                    // Each registered device is listed with its BT bearer address and the first
                    // device model of its first config.
                    mDeviceInfoList.add(new CipaDeviceInfo(
                            device.getBearer(Device.Bearer.Type.BT).address,
                            device.getName(),
                            device.getSpec().elementInfo.getConfigs().get(0).getDeviceModels().get(0),
                            null,
                            device.getElementId(),
                            device.getSpec().formFactor.toString(),
                            device.getId()));
                }
            }

            // Bind search button
            mSearchButton = findViewById(R.id.search);
            // The button toggles. While searching, a click cancels and leaves the button disabled
            // until the pending scan or probe settles and enableSearchButton runs.
            mSearchButton.setOnClickListener(v -> {
                if (mSearchActive) {
                    setStatus(getString(R.string.search_cancelled));
                    mSearchButton.setEnabled(false);
                    cancelScan();
                } else {
                    mSearchButton.setText(R.string.stop_search_for_selrinia_enabled_devices);
                    setStatus(getString(R.string.searching));
                    mSearchActive = true;
                    searchForCipa();
                }
            });

            // Create Data Model
            mAdapter = new CipaRegistrationAdapter(mDeviceInfoList, this);

            // Bind adapter to List View
            mListView = findViewById(R.id.list);
            mListView.setAdapter(mAdapter);

            return null;
        });
    }

    /**
     * A device is kept when at least one of its configs qualifies, and the kept devices are
     * collected into a new HashSet that becomes the promise value.
     */
    private Promise<Set<Device>> getWearableDevices() {
        // devices having a config that supports the CIPA command format
        return Session.getSession(this).getDevices(false).then(allDevices -> {
            return Value.wrap(CollectionUtils.filter(allDevices, new HashSet<Device>(), input ->
                    CollectionUtils.some(input.getSpec().elementInfo.getConfigs(), cfg ->
                            cfg.getCommandFormats().contains(CardSpec.Config.CommandFormat.CIPA)))
                    );
        });
    }

    /**
     * The result Bundle carries the chosen device under ARG_DEVICE_INFO, the same key the row
     * click writes. A CancelledException is reported as a cancel, and any other rejection as an
     * error.
     */
    public static void start(Context context, Listener listener) {
        Intent intent = new Intent().setClass(context, CipaRegistrationActivity.class);

        ActivityDeferrer.startDeferred(context, intent, Bundle.class).then(data -> {
            listener.onCipaSearchSuccess((CipaDeviceInfo) data.getSerializable("ARG_DEVICE_INFO"));
            return Value.VOID;
        }).fail(error -> {
            if (error instanceof CancelledException) {
                listener.onCipaSearchCancelled();
            } else {
                listener.onCipaSearchError(error);
            }
            return Value.VOID;
        }).done();

    }

    /**
     * Clearing the flag first makes any scan result still in flight return early in the listener.
     */
    private void cancelScan() {
        mSearchActive = false;
        mScanner.stopScan();
    }

    /**
     * Service UUIDs are gathered from every BleCipaDeviceAdapter in the DeviceManager, and only
     * those are used as scan filters.
     */
    private void searchForCipa() {
        mSearchButton.setText(R.string.stop_search_for_selrinia_enabled_devices);
        List<UUID> uuids = new ArrayList<UUID>();
        for (DeviceAdapter adapter : DeviceManager.get(this).getAdapters()) {
            if (adapter instanceof BleCipaDeviceAdapter) {
                uuids.add(((BleCipaDeviceAdapter) adapter).getServiceUuid());
            }
        }
        Promise<Void> p = mScanner.startScan(uuids, device -> {
            if (!mSearchActive) return;
            // A result equal to an entry built from its address and name only refreshes the list,
            // without restarting the scan.
            if (mDeviceInfoList.contains(new CipaDeviceInfo(device.getAddress(), device.getName()))) {
                updateDataModel(false);
                return;
            }
            if (mNotCipaList.contains(device.getAddress())) {
                return;
            }
            // Scanning stops before the unknown device is probed. findCipa restarts it once the
            // probe has answered, with or without CIPA info.
            mScanner.stopScan();
            findCipa(device);

        }, BLE_TIMEOUT);
        // The error is rethrown so that DefaultRejectionHandler still reports it after the flag is
        // cleared.
        p.fail(error -> {
            // A scan that failed ends the search.
            mSearchActive = false;
            throw error;
        }).fail(new DefaultRejectionHandler<Void>(this))
                .fin(() -> {
            // A timeout, a stop by the user or a failed scan ends the search and puts the screen back
            // to idle. A scan stopped for probing keeps the stop label.
            if (mScanner.getTimeout() || !mSearchActive) {
                // For example, when a 6000 ms run finds nothing new, the timer stops the scan,
                // getTimeout is true, and the button returns to its search label.
                enableSearchButton();
            }
        }).done();
    }

    /**
     * Posted to the UI thread so it can be called from scan and probe callbacks.
     */
    private void setStatus(String s) {
        runOnUiThread(() -> mStatus.setText(s));
    }

    /**
     * An inner class, so that a row click can stop the activity's scan and finish the activity
     * with the chosen entry.
     */
    class CipaRegistrationAdapter extends ArrayAdapter<CipaDeviceInfo> implements View.OnClickListener {

        private static final String TAG = "CipaRegistrationAdapter";

        private class ViewHolder {
            TextView displayName;
            TextView btAddress;
            TextView deviceModel;
            Button select;
        }

        Context mContext;

        public CipaRegistrationAdapter(ArrayList<CipaDeviceInfo> data, Context context) {
            super(context, R.layout.cipa_register_row_item, data);
            this.mContext = context;
        }

        @Override
        public void onClick(View v) {
            // The tag holds the row position that getView stored on the button.
            int position = (Integer) v.getTag();
            CipaDeviceInfo cipaDeviceInfo = getItem(position);
            // Stopping first clears mSearchActive, so any scan results that still arrive are
            // ignored.
            cancelScan();
            Bundle data = new Bundle();
            data.putSerializable("ARG_DEVICE_INFO", cipaDeviceInfo);
            ActivityDeferrer.finishResolved(CipaRegistrationActivity.this, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            CipaDeviceInfo dataItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder; // view lookup cache stored in tag

            final View result;

            // Rows are recycled: a new row gets a ViewHolder stored in its tag, and a reused row
            // takes its holder back from that tag.
            if (convertView == null) {

                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.cipa_register_row_item, parent, false);
                viewHolder.displayName = convertView.findViewById(R.id.display_name);
                viewHolder.btAddress = convertView.findViewById(R.id.mac_address);
                viewHolder.deviceModel = convertView.findViewById(R.id.device_model);
                viewHolder.select = convertView.findViewById(R.id.select);

                result = convertView;

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                result = convertView;
            }

            viewHolder.displayName.setText(dataItem.displayName);
            viewHolder.btAddress.setText(dataItem.btAddress);
            viewHolder.deviceModel.setText(dataItem.deviceModel);
            // The listener and the position tag are set on every bind because a recycled row may
            // now show a different position.
            viewHolder.select.setEnabled(true);
            viewHolder.select.setOnClickListener(this);
            viewHolder.select.setTag(position);

            return result;
        }
    }

    /**
     * Probes the device for CIPA info. A null result marks the address as not CIPA, a result is
     * added to the list, and either way scanning resumes. If the user cancelled meanwhile, the button is
     * restored. A failed probe is shown and ends the search.
     */
    private void findCipa(BluetoothDevice device) {
        setStatus(getString(R.string.trying_to_connect, device.getName(), device.getAddress()));
        Promise<CipaDeviceInfo> p = CipaUtils.getCipaDeviceInfo(this, device.getAddress(), device.getName());
        // A null result is the not-CIPA case, which is separate from a rejection; rejections are
        // handled in fail below.
        p.then(cipaDeviceInfo -> {
            if (!mSearchActive) {
                enableSearchButton();
            } else if (cipaDeviceInfo == null) {
                // Recording the address makes later scan results for it return early in the scan
                // listener.
                mNotCipaList.add(device.getAddress());
                setStatus(getString(R.string.not_cipa, device.getName(), device.getAddress()));
                searchForCipa();
            } else {
                mDeviceInfoList.add(cipaDeviceInfo);
                // Adding the entry and then refreshing with tryMore set restarts the scan on the
                // UI thread.
                updateDataModel(true);
            }
            return Value.VOID;
        }).fail(error -> {
            // The button is restored before the error is rethrown for DefaultRejectionHandler to
            // report.
            enableSearchButton();
            throw error;
        }).fail(new DefaultRejectionHandler<Void>(this)).done();
    }

    /**
     * Also re-enables the button that a cancel click disabled, and clears the search flag so the
     * next click starts a new search.
     */
    private void enableSearchButton() {
        mSearchButton.setText(R.string.search_for_selrinia_enabled_devices);
        setStatus("");
        mSearchButton.setEnabled(true);
        mSearchActive = false;
    }

}
