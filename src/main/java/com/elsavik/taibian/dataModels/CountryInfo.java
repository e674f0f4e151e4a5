/*
 * Holds one country entry read from JSON, setting each field only when its key is present and not
 * null, and serializes it back under the same four keys.
 */
package com.elsavik.taibian.dataModels;

import org.json.JSONObject;

public class CountryInfo
{
    public String country_code;
    public String app_disp_name;
    public String file_name;
    public String country_remark;

    public CountryInfo(JSONObject jsonObject)
    {
        try
        {
            if (hasValidObject(jsonObject, "country_code"))
                this.country_code = jsonObject.getString("country_code");

            if (hasValidObject(jsonObject, "app_disp_name"))
                this.app_disp_name = jsonObject.getString("app_disp_name");

            if (hasValidObject(jsonObject, "file_name"))
                this.file_name = jsonObject.getString("file_name");

            if (hasValidObject(jsonObject, "country_remark"))
                this.country_remark = jsonObject.getString("country_remark");
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Null fields are left out of the output because org.json removes a key put with null. "" is
     * returned only if building the object fails.
     */
    public String getJsonString()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("country_code", country_code);
            jsonObject.put("app_disp_name", app_disp_name);
            jsonObject.put("file_name", file_name);
            jsonObject.put("country_remark", country_remark);

            return jsonObject.toString();
        }
        catch (Exception ex)
        {

        }

        return "";
    }

    /**
     * True only when the key exists and does not hold JSON null. A missing key therefore leaves
     * its field null instead of throwing.
     */
    private boolean hasValidObject(JSONObject jsonObject, String key)
    {
        boolean result = false;
        if (jsonObject.has(key))
        {
            if (!jsonObject.isNull(key))
            {
                result = true;
            }
        }

        return result;
    }

    public String getDisplayCode()
    {
        // Wraps the code in parentheses: "US" gives "(US)", and a null code gives "(null)".
        return String.format("(%s)", this.country_code);
    }
}
