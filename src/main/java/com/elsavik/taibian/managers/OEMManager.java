/*
 * Loads vehicle OEM rows from an oem.json array in the current country's program folder and serves
 * them through one shared instance. Two caches live on that instance: the rows for one car code,
 * kept together with that code, and the full unfiltered list. Each cache is filled on first need
 * by reading the whole file. The ID length and seed both come from the first row for the car code
 * held by DataManager. Neither cache notices a change of country or file; only resetData empties
 * them.
 */
package com.elsavik.taibian.managers;

import android.content.Context;
import android.text.TextUtils;

import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.dataModels.SupplierInfo;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.HexUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OEMManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile OEMManager singleton;
    /**
     * oemInfoList holds the filtered rows for the code in car_code; getOEMItemsByCarCode and
     * resetData always write the two together.
     */
    private List<OEMInfo> oemInfoList;
    private String car_code;
    /**
     * Whole unfiltered file in file order; null until getAllOEMItems first runs or after
     * resetData.
     */
    private List<OEMInfo> allOems;

    public static OEMManager getInstance() {
        if (singleton == null) {
            synchronized (OEMManager.class) {
                if (singleton == null) {
                    singleton = new OEMManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Setting car_code to empty, and not only clearing the lists, forces the next
     * getOEMItemsByCarCode to read the file again, because that method tests the code rather than
     * the list.
     */
    public void resetData(){
        oemInfoList = null;
        allOems = null;
        car_code ="";
    }

    /**
     * The cached list is returned only when car_code equals the code of the last load. An empty or
     * null stored code, or a different code, causes a fresh filtered read that replaces the cache.
     * For example, calls with "A", "A", "B" read the file twice, at the first and third call. A
     * blank or null code passed in is stored as is, so it never hits the cache.
     */
    public List<OEMInfo> getOEMItemsByCarCode(Context context,String car_code)
    {
        if(TextUtils.isEmpty(this.car_code)){
            List<OEMInfo> r = getOEMItems(context,car_code);
            this.car_code = car_code;
            oemInfoList = r;
            return  r;
        }else{
            if(!this.car_code.equals(car_code)){
                List<OEMInfo> r = getOEMItems(context,car_code);
                this.car_code = car_code;
                oemInfoList = r;
                return  r;
            }else{
                return oemInfoList;
            }

        }
    }

    /**
     * Returns only the rows whose car_code matches, in file order; an empty list means the file
     * parsed but had no match. After an I/O or JSON failure it holds the rows read so far, and a
     * null car_code in any row throws.
     */
    private  List<OEMInfo> getOEMItems(Context context,String car_code){
        // With no country selected this path is "/oem.json", and opening it fails into the
        // IOException handler.
        String filePath = ProramDataManager.getInstance().getFilePathByName("oem.json");
        List<OEMInfo> infos = new ArrayList<OEMInfo>();

        try {
            File file = new File(filePath);
            InputStream in = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            StringBuilder sb= new StringBuilder();
            String line = null;
            // readLine drops line breaks, so the joined text is the JSON with its lines run
            // together, which JSON parsing accepts.
            while ((line=reader.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            reader.close();

            try {
                JSONArray jsonArray = new JSONArray(sb.toString());
                for(int i=0;i<jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    OEMInfo info = new OEMInfo(jsonObject);
                    // info.car_code is the receiver, so a null car_code argument matches no row
                    // instead of throwing.
                    if(info.car_code.equals(car_code)) {
                        infos.add(info);
                    }
                }

                return infos;

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return infos;
    }

    /**
     * Scans the whole cached file in order; the first row whose oem equals the argument wins.
     * Returns null when none matches, including when oem is null.
     */
    public OEMInfo getOEMItemsByOem(String oem){
        List<OEMInfo> infos = getAllOEMItems(ContextVal.getAppContext());
        for (int i=0;i<infos.size();i++){
            OEMInfo info = infos.get(i);
            if(info.oem.equals(oem)){
                return info;
            }
        }

        return null;
    }

    /**
     * Prefers the row whose supplier has the given name, as one OEM name may stand under several
     * suppliers; without such a row it falls back to the first row whose oem matches.
     */
    public OEMInfo getOEMItemsByOem(String oem, String supplier){
        List<OEMInfo> infos = getAllOEMItems(ContextVal.getAppContext());
        for (int i=0;i<infos.size();i++){
            OEMInfo info = infos.get(i);
            // The supplier lookup runs for every row before the oem test, so each row scanned up
            // to the match costs one SupplierManager call.
            SupplierInfo supplierInfo = SupplierManager.getInstance().getSupplierItemById(info.supplier_id);
            if(info.oem.equals(oem) && supplierInfo != null && supplierInfo.supplier.equals(supplier)){
                return info;
            }
        }
        return getOEMItemsByOem(oem);
    }

    /**
     * The allOems field is set to a new list before the file is read. After a failed read the
     * partly filled list is returned, and it stays cached for later calls.
     */
    public List<OEMInfo> getAllOEMItems(Context context)    {

        if(allOems!=null){
            return  allOems;
        }


        String filePath = ProramDataManager.getInstance().getFilePathByName("oem.json");
        allOems= new ArrayList<OEMInfo>();

        try {
            File file = new File(filePath);
            InputStream in = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            StringBuilder sb= new StringBuilder();
            String line = null;
            while ((line=reader.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            reader.close();

            try {
                JSONArray jsonArray = new JSONArray(sb.toString());
                for(int i=0;i<jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    OEMInfo info = new OEMInfo(jsonObject);
                    allOems.add(info);
                }

                return allOems;

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return allOems;
    }

    /**
     * The first row for the current car decides: digit_number is split on commas and its first
     * field is parsed as a decimal int, so "8,1F" gives 8. With no rows the result is 0; a
     * non-numeric first field throws NumberFormatException.
     */
    public int getIDLength(Context context){
        List<OEMInfo> oemInfoList = getOEMItemsByCarCode(context, DataManager.getInstance().compseInfo.carInfo.car_code);
        int take_id_length = 0;
        if (oemInfoList.size() > 0) {
            OEMInfo oemInfo = oemInfoList.get(0);
            String[] digitStr = oemInfo.digit_number.split(",");
            take_id_length = Integer.parseInt(digitStr[0]);
        }

        return take_id_length;
    }

    /**
     * Uses the same row and split as getIDLength, but passes the second field, "1F" in "8,1F", to
     * HexUtil.hex2Int. A digit_number without a comma makes digitStr[1] throw
     * ArrayIndexOutOfBoundsException.
     */
    public int getIDSeed(Context context){
        List<OEMInfo> oemInfoList = getOEMItemsByCarCode(context, DataManager.getInstance().compseInfo.carInfo.car_code);
        int idSeed = 0;
        if (oemInfoList.size() > 0) {
            OEMInfo oemInfo = oemInfoList.get(0);
            String[] digitStr = oemInfo.digit_number.split(",");
            idSeed = HexUtil.hex2Int(digitStr[1]);
        }
        return idSeed;
    }

    /**
     * Picks the same first row as getIDLength, but returns null rather than a default when the
     * current car code has no rows.
     */
    public OEMInfo getCurrentOEMInfo(){
        Context context = ContextVal.getContext();
        String car_code = DataManager.getInstance().compseInfo.carInfo.car_code;
        List<OEMInfo> infos = getInstance().getOEMItemsByCarCode(context,car_code);
        if (infos.size() >0)
        {
            return infos.get(0);
        }
        return null;
    }
}
