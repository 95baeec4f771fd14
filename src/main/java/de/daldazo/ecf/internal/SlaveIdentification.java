/*
 * Mutable holder for one subsystem's identification strings (software and hardware part numbers
 * and versions, coding value and system identification) plus an int index; it does no parsing or
 * checking of its own.
 */
package de.daldazo.ecf.internal;

/**
 *
 * Holds slave control unit identification data
 *
 */
public class SlaveIdentification {

	/**
	 * Defaults to 0, so an unset index cannot be told apart from a real index 0.
	 */
	private int subSysIndex = 0;
	/**
	 * Each string field starts as null, which callers must treat as absent.
	 */
	private String partNumberSW = null;
	private String partNumberHW = null;
	private String versionSW = null;
	private String versionHW = null;
	private String codingValue = null;
	private String systemIdentification = null;

	public String getCodingValue() {
		return this.codingValue;
	}

	public void setCodingValue(String codingValue) {
		this.codingValue = codingValue;
	}

	public String getPartNumberHW() {
		return this.partNumberHW;
	}

	public void setPartNumberHW(String partNumberHW) {
		this.partNumberHW = partNumberHW;
	}

	public String getPartNumberSW() {
		return this.partNumberSW;
	}

	public void setPartNumberSW(String partNumberSW) {
		this.partNumberSW = partNumberSW;
	}

	public int getSubSysIndex() {
		return this.subSysIndex;
	}

	public void setSubSysIndex(int subSysIndex) {
		this.subSysIndex = subSysIndex;
	}

	public String getSystemIdentification() {
		return this.systemIdentification;
	}

	/**
	 * The parameter name differs from the field, but the value is stored unchanged as the system
	 * identification.
	 */
	public void setSystemIdentification(String systemName) {
		this.systemIdentification = systemName;
	}

	public String getVersionHW() {
		return this.versionHW;
	}

	public void setVersionHW(String versionHW) {
		this.versionHW = versionHW;
	}

	public String getVersionSW() {
		return this.versionSW;
	}

	public void setVersionSW(String versionSW) {
		this.versionSW = versionSW;
	}
}
