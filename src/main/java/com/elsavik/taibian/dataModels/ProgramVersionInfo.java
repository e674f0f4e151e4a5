/*
 * Holds one program version read from JSON.
 */
package com.elsavik.taibian.dataModels;

import org.json.JSONObject;

//程序版本
public class ProgramVersionInfo {
    public int version_id;        //版本Id
    public String version_name;       //程序版本
    public int version_code;        //版本号
    public String release_date;   //发布日期

    public ProgramVersionInfo()
    {

    }


    /**
     * All four keys are required and read in order; the first missing or mistyped one ends
     * parsing, leaving it and the later fields at their defaults.
     */
    public ProgramVersionInfo(JSONObject object) {
        try {
            version_id = object.getInt("version_id");
            version_name = object.getString("version_name");
            version_code =  object.getInt("version_code");
            release_date = object.getString("release_date");
        }
        catch (Exception e)
        {

        }
    }
}
