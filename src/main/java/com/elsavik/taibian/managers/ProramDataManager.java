/*
 * Works out where unpacked program data sits on disk and which country subfolder is active,
 * through one shared instance. The base folder is named from the serial number and program version
 * held by DataManager. Per-country files sit under the folder named by the selected CountryInfo,
 * and other managers reach them through getFilePathByName. The country object is held only in
 * memory, while its code is also written to the "setting" preferences. After a restart the code is
 * still there, but getCountryInfo stays null until setCountryInfo runs again.
 */
package com.elsavik.taibian.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.elsavik.taibian.dataModels.CountryInfo;
import com.elsavik.taibian.dataModels.ProgramInfo;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.JAFileUtil;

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

public class ProramDataManager {

    private static volatile ProramDataManager singleton;
    /**
     * This value is read once, when the instance is built, so the application context must already
     * be available at the first getInstance call.
     */
    private Context mContext = ContextVal.getAppContext();
    private CountryInfo countryInfo;

    public static ProramDataManager getInstance() {
        if (singleton == null) {
            synchronized (ProramDataManager.class) {
                if (singleton == null) {
                    singleton = new ProramDataManager();
                }
            }
        }
        return singleton;
    }

    public void setCountryInfo(CountryInfo countryInfo){
        this.countryInfo = countryInfo;
        setCurrent_country_code(countryInfo.country_code);
    }

    public CountryInfo getCountryInfo(){
        return countryInfo;
    }

    public String getCurrent_country_code()    {
        SharedPreferences mySharedPreferences = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        String current_country_code = mySharedPreferences.getString("current_country_code", "");
        return current_country_code;
    }

    public void setCurrent_country_code(String code) {
        SharedPreferences mySharedPreferences = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("current_country_code", code);
        // commit writes synchronously, so the caller waits until the preference is stored.
        editor.commit();
    }

    public String getProgramDestinationPath(){
        ProgramInfo info = DataManager.getInstance().getProgramInfo();
        String sn = DataManager.getInstance().getSN();
        // For example, sn "A1" with version_code 12 gives "progrom_A1_12", so a new serial or
        // version points to a different folder. %d needs version_code to be an integer type.
        String zipFolderName = String.format("%s_%s_%d", "progrom",sn,info.version_code);
        String zipFolder= JAFileUtil.getZipFileFolder() + zipFolderName +"/";

        File folder = new File(zipFolder);
        if(!folder.exists()){
            // mkdir creates only this last level. The path is returned whether or not the
            // directory could be made.
            folder.mkdir();
        }

        return zipFolder;
    }

    public String getCurrentPath(){
        // Returns an empty string when no country is set, which makes getFilePathByName return "/"
        // plus the name, for example "/oem.json".
        if(countryInfo == null) return  "";
        return getProgramDestinationPath() + countryInfo.file_name;
    }

    public String getFilePathByName(String fileName){
        return getCurrentPath() + "/"+fileName;
    }

    //程序数据的国家列表文件是否存在
    public boolean isProgramExist() {
        // The folder path already ends in "/", so this produces a double slash, which java.io.File
        // collapses to one.
        String countryListPath = getProgramDestinationPath()+"/country_list.json";
       File file = new File(countryListPath);
       if(file.exists()){
           return true;
       }else{
           return false;
       }
    }

    public List<CountryInfo> getCountryInfos(){
        String countryListPath = getProgramDestinationPath()+"/country_list.json";
        try {
            File file = new File(countryListPath);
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
                List<CountryInfo> infos = new ArrayList<CountryInfo>();
                for(int i=0;i<jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    infos.add(new CountryInfo(jsonObject));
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
        // A missing or unreadable country list returns null, as does a JSON error; the rows parsed
        // before the error are discarded, so callers must check for null.
        return null;
    }

    public String getTpmsLibPath(){
        return getProgramDestinationPath() + "/TpmsLib.bin";
    }
}
