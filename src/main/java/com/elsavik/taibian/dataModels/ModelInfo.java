/*
 * Holds one vehicle model read from JSON and derives pinyin text and an index letter from its
 * name.
 */
package com.elsavik.taibian.dataModels;

import android.text.TextUtils;

import com.github.promeg.pinyinhelper.Pinyin;

import java.io.Serializable;

import org.json.JSONObject;

public class ModelInfo implements Serializable
{
    public String brand_id;
    public String model_num;
    public String model_id;
    public String model_name;
    public boolean checked;

    public ModelInfo(JSONObject jsonObject)
    {
        try
        {
            // A missing key stops reading and leaves that field and any later ones null.
            this.brand_id = jsonObject.getString("brand_id");
            this.model_num = jsonObject.getString("model_num");
            this.model_id = jsonObject.getString("model_id");
            this.model_name = jsonObject.getString("model_name");
        }
        catch (Exception ex)
        {

        }
    }

    public ModelInfo()
    {
    }

    public String getFirstLetter()
    {
        // Returns "#" when the name or its pinyin is empty. Otherwise it returns the first
        // character of the pinyin, upper-cased, so pinyin starting with "b" gives "B".
        String pinyin = "#";
        if (!TextUtils.isEmpty(this.model_name))
        {
            String result = Pinyin.toPinyin(this.model_name, ",");
            if (!TextUtils.isEmpty(result))
            {
                pinyin = result.substring(0, 1);
                pinyin = pinyin.toUpperCase();
            }
        }

        return pinyin;
    }

    public String getPinyin() {
        // Unlike getFirstLetter, this does not check for an empty name first.
        return Pinyin.toPinyin(model_name, ",");
    }
}
