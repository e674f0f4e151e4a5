/*
 * Tracks the per-item state of one programming run: sensor ID, step, auto state, progress and
 * error.
 */
package com.elsavik.taibian.dataModels;

import com.elsavik.taibian.enums.AutoState;
import com.elsavik.taibian.enums.ProgrammingStep;

public class ProgrammingInfo {

	public String title;
	public String id;
	public String psn;
	public ErrorInfo errorInfo;
	public AutoState autoState = AutoState.AutoState_None;
	public ProgrammingStep programmingStep = ProgrammingStep.STEP_NONE;
	//进度
	public float			progress;
	public int itemId;
	public String errMsg = "";
	
	public boolean checked;

	public int result = 0;

	public int sensorProgramProcess;

	/**
	 * Clears the run state for a new attempt but keeps title, itemId, checked, result, errMsg and
	 * sensorProgramProcess.
	 */
	public void resetValues()
	{
		id = "";
		psn = "";
		autoState = AutoState.AutoState_None;
		programmingStep = ProgrammingStep.STEP_NONE;
		errorInfo = null;
		progress = 0;
	}
}
