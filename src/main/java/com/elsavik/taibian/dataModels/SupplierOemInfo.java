/*
 * Holds a supplier, its OEM, a country code and a creation time, with no parsing or behaviour of
 * its own.
 */
package com.elsavik.taibian.dataModels;

import java.io.Serializable;

public class  SupplierOemInfo implements Serializable {

	public String supplier;                    //供应商
	
	public String oem;              //所属OEM

	public String country_code;          //国家

	public long createTime;               //创建时间
}
