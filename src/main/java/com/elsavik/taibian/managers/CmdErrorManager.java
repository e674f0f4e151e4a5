/*
 * Maps an error code to its message and backup text from a JSON table in the app's assets. Both
 * getErrorInfo overloads build an ErrorInfo, from raw bytes or from a code string. They load the
 * table on first use or whenever the cached list is empty, then copy the text from the first entry
 * whose error_code equals the result's code. Codes with no entry come back with response_code set
 * to 1. The asset name is formed from the R.string.tpms_error resource, so the table file follows
 * whatever value that resource resolves to.
 */
package com.elsavik.taibian.managers;

import android.content.Context;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.ErrorInfo;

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

public class CmdErrorManager {
    private static volatile CmdErrorManager singleton;
    /**
     * Loaded lazily; an empty list counts as not loaded, so a missing asset is looked for again on
     * every lookup.
     */
    private List<ErrorInfo> errorInfoList;

    public static CmdErrorManager getInstance() {
        if (singleton == null) {
            synchronized (CmdErrorManager.class) {
                if (singleton == null) {
                    singleton = new CmdErrorManager();
                }
            }
        }
        return singleton;
    }

    public ErrorInfo getErrorInfo(Context context, byte[] bytes) {
        // The ErrorInfo constructor decides how error_code is drawn from the bytes; the lookup
        // below only compares that string.
        ErrorInfo errorInfo = new ErrorInfo(bytes);
        if (errorInfoList == null) {
            errorInfoList = getItems(context);
        } else if(errorInfoList.size() ==0){
            errorInfoList = getItems(context);
        }

        boolean hasItem = false;
        // Linear scan that stops at the first match, so with duplicate codes in the table the
        // first entry wins.
        for (int i=0; i<errorInfoList.size(); i++) {
            ErrorInfo item = errorInfoList.get(i);
            if (item.error_code.equals(errorInfo.error_code)) {
                errorInfo.error_msg = item.error_msg;
                errorInfo.error_backup = item.error_backup;
                hasItem = true;
                break;
            }
        }

        // Unmatched codes keep whatever message fields the constructor set and are flagged with
        // response_code 1; matched ones keep the constructor's response_code.
        if (!hasItem) {
            errorInfo.response_code = 1;
            return errorInfo;
        }
        return errorInfo;
    }

    public ErrorInfo getErrorInfo(Context context, String code) {
        // Same lookup as the byte overload, but the code is given directly instead of being taken
        // from bytes.
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.error_code = code;
        if (errorInfoList == null) {
            errorInfoList = getItems(context);
        }
        else if(errorInfoList.size() ==0){
            errorInfoList = getItems(context);
        }

        boolean hasItem = false;
        for (int i=0; i<errorInfoList.size(); i++) {
            ErrorInfo item = errorInfoList.get(i);
            if (item.error_code.equals(errorInfo.error_code)) {
                errorInfo.error_msg = item.error_msg;
                errorInfo.error_backup = item.error_backup;
                hasItem = true;
                break;
            }
        }

        if (!hasItem) {
            errorInfo.response_code = 1;
            return errorInfo;
        }
        return errorInfo;
    }

    private List<ErrorInfo> getItems(Context context) {
        List<ErrorInfo> itemList = new ArrayList<>();
        // Example: if the resource value is abc, the file read through the class loader is
        // assets/tpms_error_abc.json.
        String tpms = context.getString(R.string.tpms_error);
        String fileName = "tpms_error_"+tpms;

        try {
            String path = "assets" + '/' + fileName + ".json";
            InputStream stream = context.getClassLoader().getResourceAsStream(path);
            // A missing asset yields an empty list rather than null, which the lookups treat as
            // not loaded.
            if (stream == null) {
                return itemList;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));

            StringBuilder result = new StringBuilder();
            String line;
            // Lines are joined with no separator; for JSON this is harmless, since line breaks
            // only separate tokens.
            while ((line = br.readLine()) != null) {
                result.append(line);
            }

            stream.close();
            br.close();

            JSONObject object = null;
            try {
                object = new JSONObject(result.toString());
                JSONArray jsonArray = object.getJSONArray("items");

                for (int i=0; i<jsonArray.length(); i++ ) {
                    JSONObject item = jsonArray.getJSONObject(i);

                    // getString throws JSONException if any of the three keys is missing, which
                    // abandons the whole table and makes getItems return null.
                    String error_code = item.getString("error_code");
                    String error_msg = item.getString("error_msg");
                    String error_backup = item.getString("error_backup");

                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.error_code = error_code;
                    errorInfo.error_msg = error_msg;
                    errorInfo.error_backup = error_backup;

                    itemList.add(errorInfo);
                }

                return itemList;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException or JSONException, so callers then hold null rather
        // than an empty list.
        return null;
    }
}
