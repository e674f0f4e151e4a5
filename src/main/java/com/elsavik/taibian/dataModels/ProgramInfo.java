/*
 * Holds a program release read from JSON; every key is optional, and parse errors are swallowed.
 */
package com.elsavik.taibian.dataModels;

import org.json.JSONObject;

public class ProgramInfo {
    public String version_name;       //程序版本
    public String release_date;
    public int version_code;
    public String sn;          //SN号
    public String path;

    public ProgramInfo()
    {

    }

    /**
     * Missing keys leave null strings and a zero version_code; sn is not read here and stays null
     * unless set directly.
     */
    public ProgramInfo(JSONObject object) {
        try {
            if (hasValidObject(object, "path"))
                path =  object.getString("path");

            if (hasValidObject(object, "version_name"))
                version_name =  object.getString("version_name");

            if (hasValidObject(object, "version_code"))
                version_code =  object.getInt("version_code");

            if (hasValidObject(object, "release_date"))
                release_date = object.getString("release_date");
        }
        catch (Exception e)
        {

        }
    }

    private boolean hasValidObject(JSONObject dict, String name)
    {
        return dict.has(name) && !dict.isNull(name);
    }

}
