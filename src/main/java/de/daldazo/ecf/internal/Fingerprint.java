/*
 * Converts a workshop fingerprint between text and six packed bytes and splits it into device,
 * importer and workshop codes. Each constructor runs init, which sets the codes to -1 and their
 * strings to dashes; all but the default constructor then fill the bytes, code values, zero-padded
 * strings and fingerprintString through the build helpers. Most parse failures clear valid rather
 * than throw, so callers check isValid. A new form, marked by the top bit of byte 0 or given as 12
 * hex characters, takes its codes from WorkshopCode. An old form packs decimal codes into 21, 10
 * and 17 bits.
 */
package de.daldazo.ecf.internal;

import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Fingerprint implements IFingerprint {
	
	private static final Log LOG = LogFactory.getLog(Fingerprint.class);

	// Fingerprint-Modes
	public static final int MODE_NONE = 0;
	public static final int MODE_1281 = 1;
	public static final int MODE_2000 = 2;

	private boolean valid;
	/**
	 * getAsBytes returns this same array, so writes through it change the bytes without updating
	 * the codes or strings.
	 */
	private final byte[] fingerprintBytes = new byte[6];
	private String fingerprintString = "";
	private boolean newFingerprint;
	private int deviceCodeValue;
	private String deviceCodeString;
	private int importerCodeValue;
	private String importerCodeString;
	private int workshopCodeValue;
	private String workshopCodeString;

	private static final boolean CHECK_RANGES = true;

	/**
	 * Leaves valid and the bytes untouched. The value -1 marks "no value", which buildNumberString
	 * turns into dashes.
	 */
	private void init() {
		// Initialisiere alle Variablen
		fingerprintString = "";
		deviceCodeValue = -1;
		deviceCodeString = "------";
		importerCodeValue = -1;
		importerCodeString = "---";
		workshopCodeValue = -1;
		workshopCodeString = "-----";
	}

	public Fingerprint() {
		init();
		setFingerprintValid(false);
	}

	public Fingerprint(final String fingerprintString, final int mode) {

		// Valid starts true, so each path below can only clear it. In MODE_2000, 12 characters are
		// read as hex, 13 as old text with a five-digit device code and 14 as old text with a
		// six-digit one; any other length is invalid.
		setFingerprintValid(true);
		init();
		if (fingerprintString == null)
			setFingerprintValid(false);
		else {
			if (mode == MODE_2000) {
				switch (fingerprintString.length()) {
				case 12: // Neue
					buildNewFingerprintBytes(fingerprintString);
					break;
				case 13: // Basler
				case 14: // Schaltbild
					buildOldFingerprintBytes(fingerprintString);
					break;
				default:
					setFingerprintValid(false);
					break;
				}
			} else {
				// Other modes also read 12 characters as hex. The remaining lengths from 5 to 14
				// go to the 1281 parser without range checks, and all other lengths are invalid.
				final int fpLen = fingerprintString.length();
				if (fpLen == 12) {
					buildNewFingerprintBytes(fingerprintString);
				} else if ((fpLen >= 5) && (fpLen <= 14)) {
					build1281Fingerprint(fingerprintString);
				} else {
					setFingerprintValid(false);
				}
			}
		}
	}

	public Fingerprint(final byte[] fingerprintBytes) {

		setFingerprintValid(true);
		init();

		// Exactly six bytes are required, and they are copied in.
		if (fingerprintBytes == null || fingerprintBytes.length != 6) {
			setFingerprintValid(false);
		} else {

			for (int i = 0; i < 6; i++)
				this.fingerprintBytes[i] = fingerprintBytes[i];

			// A set top bit in byte 0 marks the new form. Old-form bytes pack the device code in
			// 21 bits, the importer code in 10 and the workshop code in 17. For example, 00 01 08
			// 03 00 0A gives device 32 + 1 = 33, importer 1 and workshop 65536 + 10 = 65546, with
			// the text "00003300165546".
			if ((this.fingerprintBytes[0] & 0x80) != 0) {
				// Neuer Fingerabdruck
				newFingerprint = true;
				buildNewFingerprintString();
			} else {
				// Alter Fingerabdruck
				newFingerprint = false;
				deviceCodeValue = (FrameworkUtils
						.unsignedByteToInt(this.fingerprintBytes[0]) << 13)
						+ (FrameworkUtils
								.unsignedByteToInt(this.fingerprintBytes[1]) << 5)
						+ (FrameworkUtils
								.unsignedByteToInt(this.fingerprintBytes[2]) >> 3);
				importerCodeValue = ((FrameworkUtils
						.unsignedByteToInt(this.fingerprintBytes[2]) & 0x07) << 7)
						+ (FrameworkUtils
								.unsignedByteToInt(this.fingerprintBytes[3]) >> 1);
				workshopCodeValue = ((FrameworkUtils
						.unsignedByteToInt(this.fingerprintBytes[3]) & 0x01) << 16)
						+ (FrameworkUtils
								.unsignedByteToInt(this.fingerprintBytes[4]) << 8)
						+ FrameworkUtils
								.unsignedByteToInt(this.fingerprintBytes[5]);
				buildOldFingerprintString();
			}
		}
	}

	public Fingerprint(final byte[] fingerprintBytes, final int mode) {
		// mode is not used

		setFingerprintValid(true);
		init();

		if (fingerprintBytes == null || fingerprintBytes.length != 3)
			setFingerprintValid(false);
		else {

			for (int i = 0; i < 3; i++)
				this.fingerprintBytes[i] = fingerprintBytes[i];

			newFingerprint = false;
			// Only the workshop code is decoded. For example, 01 00 0A gives 65546 and the text
			// "---------65546", and bytes 3 to 5 stay zero.
			workshopCodeValue = ((FrameworkUtils
					.unsignedByteToInt(this.fingerprintBytes[0]) & 0x01) << 16)
					+ (FrameworkUtils
							.unsignedByteToInt(this.fingerprintBytes[1]) << 8)
					+ FrameworkUtils
							.unsignedByteToInt(this.fingerprintBytes[2]);

			buildOldFingerprintString();
		}
	}

	private void buildNewFingerprintString() {

		final WorkshopCode wsc = new WorkshopCode(fingerprintBytes);

		deviceCodeValue = wsc.getDeviceId();
		importerCodeValue = wsc.getImporterId();
		workshopCodeValue = wsc.getDealerId();
		buildStringsFromValues();

		fingerprintString = "";
		for (int i = 0; i < 6; i++) {
			// Masking after the shift drops the sign extension of a negative byte, so 0x8A yields
			// "8A".
			final int highNibble = (fingerprintBytes[i] >> 4) & 0x0f;
			final char hc = getAsciiByteFromNibble(highNibble);
			fingerprintString += hc;

			final int lowNibble = fingerprintBytes[i] & 0x0f;
			final char lc = getAsciiByteFromNibble(lowNibble);
			fingerprintString += lc;
		}
	}

	private char getAsciiByteFromNibble(final int nibble) {
		if (nibble >= 0 && nibble <= 9)
			return (char) ('0' + nibble);
		else
			return (char) ('A' + nibble - 10);
	}

	/**
	 * Baut einen String aus der übergebenen Zahl und setzt ihn auf die
	 * angegebene Länge mit Nullen auf
	 */
	private String buildNumberString(final int value, final int minLength) {

		String temp = "";
		// -1 becomes minLength dashes. Other values get leading zeros but are never shortened; for
		// example, 7 at width 3 gives "007".
		if (value != -1) {
			temp = Integer.toString(value);
			while (temp.length() < minLength) {
				temp = "0".concat(temp);
			}
		} else {
			temp = "------------".substring(0, minLength);
		}
		return temp;
	}

	private void buildOldFingerprintString() {
		buildStringsFromValues();
		fingerprintString = deviceCodeString + importerCodeString
				+ workshopCodeString;
	}

	private final void buildStringsFromValues() {
		setDeviceCodeString(buildNumberString(deviceCodeValue, 6));
		importerCodeString = buildNumberString(importerCodeValue, 3);
		workshopCodeString = buildNumberString(workshopCodeValue, 5);
	}

	private final void buildOldFingerprintBytes(final String fingerprintStr) {

		// Prüfen, wo die einzelnen Bestandteile beginnen
		int lenOfFP = fingerprintStr.length();
		// In the 13-character form the device code starts at 0 (five digits), the importer code at
		// 5 and the workshop code at 8. The 14-character form widens the device code to six digits
		// and shifts the rest by one.
		int startPosDeviceCode = 0;
		int lenOfDeviceCode = 5;
		int startPosImporterCode = 5;
		int lenOfImporterCode = 3;
		int startPosWorkshopCode = 8;
		int lenOfWorkshopCode = 5;

		// Schaltbild - Fingerabdruck
		if (lenOfFP == 14) {
			lenOfDeviceCode = 6;
			startPosImporterCode = 6;
			startPosWorkshopCode = 9;
		}

		fingerprintString = new String(fingerprintStr);
		newFingerprint = false;

		final byte[] tmpBuff = fingerprintStr.getBytes();
		// Any non-digit character makes the method return at once, with valid false and the bytes
		// still zero.
		for (int i = 0; i < lenOfFP; i++) {
			if ((tmpBuff[i] < '0') || (tmpBuff[i] > '9')) {
				setFingerprintValid(false);
				return;
			}
		}
		try {
			setDeviceCodeString(new String(FrameworkUtils.datacopy(
					fingerprintStr.getBytes(), startPosDeviceCode,
					lenOfDeviceCode)));
			int value = Integer.valueOf(getDeviceCodeString());
			deviceCodeValue = value;
			value <<= 3;
			fingerprintBytes[0] = (byte) (value >> 16);
			fingerprintBytes[1] = (byte) (value >> 8);
			fingerprintBytes[2] = (byte) value;
		} catch (final NumberFormatException ex) {
			setFingerprintValid(false);
		}

		// These steps must keep this order, because each one ORs into a byte that the previous
		// step wrote. Device 33 << 3 = 264 gives 00 01 08; importer 1 << 1 sets byte 3 to 02;
		// workshop 65546 ORs its bit 16 into byte 3 and fills 00 0A.
		try {
			importerCodeString = new String(FrameworkUtils.datacopy(
					fingerprintStr.getBytes(), startPosImporterCode,
					lenOfImporterCode));
			int value = Integer.valueOf(importerCodeString);
			importerCodeValue = value;
			value <<= 1;
			fingerprintBytes[2] |= (byte) (value >> 8);
			fingerprintBytes[3] = (byte) value;
		} catch (final NumberFormatException ex) {
			setFingerprintValid(false);
		}
		try {
			workshopCodeString = new String(FrameworkUtils.datacopy(
					fingerprintStr.getBytes(), startPosWorkshopCode,
					lenOfWorkshopCode));
			int value = Integer.valueOf(workshopCodeString);
			workshopCodeValue = value;
			fingerprintBytes[3] |= (byte) (value >> 16);
			fingerprintBytes[4] = (byte) (value >> 8);
			fingerprintBytes[5] = (byte) value;
		} catch (final NumberFormatException ex) {
			setFingerprintValid(false);
		}

		// The range checks run even after a parse failure, on whatever values were stored.
		checkOldRanges(lenOfFP);

	}

	private void build1281Fingerprint(final String fingerprintStr) {
		// Codes are read from the end of the text. The workshop code comes from the last five
		// characters and the importer code from the three before them; the device code comes from
		// the first five or six characters only for lengths 13 and 14.
		deviceCodeValue = -1;
		if (fingerprintStr.length() == 13 || fingerprintStr.length() == 14) {
			int len = 5;
			if (fingerprintStr.length() == 14) {
				len = 6;
			}
			final String temp = new String(FrameworkUtils.datacopy(
					fingerprintStr.getBytes(), 0, len));
			try {
				deviceCodeValue = Integer.valueOf(temp);
			} catch (final NumberFormatException e) {
				LOG.error("Invalid 1281-DeviceCode");
			}
		}

		importerCodeValue = -1;
		if (fingerprintStr.length() >= 8) {
			final String temp = new String(FrameworkUtils.datacopy(
					fingerprintStr.getBytes(), fingerprintStr.length() - 8, 3));
			try {
				importerCodeValue = Integer.valueOf(temp);
			} catch (final NumberFormatException e) {
				LOG.error("Invalid 1281-ImporterCode");
			}
		}

		workshopCodeValue = -1;
		{
			String temp;
			if (fingerprintStr.length() >= 5) {
				temp = new String(FrameworkUtils.datacopy(
						fingerprintStr.getBytes(),
						fingerprintStr.length() - 5, 5));
			} else {
				temp = new String(FrameworkUtils.datacopy(
						fingerprintStr.getBytes(), 0, fingerprintStr.length()));
			}
			// Only a bad workshop code clears valid; failures in the device or importer code are
			// logged and leave those codes at -1. For example, "00165546" gives "------00165546",
			// and no bytes are filled.
			try {
				workshopCodeValue = Integer.valueOf(temp);
			} catch (final NumberFormatException e) {
				setFingerprintValid(false);
				LOG.error("Invalid 1281-WorkshopCode");
			}
		}
		buildOldFingerprintString();
	}

	/**
	 * Zero always fails. The device limit is 999999 for 14 characters and 30000 otherwise, the
	 * importer limit is 999 and the workshop limit is 99999. For example, "3000100100001" fails on
	 * device code 30001.
	 */
	private void checkOldRanges(final int lenOfFP) {

		if (CHECK_RANGES) {
			if (lenOfFP == 14) {
				// Schaltbild
				if ((deviceCodeValue <= 0) || (deviceCodeValue > 999999)) {
					setFingerprintValid(false);
				}
			} else {
				// Basler, Standard
				if ((deviceCodeValue <= 0) || (deviceCodeValue > 30000)) {
					setFingerprintValid(false);
				}
			}
			if ((importerCodeValue <= 0) || (importerCodeValue > 999)) {
				setFingerprintValid(false);
			}
			if ((workshopCodeValue <= 0) || (workshopCodeValue > 99999)) {
				setFingerprintValid(false);
			}
		}
	}

	private int getNibble(final int nibble) {
		// Treats any non-digit as an uppercase letter counted from 'A', so isHexDigit must pass
		// first.
		if (nibble >= 48 && nibble <= 57) {
			return nibble - 48;
		} else
			return (nibble - 65) + 10;
	}

	private byte getByte(final int highNibble, final int lowNibble) {
		return (byte) ((getNibble(highNibble) << 4) | getNibble(lowNibble));
	}

	private final boolean isHexDigit(final byte c) {
		return ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F'));
	}

	private final void buildNewFingerprintBytes(final String fingerprintStr) {

		// The text is uppercased first so that lowercase hex passes the check. newFingerprint is
		// set true whatever the top bit of the first byte is.
		fingerprintString = fingerprintStr.toUpperCase();
		newFingerprint = true;

		final byte[] tmpBuff = fingerprintString.getBytes();
		for (int i = 0; i < fingerprintStr.length(); i++) {
			if (!isHexDigit(tmpBuff[i])) {
				setFingerprintValid(false);
				return;
			}
		}

		// For example, "8A0102030405" gives the bytes 8A 01 02 03 04 05. The ids come from a
		// WorkshopCode built from the string, not from these bytes.
		for (int t = 0; t < 6; t++) {
			fingerprintBytes[t] = getByte(tmpBuff[t * 2], tmpBuff[t * 2 + 1]);
		}

		final WorkshopCode wsc = new WorkshopCode(fingerprintString);
		deviceCodeValue = wsc.getDeviceId();
		importerCodeValue = wsc.getImporterId();
		workshopCodeValue = wsc.getDealerId();

		buildStringsFromValues();
	}

	public boolean isValid() {
		return valid;
	}

	private final void setFingerprintValid(final boolean fingerprintValid) {
		this.valid = fingerprintValid;
	}

	public void logFingerprint() {
		LOG.info("valid  = " + valid);
		LOG.info("fingerprintString  = " + fingerprintString);
		LOG.info("fingerprintBytes   = "
				+ FrameworkUtils.getBytesAsHexdump(fingerprintBytes));
		LOG.info("isNewFingerprint   = " + isNewFingerprint());
		LOG.info("deviceCodeValue    = " + deviceCodeValue);
		LOG.info("deviceCodeString   =\"" + deviceCodeString + "\"");
		LOG.info("importerCodeValue  = " + importerCodeValue);
		LOG.info("importerCodeString =\"" + importerCodeString + "\"");
		LOG.info("workshopCodeValue  = " + workshopCodeValue);
		LOG.info("workshopCodeString =\"" + workshopCodeString + "\"");
	}

	public byte[] getAsBytes() {
		return fingerprintBytes;
	}

	@Override
	public String getAsString() {
		return fingerprintString;
	}

	public boolean isNewFingerprint() {
		return newFingerprint;
	}

	@Override
	public int getDeviceCode() {
		return deviceCodeValue;
	}

	public final String getDeviceCodeString() {
		return deviceCodeString;
	}

	@Override
	public int getImporterCode() {
		return importerCodeValue;
	}

	public String getImporterCodeString() {
		return importerCodeString;
	}

	@Override
	public int getWorkshopCode() {
		return workshopCodeValue;
	}

	public String getWorkshopCodeString() {
		return workshopCodeString;
	}

	public int getHelpCode(final int adjustmentValue) {
		int helpcode = 0;

		final byte[] dateBuffer = FrameworkUtils.getdate();

		final int monat = dateBuffer[1];
		int wochentag = dateBuffer[4];
		int tagesdatum = dateBuffer[0] * 10000;
		tagesdatum = tagesdatum + monat * 100;
		tagesdatum = tagesdatum + dateBuffer[2];
		final int betrieb = getWorkshopCode();
		final int importeur = getImporterCode();

		helpcode = adjustmentValue;

		if (dateBuffer[4] == 0) {
			// unser Wochentag == 0 Sonntag
			// Zertifikat-Wochentag == 1 Montag
			wochentag = 1;
		}

		// Example: with getdate elements 5, 3 and 7 at indices 0 to 2, element 4 equal to 2,
		// workshop 100, importer 4 and adjustment 50, ergebnis is 50407. zwischen is (2 - 3) * 4 =
		// -4, then (50 + 4) / 3 = 18, so the result is 50389.
		int ergebnis = tagesdatum + betrieb;
		int zwischen = wochentag - monat;

		// When element 4 is 0, both adjustments apply, so the weekday term becomes 1 - 1 = 0.
		if (dateBuffer[4] == 0) {
			// unser Wochentag == 0 Sonntag
			// Zertifikat-Wochentag == 1 Montag
			zwischen = zwischen - 1;
		}

		zwischen = zwischen * importeur;
		zwischen = helpcode - zwischen;
		// Integer division truncates toward zero, and a monat of 0 throws ArithmeticException.
		zwischen = zwischen / monat;
		ergebnis = ergebnis - zwischen;

		helpcode = ergebnis;

		return helpcode;
	}

	@Override
	public String toString() {
		return fingerprintString;
	}

	/**
	 * Pads the string to six characters with leading zeros and keeps null or longer strings as
	 * they are. It never updates deviceCodeValue or the bytes.
	 */
	public final void setDeviceCodeString(String deviceCodeString) {
		this.deviceCodeString = deviceCodeString;

        if (this.deviceCodeString != null)	{
           while (this.deviceCodeString.length() < 6) {
               this.deviceCodeString = "0"+this.deviceCodeString;
           }
        }	

	}

}
