/*
 * Keeps a catalog of known devices and tracks the device currently chosen. getDeviceItems parses a
 * bundled JSON resource into BTDeviceInfo entries on first use and caches them.
 * getDeviceByLocalName matches an advertised name against that cache and returns the shared cached
 * entry. setMyDeviceInfo keeps the chosen device in memory and stores its localName and address
 * through BlueDataManager.
 */
package com.elsavik.taibian.bluecontroller.tools;

import com.elsavik.taibian.bluecontroller.dataModels.BTDeviceInfo;
import com.elsavik.taibian.tools.ContextVal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlueDeviceManager {
    /**
     * Null means the list is not loaded yet. It also stays null after a failed load, so the next
     * getDeviceItems call tries again.
     */
    private List<BTDeviceInfo> deviceItems = null;
    private BTDeviceInfo myDeviceInfo;

    private static volatile BlueDeviceManager singleton;
    public static BlueDeviceManager getInstance() {
        if (singleton == null) {
            synchronized (BlueDeviceManager.class) {
                if (singleton == null) singleton = new BlueDeviceManager();
            }
        }
        return singleton;
    }

    public List<BTDeviceInfo> getDeviceItems(){
        // After the first successful load, every caller gets the same list, so a change to an
        // entry is seen by all of them.
        if (deviceItems != null) return deviceItems;

        deviceItems = this.getDeviceItemsFromFile();
        return deviceItems;
    }
    /***
     *
     * 列表从json文件中获取-key为items的一个array
     * assets/device_items.json
     *
     * 列表元素为BTDeviceInfo对象
     *
     * @return list
     */
    private List<BTDeviceInfo> getDeviceItemsFromFile(){
        if (deviceItems != null) return deviceItems;

        try {
            // The file is read through the class loader, so the path is relative to the classpath
            // root.
            InputStream is = ContextVal.getAppContext().getClassLoader().getResourceAsStream("assets/device_items.json");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops the line breaks, which JSON parsing does not need.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            is.close();
            br.close();

            String jsonDataString = sb.toString();
            try {
                JSONObject data = new JSONObject(jsonDataString);
                // Expects a top-level object whose "items" array holds one object per device. A
                // missing key or an element that is not an object throws JSONException, and the
                // method then returns null.
                JSONArray jsonArray = data.getJSONArray("items");
                List<BTDeviceInfo> array = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    BTDeviceInfo info = new BTDeviceInfo(item);
                    array.add(info);
                }
                return array;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch(IOException e){
            e.printStackTrace();
        }
        return null;
    }

    /***
     *
     * 获取列表中与传入localName相匹配元素，返回值禁止直接修改，需要copy
     *
     * @param localName
     * @return BTDeviceInfo
     */
    public BTDeviceInfo getDeviceByLocalName(String localName){
        List<BTDeviceInfo> devices = this.getDeviceItems();
        for (int i=0; i<devices.size(); i++){
            BTDeviceInfo device = devices.get(i);
            // A match means the catalog entry's localName occurs anywhere inside the given name.
            // For example, an entry "ABC" matches "ABC-1234". The first match in file order wins.
            if (localName.indexOf(device.localName) != -1){

                // Writes the full given name into the cached entry itself. This is why callers
                // must copy the result before changing it.
                device.displayName = localName;

                return device;
            }
        }
        return null;
    }

    public void setMyDeviceInfo(BTDeviceInfo myDeviceInfo) {
        this.myDeviceInfo = myDeviceInfo;
        // A null argument clears only the in-memory device; the stored name and address stay as
        // they were.
        if (myDeviceInfo != null){
            BlueDataManager dataManager = BlueDataManager.getInstance();
            dataManager.setLocalName(myDeviceInfo.localName);
            dataManager.setAddress(myDeviceInfo.address);
        }
    }

    public BTDeviceInfo getMyDeviceInfo() {
        return myDeviceInfo;
    }

    /**
     * Returns the same object as getMyDeviceInfo.
     */
    public BTDeviceInfo getCurrentDeviceInfo() {
            return myDeviceInfo;
    }
}
