/*
 * Pairs a display title and value with a selection flag.
 */
package com.elsavik.taibian.dataModels;

public class  SensorInfo {

	public String title;
	
	public String value;
	
	public boolean checked;
}
