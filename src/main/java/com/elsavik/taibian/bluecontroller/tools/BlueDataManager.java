/*
 * Persists Bluetooth settings in the private SharedPreferences file "blue_setting": the local
 * name, the address, a device id and an auto-connect switch. A single lazily created instance
 * serves the whole process. Each setter opens a new editor and commits one key. Each getter reads
 * a fresh SharedPreferences handle and returns a default when the key is unset.
 */
package com.elsavik.taibian.bluecontroller.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.elsavik.taibian.tools.ContextVal;

public class BlueDataManager {
    private String settingName = "blue_setting";
    private Context mContext;

    /**
     * The field is volatile so that the double-checked lock in getInstance hands other threads a
     * fully built instance. The second null check inside the lock stops two racing threads from
     * each creating one.
     */
    private static volatile BlueDataManager singleton;
    public static BlueDataManager getInstance() {
        if (singleton == null) {
            synchronized (BlueDataManager.class) {
                if (singleton == null) singleton = new BlueDataManager();
            }
        }
        return singleton;
    }

    public BlueDataManager(){
        // Takes the context once here; every later preference read or write goes through it.
        mContext = ContextVal.getAppContext();
    }

    public String getLocalName() {
        SharedPreferences sharedPre = this.getSharedPreferences();
        return sharedPre.getString("localName", "");
    }

    public void setLocalName(String v) {
        SharedPreferences.Editor edt = this.getEditor();
        edt.putString("localName", v);
        // commit writes synchronously on the calling thread; its boolean result is not used.
        edt.commit();
    }

    public void setAddress(String v) {
        SharedPreferences.Editor edt = this.getEditor();
        edt.putString("address", v);
        edt.commit();
    }

    public String getAddress() {
        SharedPreferences sharedPre = this.getSharedPreferences();
        // Returns an empty string when no address has been stored.
        return sharedPre.getString("address", "");
    }

    public void setDeviceId(int v) {
        SharedPreferences.Editor editor = this.getEditor();
        editor.putInt("deviceId", v);
        editor.commit();
    }

    public int getDeviceId(){
        SharedPreferences sharedPre = this.getSharedPreferences();
        // Returns 0 when no id has been stored.
        return sharedPre.getInt("deviceId", 0);
    }

    public void setAutoConnectEnable(boolean v) {
        SharedPreferences.Editor editor = this.getEditor();
        editor.putBoolean("autoConnectEnable", v);
        editor.commit();
    }

    public boolean getAutoConnectEnable(){
        SharedPreferences sharedPre = this.getSharedPreferences();
        // Auto-connect counts as enabled until false has been stored.
        return sharedPre.getBoolean("autoConnectEnable",true);
    }

    private SharedPreferences.Editor getEditor() {
        return this.getSharedPreferences().edit();
    }

    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(this.settingName, Context.MODE_PRIVATE);
    }


}
