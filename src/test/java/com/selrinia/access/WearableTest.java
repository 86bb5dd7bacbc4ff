package com.selrinia.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.selrinia.cm.device.ble.cipa.CipaDeviceInfo;
import com.selrinia.cm.device.ble.cipa.CipaUtils;

import org.junit.After;
import org.junit.Test;

import standin.ble.Wearable;

/** The probe of a wearable: its CIPA information, or none. */
public class WearableTest extends AppTest {

    @After
    public void switchOff() {
        Wearable.allLeave();
    }

    @Test
    public void probeReadsACipaWearableAndRefusesAnother() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new Wearable("11:22:33:44:55:66", "Band", "SB-1", "BAND", "5E1A0001", true).comeInRange();
        new Wearable("11:22:33:44:55:77", "Speaker", "SP-9", "UNKNOWN", "00000000", false).comeInRange();
        CipaDeviceInfo info = await(CipaUtils.getCipaDeviceInfo(app, "11:22:33:44:55:66", "Band"));
        assertEquals("5E1A0001", info.cipaInstanceId);
        assertEquals("SB-1", info.deviceModel);
        assertEquals("BAND", info.formFactor);
        assertNull(await(CipaUtils.getCipaDeviceInfo(app, "11:22:33:44:55:77", "Speaker")));
    }
}
