/*
 * Contract a device handler fulfils: a blocking check of whether it handles a device, and a
 * blocking call that opens a connection to that device's element.
 */
package com.selrinia.cm.device;

import android.os.Bundle;

import com.selrinia.cm.annotation.Blocking;
import com.selrinia.cm.backend.wallet.model.Device;

public interface DeviceAdapter {

    @Blocking
    boolean supportsDevice(Device device);

    @Blocking
    ElementConnection connectElement(Device device, Bundle params) throws InterruptedException, DeviceIOException;

}
