/*
 * Describes one server, its address, port and region name, read from JSON with every key optional.
 */
package com.elsavik.taibian.dataModels;

import org.json.JSONObject;

public class ServerInfo
{
    public String address;	// 服务器地址
    public int port;
    public String name;	// 区域名称
    public int index;		// 当前索引

    public ServerInfo()
    {

    }

    /**
     * A missing port stays 0; index is not read from JSON and stays 0 until set directly.
     */
    public ServerInfo(JSONObject object) {
        try {
            if (hasValidObject(object, "name"))
                name =  object.getString("name");

            if (hasValidObject(object, "address"))
                address =  object.getString("address");

            if (hasValidObject(object, "port"))
                port =  object.getInt("port");
        }
        catch (Exception e)
        {

        }
    }

    /**
     * True only when the key exists and is not JSON null, so absent and explicit-null keys are
     * treated alike.
     */
    private boolean hasValidObject(JSONObject dict, String name)
    {
        return dict.has(name) && !dict.isNull(name);
    }
}
