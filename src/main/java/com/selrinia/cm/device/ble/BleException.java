/*
 * Declares one status constant; as an interface field it is implicitly public, static and final.
 */
package com.selrinia.cm.device.ble;

public interface BleException {
    short BLE_EXCEPTION = (short)0x6F90;
}
