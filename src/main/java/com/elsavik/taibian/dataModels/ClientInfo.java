/*
 * Reads a client record from JSON, setting each field only when its key is present and not null,
 * so absent keys keep the declared defaults.
 */
package com.elsavik.taibian.dataModels;

import org.json.JSONObject;

public class ClientInfo
{
    public String client_id;
    public String client_code;
    public int state;

    /**
     * Defaults to 1; isReachCancelTime treats only the value 2 as reached.
     */
    public int client_cancel_time = 1;
    public String cancel_time = "";

    /**
     * The JSON constructor does not read this field, so there it keeps its empty default.
     */
    public String sn = "";
    public int check_pwd;

    public ClientInfo(JSONObject jsonObject)
    {
        try
        {
            if (hasValidObject(jsonObject, "client_id"))
                this.client_id = jsonObject.getString("client_id");

            if (hasValidObject(jsonObject, "client_code"))
                this.client_code = jsonObject.getString("client_code");

            if (hasValidObject(jsonObject, "state"))
                this.state = jsonObject.getInt("state");

            // A present key that holds a non-number still makes getInt throw, and the catch then
            // skips every later field.
            if (hasValidObject(jsonObject, "client_cancel_time"))
            {
                this.client_cancel_time = jsonObject.getInt("client_cancel_time");
            }

            if (hasValidObject(jsonObject, "cancel_time"))
            {
                this.cancel_time = jsonObject.getString("cancel_time");
            }
            if (hasValidObject(jsonObject, "check_pwd"))
            {
                this.check_pwd = jsonObject.getInt("check_pwd");
            }
        }
        catch (Exception ex)
        {

        }
    }

    public ClientInfo()
    {
    }

    /**
     * True only when the key exists and its value is not JSON null.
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

    public boolean isReachCancelTime()
    {
        if (this.client_cancel_time == 2)
            return true;

        return false;
    }
}
