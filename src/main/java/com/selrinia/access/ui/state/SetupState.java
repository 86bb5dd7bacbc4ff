/*
 * Base for setup steps. It sets a requires-setup banner and, after the parent's entry work, draws
 * the step indicator for mStep. It also offers helpers to collect the key's command formats and to
 * register a scanned NFC card as a device, then continue to CheckCardState.
 */
package com.selrinia.access.ui.state;

import androidx.core.app.ActivityCompat;

import com.selrinia.access.R;
import com.selrinia.cm.auth.AuthManager;
import com.selrinia.cm.backend.wallet.WalletApi;
import com.selrinia.cm.backend.wallet.model.CardSpec;
import com.selrinia.cm.backend.wallet.model.Device;
import com.selrinia.cm.device.DeviceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.code77.jq.Promise;
import se.code77.jq.Value;

public abstract class SetupState extends AttentionState {

	/**
	 * Step number for the indicator. It defaults to 1, and SetupCompleteState sets 3.
	 */
	protected int mStep = 1;

	protected SetupState(StateMachine stateMachine) {
		super(stateMachine);

		mBannerText = getActivity().getString(R.string.requires_setup);
		mBannerColor = ActivityCompat.getColor(getActivity(), R.color.caColorStateActionRequired);
	}

	@Override
	public void actionOnStateEntry() {
		super.actionOnStateEntry();
		displayStepIndicator(mStep);
	}

	/**
	 * Union of the command formats across all the card spec's configs. The set drops duplicates,
	 * and configs with a null list are skipped. Example: two configs that both list CIPA give
	 * {CIPA}.
	 */
	protected Set<CardSpec.Config.CommandFormat> getCommandFormats() {
		Set<CardSpec.Config.CommandFormat> cmdFmts = new HashSet<>();

		for (CardSpec.Config config : getKey().getCardSpec().getConfigs()) {
			List<CardSpec.Config.CommandFormat> commandFormats = config.getCommandFormats();

			if (commandFormats != null) {
				cmdFmts.addAll(commandFormats);
			}
		}

		return cmdFmts;
	}

	/**
	 * Requires ARG_CARD_UID and ARG_DEVICE_MODEL in the args, as ReadCardState provides them. The
	 * uid fills the device name, the NFC bearer address and the element id.
	 */
	protected void addDevice() {
		String cardUid = getArgs().getString(ARG_CARD_UID);
		String deviceModel = getArgs().getString(ARG_DEVICE_MODEL);

		// The device is not at the database yet: add it.
		Device.MutableDevice device = Device.create()
				.setName(getActivity().getString(R.string.mifare_card_device_name, cardUid))
				.addBearer(new Device.Bearer(Device.Bearer.Type.NFC, cardUid))
				.setSpec(DeviceManager.get(getActivity()).createDeviceSpec(deviceModel))
				.setElementId(cardUid)
				.setHostId(AuthManager.getSession(getActivity()).getHostId());

		displayProgress(true);

		Promise<Device> addDevicePromise = WalletApi.Devices.add(device).call(getActivity());

		addDevicePromise
				.then(deviceInfo -> {
					// Writes the new id into the current args and passes that same bundle on.
					// CheckCardState therefore also gets the uid, the model and any command-set
					// result already stored there.
					getArgs().putString(ARG_DEVICE_ID, deviceInfo.getId());
					changeState(CheckCardState.class, getArgs());
					return Value.VOID;
				}).fail(this::displayError).done();
	}

}
