/*
 * Setup path for a wearable device. Entry starts the registration activity, which reports back
 * through the three listener methods. If the found device already has a deviceId, the flow goes
 * straight to CheckCardState. Otherwise a device with a Bluetooth bearer and an embedded secure
 * element is added through the wallet API, and the returned id is passed on. Search errors and
 * failed adds go to the error state, and cancelling returns to BeginSetupState.
 */
package com.selrinia.access.ui.state;

import android.os.Bundle;
import android.util.Log;

import com.selrinia.access.ui.device.CipaRegistrationActivity;
import com.selrinia.cm.auth.AuthManager;
import com.selrinia.cm.backend.wallet.WalletApi;
import com.selrinia.cm.backend.wallet.model.CardSpec;
import com.selrinia.cm.backend.wallet.model.Device;
import com.selrinia.cm.backend.wallet.model.DeviceSpec;
import com.selrinia.cm.device.ble.cipa.CipaDeviceInfo;

import java.util.Arrays;

import se.code77.jq.Promise;
import se.code77.jq.Value;

public class SelectWearableDeviceState extends KeyState implements CipaRegistrationActivity.Listener {

	private static final String TAG = "WearableDeviceState";

	public SelectWearableDeviceState(StateMachine stateMachine) {
		super(stateMachine);
	}

	@Override
	public void actionOnStateEntry() {
		CipaRegistrationActivity.start(getActivity(), this);
	}

	@Override
	public void onCipaSearchSuccess(CipaDeviceInfo cipaDeviceInfo) {
		// Create a like-new bundle and go to CheckCardState.
		Bundle args = new Bundle();
		// The instance id serves as both the card uid for CheckCardState and the element id of the
		// new device, so the two stay matched.
		String cipaDeviceId = cipaDeviceInfo.cipaInstanceId;
		args.putString(ARG_CARD_UID, cipaDeviceId);

		// Check if this device is already in the database.
		if (cipaDeviceInfo.deviceId != null) {
			// The early return keeps an already-known device from being added a second time.
			args.putString(ARG_DEVICE_ID, cipaDeviceInfo.deviceId);
			changeState(CheckCardState.class, args);
			return;
		}

		// If not, prepare for installation.
		CardSpec.Config classicConfig = new CardSpec.Config(
				new CardSpec.Config.Mifare(CardSpec.Config.Mifare.Variant.CLASSIC, CardSpec.Config.Mifare.SIZE_4K),
				Arrays.asList(CardSpec.Config.CommandFormat.CIPA),
				Arrays.asList(cipaDeviceInfo.deviceModel));

		CardSpec.Config desfireConfig = new CardSpec.Config(
				new CardSpec.Config.Mifare(CardSpec.Config.Mifare.Variant.DESFIRE_EV1, CardSpec.Config.Mifare.SIZE_8K),
				Arrays.asList(CardSpec.Config.CommandFormat.CIPA),
				Arrays.asList(cipaDeviceInfo.deviceModel));

		// Enum.valueOf throws if formFactor is null or names no FormFactor constant, and nothing
		// here catches it.
		DeviceSpec.FormFactor formFactor = DeviceSpec.FormFactor.valueOf(cipaDeviceInfo.formFactor);
		DeviceSpec.ElementInfo element = new DeviceSpec.ElementInfo(DeviceSpec.ElementInfo.Type.EMBEDDED_SE,
				Arrays.asList(classicConfig, desfireConfig));

		DeviceSpec deviceSpec = new DeviceSpec(formFactor, element);

		// The device is not at the database yet: add it.
		Device.MutableDevice device = Device.create()
				.setName(cipaDeviceInfo.displayName)
				.addBearer(new Device.Bearer(Device.Bearer.Type.BT, cipaDeviceInfo.btAddress))
				.setSpec(deviceSpec)
				.setElementId(cipaDeviceId)
				.setHostId(AuthManager.getSession(getActivity()).getHostId());

		Promise<Device> addStep = WalletApi.Devices.add(device).call(getActivity());

		// The device id is added to the same bundle that already holds the card uid, so
		// CheckCardState receives both. A failure goes through displayError(Exception), with this
		// state as the retry class.
		addStep.then(deviceInfo -> {
			// Change state.
			args.putString(ARG_DEVICE_ID, deviceInfo.getId());
			changeState(CheckCardState.class, args);
			return Value.VOID;
		}).fail(this::displayError).done();

	}

	@Override
	public void onCipaSearchError(Exception exception) {
		// The exception is logged and its stack trace printed before the error state is shown.
		Log.e(TAG, "onCipaSearchError: " + exception);
		exception.printStackTrace();
		displayError(exception);
	}

	@Override
	public void onCipaSearchCancelled() {
		changeState(BeginSetupState.class, null);
	}

}
