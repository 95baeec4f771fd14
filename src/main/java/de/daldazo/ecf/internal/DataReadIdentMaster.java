/*
 * Carries the identification strings of a master unit together with a Fingerprint2000. All fields
 * start null, and the setters store values unchecked.
 */
package de.daldazo.ecf.internal;

import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;

public class DataReadIdentMaster {
	private String partNumberSW = null;
	private String partNumberHW = null;
	private String versionSW = null;
	private String versionHW = null;
	private String codingValue = null;
	private String systemIdentification = null;
	/**
	 * Typed as Fingerprint2000, so setFingerprint accepts only that subtype while getFingerprint
	 * widens it to IFingerprint. There is no default here, unlike DataID2000v2, so getFingerprint
	 * returns null until it is set.
	 */
	private Fingerprint2000 fingerprint = null;

	public String getCodingValue() {
		return codingValue;
	}

	public void setCodingValue(String codingValue) {
		this.codingValue = codingValue;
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

	public String getSystemIdentification() {
		return systemIdentification;
	}

	public void setSystemIdentification(String systemIdentification) {
		this.systemIdentification = systemIdentification;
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

	public void setFingerprint(Fingerprint2000 fingerprint) {
		this.fingerprint = fingerprint;
	}

}
