/*
 * Holds one PARAMETER_DATA record: string attributes set through setters that match them by name,
 * and the body text kept both as given and as a byte array. The _asInt and _asLong getters convert
 * a stored string on each call. They return -1 whenever the conversion throws, so -1 also stands
 * for a null or unparsable value.
 */
package de.daldazo.ecf.utils.datarecordfileparser;

import de.daldazo.framework.utils.FrameworkUtils;

import java.io.ByteArrayOutputStream;
import java.util.StringTokenizer;

public class DataRecordParameterData {

	public DataRecordParameterData() {
	}

	private String diagnosticAddress       = null;

	private String startAddress            = null;

	private String prIdx                   = null;

	private String zdcName                 = null;

	private String zdcVersion              = null;

	private String login                   = null;

	private String loginIndex              = null;

	private byte[] dataByteField           = null;

	private String data                    = null;

	public String getData() {
		return data;
	}

	public byte[] getDataAsByteField() {
		return dataByteField;
	}

	/**
	 * Splits the text on commas, trims each token, converts it with FrameworkUtils.hexStringToInt
	 * and appends it as one byte, so three tokens give a three-byte array. StringTokenizer skips
	 * empty tokens between adjacent commas, and an empty string gives an empty array.
	 */
	public void setData(String dataString) {

		data = dataString;

		// A null string clears data but leaves dataByteField holding its earlier value.
		if (dataString == null)
			return;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		StringTokenizer st = new StringTokenizer(dataString, ",");

		while (st.hasMoreTokens()) {

			String token = st.nextToken().trim();

			int value = FrameworkUtils.hexStringToInt(token);

			// ByteArrayOutputStream.write keeps only the low eight bits of the int, so each token
			// ends up as exactly one byte.
			baos.write(value);

		}

		dataByteField = baos.toByteArray();

	}

	public String getDIAGNOSTIC_ADDRESS() {
		return diagnosticAddress;
	}

	public int getDIAGNOSTIC_ADDRESS_asInt() {

		int i = 0;

		try {
			i = FrameworkUtils.hexStringToInt(diagnosticAddress);
		} catch (Exception e) {
			i = -1;
		}

		return i;
	}

	public void setDIAGNOSTIC_ADDRESS(String diagnosticAddress) {
		this.diagnosticAddress = diagnosticAddress;
	}

	public String getLOGIN() {
		return login;
	}

	public int getLOGIN_asInt() {

		int i = 0;

		try {
			// Parses in base 10, unlike the address and index fields. Integer.parseInt throws on
			// null, so an unset login also yields -1.
			i = Integer.parseInt(login, 10);
		} catch (Exception e) {
			i = -1;
		}

		return i;
	}

	public void setLOGIN(String login) {
		this.login = login;
	}

	public String getLOGIN_IND() {
		return loginIndex;
	}

	public int getLOGIN_IND_asInt() {

		int i = 0;

		try {
			i = Integer.parseInt(loginIndex, 10);
		} catch (Exception e) {
			i = -1;
		}

		return i;
	}

	public void setLOGIN_IND(String loginIndex) {
		this.loginIndex = loginIndex;
	}

	public String getPR_IDX() {
		return prIdx;
	}

	public int getPR_IDX_asInt() {

		int i = 0;

		try {
			i = FrameworkUtils.hexStringToInt(prIdx);
		} catch (Exception e) {
			i = -1;
		}

		return i;
	}

	public void setPR_IDX(String prIdx) {
		this.prIdx = prIdx;
	}

	public String getSTART_ADDRESS() {
		return startAddress;
	}

	public long getSTART_ADDRESS_asLong() {
		long i = 0;

		try {
			// Uses the long conversion, so the start address may exceed int range.
			i = FrameworkUtils.hexStringToLong(startAddress);
		} catch (Exception e) {
			i = -1;
		}

		return i;
	}

	public void setSTART_ADDRESS(String startAddress) {
		this.startAddress = startAddress;
	}

	public String getZDC_NAME() {
		return zdcName;
	}

	public void setZDC_NAME(String zdcName) {
		this.zdcName = zdcName;
	}

	public String getZDC_VERSION() {
		return zdcVersion;
	}

	public void setZDC_VERSION(String zdcVersion) {
		this.zdcVersion = zdcVersion;
	}

}
