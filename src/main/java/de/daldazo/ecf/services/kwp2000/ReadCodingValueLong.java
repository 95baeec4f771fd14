/*
 * Sends the two-byte request 0x1A 0x9A and splits the collected response into records, each with a
 * six-byte fingerprint, a four-character program version, a coding type byte and a variable-length
 * coding value. executeSync clears and refills the record list, and the index-based getters read
 * that list, so they reflect only the most recent call. A short, malformed or record-free response
 * sets status code 11. Records parsed before a bad one stay in the list.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

public class ReadCodingValueLong extends EcuComServiceKWP2000 {

	/**
	 * Filled by executeSync in response order. An index outside 0..getResultSets()-1 makes the
	 * getters throw IndexOutOfBoundsException from List.get.
	 */
	private List<DataCodingValueLong> dataCodingValueLong = new ArrayList<DataCodingValueLong>();

	private class DataCodingValueLong {

		private Fingerprint fingerprint = null;
		private String programVersion = null;
		private int codingType = 0;
		private byte[] codingValue = null;

		public DataCodingValueLong() {
		}
	}

	protected ReadCodingValueLong(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync() {
		dataCodingValueLong.clear();

		final byte[] myPdu = { 0x1a, (byte) 0x9a };

		executeServiceSync(myPdu);

		if (getServiceStatusCode() != 0) {
			return;
		}

		final byte[] respMsgBytes = getCollectedResponseMessageBytes();

		int pos = 2; // pos[0] = SID_PR, pos[1] = AG

		// Two header bytes plus eleven fixed bytes (fingerprint, version, coding type, length
		// byte) are the least that one record needs.
		if (respMsgBytes.length < 13) {
			setServiceStatusCode(11);
			return;
		}

		while (pos < respMsgBytes.length) {
			final DataCodingValueLong dataSet = new DataCodingValueLong();

			if ((pos + 11) >= respMsgBytes.length)
				break;

			// The byte at pos+11 counts the coding value plus its 0xFF terminator, so the value
			// itself is one byte shorter. Example: pos 2 with a 4 at index 13 gives a three-byte
			// value at 14..16, the terminator at 17, and the next record at 18.
			int scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[pos + 11]);
			int scalingPosition = pos + 12;
			int len = scalingOffset - 1;

			if ((pos + 11 + scalingOffset) >= respMsgBytes.length)
				break;

			// A zero length byte makes this read the length byte itself, which is 0 rather than
			// 0xFF, so the record is rejected.
			scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[pos + 11 + scalingOffset]);

			/*
			 * Each record must be terminated by 0xFF
			 */
			if (scalingOffset != 0xFF) { // 255
				setServiceStatusCode(11);
				break;
			}

			/*
			 * Fingerprint
			 */
			final byte fingerprintBytes[] = FrameworkUtils.datacopy(respMsgBytes, pos, 6);

			final Fingerprint fingerprint = new Fingerprint(fingerprintBytes);
			dataSet.fingerprint = fingerprint;

			/*
			 * Programmversion
			 */
			dataSet.programVersion = new String(FrameworkUtils.datacopy(respMsgBytes, pos + 6, 4));
			// The version bytes are turned into a String with the platform charset, and any
			// non-ASCII character then becomes '?'.
			dataSet.programVersion = FrameworkUtils.replaceNonAsciiChars(dataSet.programVersion, '?');

			/*
			 * Codierinformation
			 */
			dataSet.codingType = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(respMsgBytes, pos + 6 + 4));

			dataSet.codingValue = FrameworkUtils.datacopy(respMsgBytes, scalingPosition, len);

			dataCodingValueLong.add(dataSet);
			// next record starts directly behind the terminating 0xFF
			pos = scalingPosition + len + 1;
		}

		// Reached also after a bounds break, so a response whose first record does not fit ends
		// with code 11 and no records.
		if (dataCodingValueLong.size() == 0) {
			setServiceStatusCode(11);
		}
	}

	public int getResultSets() {
		return dataCodingValueLong.size();
	}

	public byte[] getCodingValue(int index) {
		return dataCodingValueLong.get(index).codingValue;
	}

	public int getCodingType(int index) {
		return dataCodingValueLong.get(index).codingType;
	}

	public String getProgramVersion(int index) {
		return dataCodingValueLong.get(index).programVersion;
	}

	public Fingerprint getFingerprint(int index) {
		return dataCodingValueLong.get(index).fingerprint;
	}
}
