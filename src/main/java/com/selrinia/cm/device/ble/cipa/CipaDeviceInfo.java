package com.selrinia.cm.device.ble.cipa;

import java.io.Serializable;

/**
 * A wearable with a CIPA secure element, as found by a BLE scan or as registered in the wallet.
 * Two infos are the same device when their Bluetooth addresses match.
 */
public class CipaDeviceInfo implements Serializable {

    /**
     * The identity of the device: equals and hashCode use only this field.
     */
    public final String btAddress;
    public final String displayName;
    public final String deviceModel;
    /** The firmware version the wearable reports; null when not read. */
    public final String firmwareVersion;
    /** The CIPA applet instance: the element id and card UID of the device. */
    public final String cipaInstanceId;
    /** A DeviceSpec.FormFactor name. */
    public final String formFactor;
    /** The wallet's device id; null while the device is not registered. */
    public final String deviceId;

    public CipaDeviceInfo(String btAddress, String displayName, String deviceModel, String firmwareVersion,
                          String cipaInstanceId, String formFactor, String deviceId) {
        this.btAddress = btAddress;
        this.displayName = displayName;
        this.deviceModel = deviceModel;
        this.firmwareVersion = firmwareVersion;
        this.cipaInstanceId = cipaInstanceId;
        this.formFactor = formFactor;
        this.deviceId = deviceId;
    }

    /**
     * For a scan result. Model, firmware, instance id, form factor and device id stay null until
     * read.
     */
    public CipaDeviceInfo(String btAddress, String displayName) {
        this(btAddress, displayName, null, null, null, null, null);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the addresses are compared. Two infos for one wearable with different names or
        // device ids are equal.
        return obj instanceof CipaDeviceInfo && btAddress != null && btAddress.equals(((CipaDeviceInfo) obj).btAddress);
    }

    @Override
    public int hashCode() {
        return btAddress != null ? btAddress.hashCode() : 0;
    }
}
