/*
 * Holds the identification results of one unit as a mutable bean: software and hardware part and
 * version numbers, coding data, system name, a fingerprint and several integer flags and indices.
 * Each field has a plain getter and setter with no checks. Callers fill the fields step by step
 * and read them back in any order.
 */
package de.daldazo.ecf.internal;

import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;

public class DataID2000v2 {
	/**
	 * Starts false, and nothing in this class sets it, so a caller has to set it once the other
	 * fields are filled.
	 */
	private boolean identificationComplete = false;
	/**
	 * The string fields start as null, not empty, so readers must handle null until a setter has
	 * run.
	 */
	private String partNumberSW = null;
	private String partNumberHW = null;
	private String versionSW = null;
	private String versionHW = null;
	private int codingTable = 0;
	private String codingValue = null;
	private int codingValueMax = 0;
	private String systemName = null;
	/**
	 * A new default Fingerprint is created for each instance, so getFingerprint returns null only
	 * if a caller passes null to setFingerprint. That default reports isValid as false and shows
	 * dash-filled code strings.
	 */
	private IFingerprint fingerprint = new Fingerprint();
	private boolean inCompound = false;
	private int flashable = 0;
	private int programmingState = 0;
	private int subSysIndex = 0;
	
	public int getCodingTable() {
		return codingTable;
	}

	public void setCodingTable(int codingTable) {
		this.codingTable = codingTable;
	}

	public String getCodingValue() {
		return codingValue;
	}

	public void setCodingValue(String codingValue) {
		this.codingValue = codingValue;
	}

	public int getCodingValueMax() {
		return codingValueMax;
	}

	public void setCodingValueMax(int codingValueMax) {
		this.codingValueMax = codingValueMax;
	}

	public int getFlashable() {
		return flashable;
	}

	public void setFlashable(int flashable) {
		this.flashable = flashable;
	}

	public boolean isIdentificationComplete() {
		return identificationComplete;
	}

	public void setIdentificationComplete(boolean identificationComplete) {
		this.identificationComplete = identificationComplete;
	}

	public boolean isInCompound() {
		return inCompound;
	}

	public void setInCompound(boolean inCompound) {
		this.inCompound = inCompound;
	}


	public String getPartNumberHW() {
		return partNumberHW;
	}

	public void setPartNumberHW(String partNumberHW) {
		this.partNumberHW = partNumberHW;
	}

	public String getPartNumberSW() {
		return partNumberSW;
	}

	public void setPartNumberSW(String partNumberSW) {
		this.partNumberSW = partNumberSW;
	}

	public int getProgrammingState() {
		return programmingState;
	}

	public void setProgrammingState(int programmingState) {
		this.programmingState = programmingState;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getVersionHW() {
		return versionHW;
	}

	public void setVersionHW(String versionHW) {
		this.versionHW = versionHW;
	}

	public String getVersionSW() {
		return versionSW;
	}

	public void setVersionSW(String versionSW) {
		this.versionSW = versionSW;
	}

	public IFingerprint getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(IFingerprint fingerprint) {
		this.fingerprint = fingerprint;
	}

	public int getSubSysIndex() {
		return subSysIndex;
	}

	public void setSubSysIndex(int subSysIndex) {
		this.subSysIndex = subSysIndex;
	}

}
