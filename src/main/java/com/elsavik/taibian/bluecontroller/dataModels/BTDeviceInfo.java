/*
 * Holds one Bluetooth device entry: names read from a JSON item, an address, and an in-memory
 * connected flag. copyOne makes a separate copy that carries only the names.
 */
package com.elsavik.taibian.bluecontroller.dataModels;

import org.json.JSONObject;

public class BTDeviceInfo {
    public String localName;
    public String displayName;
    public String address;

    private boolean connected;

    public BTDeviceInfo(){

    }

    /**
     * A key that is absent or JSON null leaves its field null. Any exception is caught, and fields
     * not yet read stay unset.
     */
    public BTDeviceInfo(JSONObject item) {
        try {
            if (!item.isNull("localName")) localName = item.getString("localName");
            if (!item.isNull("displayName")) displayName = item.getString("displayName");
        } catch (Exception e) {
        }
    }

    /**
     * Copies only localName and displayName, so the copy's address and connected keep their
     * defaults of null and false.
     */
    public BTDeviceInfo copyOne() {
        BTDeviceInfo instance = new BTDeviceInfo();
        instance.localName = localName;
        instance.displayName = displayName;
        return instance;
    }

    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
