/*
 * Holds app release details read from a JSON object and writes them back as a JSON string with the
 * same keys.
 */
package com.elsavik.taibian.dataModels;

import org.json.JSONObject;

public class ConfigInfo
{
    public int app_number;
    public String app_name;
    public String version_name;
    public String version_code;
    public String update_content;
    public String update_history;
    public String release_date;
    public String size;
    public String file_url;
    public String enforce;
    public String minimum_system;

    public ConfigInfo(JSONObject jsonObject)
    {
        try
        {
            // Keys are read in order. A missing key, or an app_number that is not an integer,
            // makes the catch skip the rest, leaving those fields null.
            this.app_number = jsonObject.getInt("app_number");
            this.app_name = jsonObject.getString("app_name");
            this.version_name = jsonObject.getString("version_name");
            // Kept as a string, so it is never compared as a number here.
            this.version_code = jsonObject.getString("version_code");
            this.update_content = jsonObject.getString("update_content");
            this.update_history = jsonObject.getString("update_history");
            this.release_date = jsonObject.getString("release_date");
            this.size = jsonObject.getString("size");
            this.file_url = jsonObject.getString("file_url");
            this.enforce = jsonObject.getString("enforce");
            this.minimum_system = jsonObject.getString("minimum_system");
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Returns "" only if building the JSON throws. String fields that are null are left out of the
     * output, while app_number is always written.
     */
    public String getJsonString()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("app_number", this.app_number);
            jsonObject.put("app_name", this.app_name);
            jsonObject.put("version_name", this.version_name);
            jsonObject.put("version_code", this.version_code);
            jsonObject.put("update_content", this.update_content);
            jsonObject.put("update_history", this.update_history);
            jsonObject.put("release_date", this.release_date);
            jsonObject.put("size", this.size);
            jsonObject.put("file_url", this.file_url);
            jsonObject.put("enforce", this.enforce);
            jsonObject.put("minimum_system", this.minimum_system);

            return jsonObject.toString();
        }
        catch (Exception ex)
        {

        }

        return "";
    }
}
