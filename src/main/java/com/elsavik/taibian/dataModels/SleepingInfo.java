/*
 * Pairs a display title with an integer value and a selection flag.
 */
package com.elsavik.taibian.dataModels;

public class  SleepingInfo {

	public String title;
	
	public int value;

	public boolean checked;
}
