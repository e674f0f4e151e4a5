/*
 * Reads indirect_id and indirect_des from JSON. If indirect_id is missing or not a number,
 * indirect_des is not read and stays null.
 */
package com.elsavik.taibian.dataModels;

import org.json.JSONObject;

public class IndirectInfo
{
    public int indirect_id;
    public String indirect_des;

    public IndirectInfo(JSONObject jsonObject)
    {
        try
        {
            this.indirect_id = jsonObject.getInt("indirect_id");
            this.indirect_des = jsonObject.getString("indirect_des");
        }
        catch (Exception ex)
        {

        }
    }

    public IndirectInfo()
    {
    }
}
