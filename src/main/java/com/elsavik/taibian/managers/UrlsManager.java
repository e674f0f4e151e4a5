/*
 * Supplies language-specific web links read from the bundled url_config.json. A single shared
 * instance loads the file's items array once; each getter then picks the item whose lang equals
 * the update_lang string resource and returns one field from it. A missing item or key yields an
 * empty string instead of an exception.
 */
package com.elsavik.taibian.managers;

import android.content.Context;

import com.elsavik.taibian.R;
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

public class UrlsManager {

    /**
     * Parsed config items; null until the first lookup, then reused.
     */
    private List<JSONObject> jsonObjectList;

    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile UrlsManager singleton = null;
    public static UrlsManager getInstance() {
        if (singleton == null) {
            synchronized (UrlsManager.class) {
                if (singleton == null) {
                    singleton = new UrlsManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Reads through the class loader and joins lines without separators, then returns each element
     * of the root items array; read or parse errors print a stack trace and return null.
     */
    private List<JSONObject> getItemsFromResource(Context context) {
        try {
            ClassLoader classLoader = context.getClassLoader();
            InputStream inputStream = classLoader.getResourceAsStream("assets/url_config.json");

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            StringBuilder stringBuilder = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            inputStream.close();

            bufferedReader.close();

            String jsonString = stringBuilder.toString();

            try {
                JSONObject rootObject = new JSONObject(jsonString);
                // getJSONArray throws when the root has no items array, which ends in the null
                // return.
                JSONArray itemsArray = rootObject.getJSONArray("items");

                List<JSONObject> jsonObjectList = new ArrayList<>();

                for (int i = 0; i < itemsArray.length(); i++) {
                    JSONObject itemObject = itemsArray.getJSONObject(i);
                    jsonObjectList.add(itemObject);
                }

                return jsonObjectList;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private JSONObject getCurrentDictionary() {
        Context context = ContextVal.getAppContext();

        // Loaded only on the first call; the language match below runs on every call, so a changed
        // locale is matched without reloading.
        if (this.jsonObjectList == null) {
            this.jsonObjectList = this.getItemsFromResource(context);
        }

        JSONObject targetObject = null;
        // For example, if update_lang resolves to en, the first item whose lang is en is chosen;
        // items without a lang key are skipped by the empty catch.
        String lang = context.getString(R.string.update_lang);

        for (int i = 0; i < this.jsonObjectList.size(); i++) {
            JSONObject temp = this.jsonObjectList.get(i);
            try {
                String language = temp.getString("lang");
                if (language.equals(lang)) {
                    targetObject = temp;
                    break;
                }
            } catch (Exception e) { }
        }

        // Null when no item matches, which each getter turns into an empty string.
        return targetObject;
    }

    public String getPrivacyUrl() {
        JSONObject dict = this.getCurrentDictionary();
        if (null == dict) {
            return "";
        }
        String url = "";
        try {
            // getString throws when the key is absent, so the catch falls through and the empty
            // default is returned.
            url = dict.getString("privacy");
            return url;
        } catch (Exception e) {

        }
        return url;
    }

    public String getTermsUrl() {
        JSONObject dict = this.getCurrentDictionary();
        if (null == dict) {
            return "";
        }
        String url = "";
        try {
            url = dict.getString("terms");
            return url;
        } catch (Exception e) {

        }
        return url;
    }

    public String getInstallUrl() {
        JSONObject dict = this.getCurrentDictionary();
        if (null == dict) {
            return "";
        }
        String url = "";
        try {
            url = dict.getString("install");
            return url;
        } catch (Exception e) {

        }
        return url;
    }

    public String getHelpUrl() {
        JSONObject dict = this.getCurrentDictionary();
        if (null == dict) {
            return "";
        }
        String url = "";
        try {
            url = dict.getString("help");
            return url;
        } catch (Exception e) {

        }
        return url;
    }

    public String getFaqUrl() {
        JSONObject dict = this.getCurrentDictionary();
        if (null == dict) {
            return "";
        }
        String url = "";
        try {
            url = dict.getString("faq");
            return url;
        } catch (Exception e) {

        }
        return url;
    }

    public String getConnectUrl() {
        JSONObject dict = this.getCurrentDictionary();
        if (null == dict) {
            return "";
        }
        String url = "";
        try {
            url = dict.getString("connect");
            return url;
        } catch (Exception e) {

        }
        return url;
    }

    /**
     * Same lookup pattern, reading the tigger key.
     */
    public String getTiggerUrl() {
        JSONObject dict = this.getCurrentDictionary();
        if (null == dict) {
            return "";
        }
        String url = "";
        try {
            url = dict.getString("tigger");
            return url;
        } catch (Exception e) {

        }
        return url;
    }

}
