/*
 * Reads a disclaimer's id, title and content from JSON. A missing key stops reading, so that field
 * and any later ones stay null.
 */
package com.elsavik.taibian.dataModels;

import org.json.JSONObject;

public class DisclaimeInfo
{
    public String disclaimers_id;
    public String disclaimers_title;
    public String disclaimers_content;

    public DisclaimeInfo(JSONObject jsonObject)
    {
        try
        {
            this.disclaimers_id = jsonObject.getString("disclaimers_id");
            this.disclaimers_title = jsonObject.getString("disclaimers_title");
            this.disclaimers_content = jsonObject.getString("disclaimers_content");
        }
        catch (Exception ex)
        {

        }
    }
}
