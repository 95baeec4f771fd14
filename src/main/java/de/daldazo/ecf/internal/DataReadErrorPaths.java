/*
 * A mutable record for one fault entry: number, total status, memory state and symptom as ints,
 * and MIL and test-finished as booleans. Setters store values unchecked, so any bit decoding into
 * these fields happens in the caller.
 */
package de.daldazo.ecf.internal;

/**
 * Data object of a read error path. The object encloses the fault number,
 * status flags and error symptom.
 */
public class DataReadErrorPaths {
	/**
	 * Ints default to 0 and booleans to false, so an entry that was never filled reads as fault
	 * number 0 with no flags set.
	 */
	private int fnrValue = 0;
	private int totalStatus = 0;
	private boolean milActive = false;
	private int memoryState = 0;
	private boolean testFinished = false;
	private int errorSymptom = 0;

	public int getFnrValue() {
		return fnrValue;
	}

	public void setFnrValue(int fnrValue) {
		this.fnrValue = fnrValue;
	}

	public int getTotalStatus() {
		return totalStatus;
	}

	public void setTotalStatus(int totalStatus) {
		this.totalStatus = totalStatus;
	}

	public boolean isMilActive() {
		return milActive;
	}

	public void setMilActive(boolean milActive) {
		this.milActive = milActive;
	}

	public int getMemoryState() {
		return memoryState;
	}

	public void setMemoryState(int memoryState) {
		this.memoryState = memoryState;
	}

	public boolean isTestFinished() {
		return testFinished;
	}

	public void setTestFinished(boolean testFinished) {
		this.testFinished = testFinished;
	}

	public int getErrorSymptom() {
		return errorSymptom;
	}

	public void setErrorSymptom(int errorSymptom) {
		this.errorSymptom = errorSymptom;
	}
	
}
