/*
 * Holds one model year entry read from JSON and derives a pinyin string and an upper-case index
 * letter from its name.
 */
package com.elsavik.taibian.dataModels;

import android.text.TextUtils;

import com.github.promeg.pinyinhelper.Pinyin;

import java.io.Serializable;

import org.json.JSONObject;

public class  YearsInfo implements Serializable {

	public String years_id;      //年份ID
	public String brand_id;       //品牌ID
	public String model_id;       //车型ID
	public String years_name;          //年份
	public String years_num;       //标识符
	public boolean checked;

	public YearsInfo()
	{

	}

	/**
	 * All five keys are required; the first missing one stops parsing and leaves it and the later
	 * fields null.
	 */
	public YearsInfo(JSONObject object) {
		try {
						years_id = object.getString("years_id");
						brand_id = object.getString("brand_id");
						model_id = object.getString("model_id");
						years_name = object.getString("years_name");
						years_num =  object.getString("years_num");
			}
		catch (Exception e)
		{

		}
	}

	/**
	 * Returns # when years_name or its pinyin is empty, otherwise the first pinyin character
	 * upper-cased.
	 */
	public String getFirstLetter()
	{
		String pinyin;

		if (TextUtils.isEmpty(years_name))
			return "#";

		pinyin = Pinyin.toPinyin(years_name, ",");

		if (TextUtils.isEmpty(pinyin))
			return "#";

		String firstLetter = pinyin.substring(0, 1);
		
		return firstLetter.toUpperCase();
	}
	
	/**
	 * Unlike getFirstLetter, passes years_name on without an empty check.
	 */
	public String getPinyin()
	{
		return Pinyin.toPinyin(years_name, ",");
	}

}
