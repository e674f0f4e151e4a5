/*
 * Holds one OEM sensor configuration read from a server JSON object. It derives the hex ID length,
 * the first LF send setting, and an image URL on the DataManager's current server. Any exception
 * during parsing is swallowed, so the fields after a failing key keep their defaults.
 */
package com.elsavik.taibian.dataModels;

import android.text.TextUtils;

import com.elsavik.taibian.managers.DataManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class OEMInfo {

	public int supplier_id;        //供应商Id
	public String oem;				//所属OEM  OEM ID
	public String frequency;	//频率
	public String printing_num;		//打包编号
	public String oem_remark;   //备注
	public int is_open;          //是否开放
	public String digit_number;		//解码位数

	public String car_code = "";
	public String wakeup_number = "";

	public String LFSendCfg = "";
	public String RfRecCfg = "";
	public String RfSendCfg = "";
	public String SensorFw = "";
	public String SensorIdLength = "";
	public String SensorIdHead = "";
	public String id_format = "";    //原始长度/拟定长度

	public String protocol;//拟定协议

	public String img_path = "";

	public OEMInfo()
	{

	}

	/**
	 * Copies only the four config strings; every other field keeps its default.
	 */
	public OEMInfo(OEMInfo info)
	{
		LFSendCfg = info.LFSendCfg;
		RfRecCfg = info.RfRecCfg;
		RfSendCfg = info.RfSendCfg;
		SensorFw = info.SensorFw;
	}

	/**
	 * supplier_id, oem, frequency, printing_num, oem_remark and is_open must be present; the other
	 * keys are read only when present and non-null.
	 */
	public OEMInfo(JSONObject object) {
		try {
			supplier_id = object.getInt("supplier_id");
			oem = object.getString("oem");
			frequency = object.getString("frequency");
			printing_num = object.getString("printing_num");
			oem_remark = object.getString("oem_remark");

			if (hasValidObject(object, "car_code"))
				car_code = object.getString("car_code");

			is_open = object.getInt("is_open");

			if (hasValidObject(object, "digit_number"))
				digit_number = object.getString("digit_number");

			if (hasValidObject(object, "wakeup_number"))
			{
				wakeup_number = object.getString("wakeup_number");
				// A string holding the literal text null passes hasValidObject, so it is turned
				// into 0 here.
				if (wakeup_number.equals("null"))
					wakeup_number = "0";
			}

			if (hasValidObject(object, "LFSendCfg"))
				LFSendCfg = object.getString("LFSendCfg");

			if (hasValidObject(object, "RfRecCfg"))
				RfRecCfg = object.getString("RfRecCfg");

			if (hasValidObject(object, "RfSendCfg"))
				RfSendCfg = object.getString("RfSendCfg");

			if (hasValidObject(object, "SensorFw"))
				SensorFw = object.getString("SensorFw");

			if (hasValidObject(object, "SensorIdLength"))
				SensorIdLength = object.getString("SensorIdLength");

			if (hasValidObject(object, "SensorIdHead"))
				SensorIdHead = object.getString("SensorIdHead");

			if (hasValidObject(object, "id_format"))
				id_format = object.getString("id_format");

			if (hasValidObject(object, "img_path"))
				img_path = object.getString("img_path");
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Parses the part before the first comma, so "6,8" gives 6. A null digit_number gives 8, and a
	 * non-numeric first part throws NumberFormatException.
	 */
	public int getMaxLengthHex()
	{
		if (digit_number == null)
			return 8;

		String strSplit[] = digit_number.split(",");
		int countNumber = Integer.parseInt(strSplit[0]);

		return countNumber;
	}

	private boolean hasValidObject(JSONObject dict, String name)
	{
		return dict.has(name) && !dict.isNull(name);
	}

	/**
	 * With no colon the whole string comes back; an empty LFSendCfg gives an empty string.
	 */
	public String getFirstLFSendCfg()
	{
		String strSplit[] = LFSendCfg.split(":");
		String splitFirst = strSplit[0];
		return splitFirst;
	}

	public String getImageUrl()
	{
		ServerInfo sInfo = DataManager.getInstance().getServerInfo();
		// Built before the empty check, so getServerInfo must return a server even when img_path
		// is empty.
		String serverUrl = String.format("%s:%d", sInfo.address, sInfo.port);

		if (TextUtils.isEmpty(img_path))
			return null;

		// Only the last segment is kept: "a/b/c.png" becomes
		// address:port/uploads/program/oem_img/c.png. Empty tokens are dropped, so a path of only
		// slashes returns null.
		String strSplit[] = StringUtils.split(img_path, "/");

		if (strSplit.length > 0)
		{
			String url = String.format("%s%s%s", serverUrl, "/uploads/program/oem_img/", strSplit[strSplit.length - 1]);
			return url;
		}

		return null;
	}
}
