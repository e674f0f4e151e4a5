/*
 * Callbacks through which BluetoothControl reports adapter state, connection state, found devices,
 * written bytes and device responses; each method has an empty default, so implementers override
 * only what they need.
 */
package com.elsavik.taibian.bluecontroller.bluetooth;

import com.elsavik.taibian.bluecontroller.dataModels.BTDeviceInfo;
import com.elsavik.taibian.dataModels.BLEReponseInfo;

import java.util.List;

public interface OnBTListener {
    default void updateGranted(boolean granted){};

    default void connectedDeviceWithState(boolean state,int status){};

    default void updateSearchDevices(List<BTDeviceInfo> deviceInfos){};

    default void updateDevice(BTDeviceInfo deviceInfo){};
    default void writeBytes(byte[] bytes){};

    default void receiveReponseInfo(BLEReponseInfo reponseInfo){};
}
