/*
 * Holds one vehicle brand read from JSON and written back to JSON, with a pinyin form computed
 * from the brand name through the Pinyin library.
 */
package com.elsavik.taibian.dataModels;

import com.github.promeg.pinyinhelper.Pinyin;

import java.io.Serializable;

import org.json.JSONObject;

public class BrandInfo implements Serializable
{
    public String brand_id;
    public String brand_num;
    public String brand_name;
    public String firstLetter;
    public String pinyin;

    public boolean checked;

    public BrandInfo(JSONObject jsonObject)
    {
        try
        {
            // Each getString throws if its key is missing, and the catch then leaves that field
            // and every later one null.
            this.brand_id = jsonObject.getString("brand_id");
            this.brand_num = jsonObject.getString("brand_num");
            this.brand_name = jsonObject.getString("brand_name");
            this.firstLetter = jsonObject.getString("firstLetter");
        }
        catch (Exception ex)
        {

        }
    }

    public BrandInfo()
    {
    }

    public String getFirstLetter()
    {
        return firstLetter;
    }

    public String getPinyin() {
        // Computed on each call, with "," between syllables; it does not read the pinyin field.
        return Pinyin.toPinyin(brand_name, ",");
    }

    public JSONObject getJsonObject()
    {
        try
        {
            // org.json drops a key whose value is null, so unset fields are left out of the object
            // rather than written as null. The method returns null only when building the object
            // throws.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("brand_id", this.brand_id);
            jsonObject.put("brand_num", this.brand_num);
            jsonObject.put("brand_name", this.brand_name);
            jsonObject.put("firstLetter", this.firstLetter);
            jsonObject.put("pinyin", this.pinyin);
            return jsonObject;
        }
        catch (Exception ex)
        {

        }
        return null;
    }
}
