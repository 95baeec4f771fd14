/*
 * Reads an ECU's identification over UDS service 0x22 and turns the replies into one DataID2000v2
 * record. executeSync resets the per-call flags and the list, then doService22 sends a batch of
 * data identifiers through a ReadDataById job, walks the positive reply ID by ID, and crosses each
 * answered ID off a working copy of the full ID list. Any ID still open, including the two never
 * put in the batch, is then requested alone, for up to 20 rounds in all. Status code, response
 * code, programming state and flags are instance fields read through the getters after executeSync
 * returns.
 */
package de.daldazo.ecf.services.uds;

import de.daldazo.ecf.internal.DataID2000v2;
import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ReadECUIdentification entspricht einem UDS 0x22 - Service mit einer Liste von
 * DaIds.
 * 
 * Auslesen Hardware- und Softwareversion, Systembezeichnung,
 * Programmierbarkeit.
 */
public class ReadECUIdentification2S22 {

	private static final int IDM_SW_TEILENUMMER = 0xf187;

	private static final int IDM_SW_VERSION = 0xf189;

	private static final int IDM_HW_TEILENUMMER = 0xf191;

	private static final int IDM_HW_VERSION = 0xf1a3;
	
	private static final int IDM_CODIERUNG = 0x0600;

	private static final int IDM_SYSTEMBEZEICHNUNG = 0xf197;

	private static final int IDM_WERKSTATTCODE = 0xf1a5;

	private static final int IDM_FLASH_INFO = 0xf1df;

	private static final Log LOG = LogFactory.getLog(ReadECUIdentification2S22.class);

	/**
	 * Cleared by executeSync and given one record by doService22 when it returns normally.
	 */
	private final List<DataID2000v2> dataECUIdentification;

	private long progState = 0L;

	private boolean inconsistencyBitSet = false;

	private boolean updateExists = false;

	/**
	 * Holds 30 for a rejected negative code, 50 for an unexpected first response byte, 0 after a
	 * tolerated negative reply, and otherwise the ReadDataById job status.
	 */
	private int statusCode = 0;

	/**
	 * Third byte of the last 0x7F reply, sign-extended, so 0x90 is stored as -112; each round
	 * resets it to 0 first.
	 */
	private int responseCode = 0;

	private final EcuComDiagLogicalLinkUDS parentLogicalLink;

	public ReadECUIdentification2S22(EcuComDiagLogicalLinkUDS parentLogicalLink) throws EcuComException {
		super();
		this.parentLogicalLink = parentLogicalLink;
		dataECUIdentification = new ArrayList<DataID2000v2>();
	}

	private void doService22(int withoutSubSysS22) {
		DataID2000v2 dataSet = null;
		int idInRequest = 0, idInResponse = 0;
		boolean identVollst = false;
		int repeatCount = 0;
		int length = 0;
		byte[] dataBuff2 = null;
		int scalingOffset1 = 0;
		int scalingPosition1 = 0;
		int idTemp = 0;
		int i = 0;
		Fingerprint fingerprint = null;
		setServiceStatusCode(0);

		// All eight IDs, two bytes each, big-endian; tempIdBuffer copies them, and each answered
		// ID is zeroed there, so a zero pair means that ID is done.
		byte[] serviceArguments = new byte[] { (byte) 0xf1, (byte) 0x87, (byte) 0xf1, (byte) 0x89, (byte) 0xf1,
				(byte) 0x91, (byte) 0xf1, (byte) 0xa3, (byte) 0x06, (byte) 0x00, (byte) 0xf1, (byte) 0x97, (byte) 0xf1,
				(byte) 0xa5, (byte) 0xf1, (byte) 0xdf };
		// The first request carries six of the eight IDs; 0x0600 and 0xF197 are asked later by the
		// missed-ID scan, one at a time, because their parsers take every byte after the 3-byte
		// header, which fits only a single-ID reply.
		byte[] serviceArgumentsSend = new byte[] { (byte) 0xf1, (byte) 0x87, (byte) 0xf1, (byte) 0x89, (byte) 0xf1,
				(byte) 0x91, (byte) 0xf1, (byte) 0xa3, (byte) 0xf1, (byte) 0xa5, (byte) 0xf1, (byte) 0xdf };
		byte[] tempIdBuffer = new byte[serviceArguments.length];
		// Id in die Varibale stecken, anpassen wenn noetig fuer ECU
		for (int t = 0; t < serviceArguments.length; t++) {
			tempIdBuffer[t] = serviceArguments[t];
		}
		// Byte count, twice the number of IDs, so the scans step by 2.
		int noOfIdsECUIdentMmal2 = tempIdBuffer.length;

		// 0 marks the batch request; later it holds the single ID being requested, to which a
		// negative reply is attributed.
		idInRequest = 0;
		ReadDataById readDataById = new ReadDataById(parentLogicalLink);
		identVollst = true; // Ident auf Vollstaendig zunaechst setzen

		// Ersatzteilnummern vorbelegen
		dataSet = new DataID2000v2();
		dataSet.setPartNumberSW("-----------");
		dataSet.setPartNumberHW("-----------");
		dataSet.setVersionSW("----");
		dataSet.setVersionHW("----");
		dataSet.setCodingTable(0x00);
		dataSet.setCodingValue("-----");
		dataSet.setCodingValueMax(0);
		dataSet.setSystemName("--------------------");
		dataSet.setFingerprint(null);
		dataSet.setInCompound(false);
		dataSet.setFlashable(-1);

		responseCode = 0;
		// The loop ends early on a fatal status or once no ID is left open; after 20 rounds
		// without that, the record is kept but setIdentificationComplete is never called.
		for (int retry = 0; retry < 20; retry++) {
			responseCode = 0;
			// Sende Ident mit 0x22er Service
			readDataById.executeSync(serviceArgumentsSend);
			setServiceStatusCode(readDataById.getJobStatusCode());

			// bei Verbindungsabbruch oder Kommunikationsfehler sofort raus
			if ((getServiceStatusCode() == 501)
					|| (getServiceStatusCode() == 500)) {
				break;
			}

			byte[] respMsgBytes = readDataById.getCollectedResponseMessageBytes();
			// Null or short bytes skip parsing and fall to the missed-ID scan, which requests the
			// first ID still open.
			if ((respMsgBytes != null) && (respMsgBytes.length >= 3)) {
				length = respMsgBytes.length;
				if (respMsgBytes[0] == (byte) 0x7f) {
					responseCode = respMsgBytes[2];
					// Only 0x31, 0x90 and 0x22 are tolerated; any other code ends the loop with
					// status 30.
					if ((responseCode != 0x31) && (responseCode != (byte) 0x90) && (responseCode != 0x22)) {
						setServiceStatusCode(30);
						break;
					} else {
						setServiceStatusCode(0);
						// A first 0x22 resends the same request without parsing or the missed-ID
						// scan; a second one in a row is parsed below.
						if (responseCode == 0x22) {
							repeatCount++;
							if (repeatCount < 2) {
								continue;
							}
						}
					}
				} else {
					if (respMsgBytes[0] != (byte) 0x62) {
						setServiceStatusCode(50);
						break;
					}
				}
				repeatCount = 0;

				// starte hinter dem Response-SID (0x62)
				for (scalingOffset1 = 0, scalingPosition1 = 1; scalingPosition1 < length;) {
					// A negative reply carries no ID, so it is charged to the single ID last
					// requested; for the batch request, with idInRequest 0, nothing is charged and
					// the walk stops.
					if ((responseCode == 0x22) || (responseCode == (byte) 0x90) || (responseCode == 0x31)) {
						idInResponse = idInRequest;
						if (idInResponse == 0) {
							break;
						}
					} else {
						idInResponse = (FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition1]) << 8)
								| FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition1 + 1]);
					}
					// empfangene ID matchen und im Array loeschen
					for (i = 0; i < noOfIdsECUIdentMmal2; i += 2) {
						idTemp = (FrameworkUtils.unsignedByteToInt(tempIdBuffer[i]) << 8)
								| (FrameworkUtils.unsignedByteToInt(tempIdBuffer[i + 1]));
						if (idInResponse == idTemp) {
							tempIdBuffer[i] = 0;
							tempIdBuffer[i + 1] = 0;
							break;
						}
					}
					// After a repeated 0x22 the single ID is given up: it stays crossed off and
					// the record is marked incomplete.
					if (responseCode == 0x22) {
						if (idInResponse != 0) {
							identVollst = false; // Ident als unvollstaendig
													// zurueck liefern
						}
						break;
					}
					scalingPosition1 = scalingPosition1 + 2;
					LOG.info("ResponseID = " + Integer.toHexString(idInResponse));

					// hier die Auswertung -------------------------------
					switch (idInResponse) {
					case IDM_CODIERUNG:
						// In each case, 0x31 or 0x90 means the ID is not supported; the offset
						// 1000 puts the position past any reply length and ends the walk. Here, as
						// for HW part number and flash info, completeness is left untouched.
						if ((responseCode == 0x31) || (responseCode == (byte) 0x90)) {
							dataSet.setCodingTable(0x00);
							dataSet.setCodingValueMax(0);
							dataSet.setCodingValue("");
							scalingOffset1 = 1000;
							break;
						}
						dataSet.setCodingTable(0x0010);
						dataSet.setCodingValueMax(0);
						dataSet.setCodingValue("*****");
						// The coding spans every byte after the 3-byte header; a 7-byte reply
						// gives 4 bytes from position 3.
						scalingOffset1 = respMsgBytes.length - 3;
						if (scalingOffset1 > 0) {
							String result = FrameworkUtils.hex2ascii(respMsgBytes, scalingPosition1, scalingOffset1);
							dataSet.setCodingValue(result);
						}
						scalingOffset1 = 1000;
						break;
					case IDM_SW_TEILENUMMER: // SW Teilenummer
						if ((responseCode == 0x31) || (responseCode == (byte) 0x90)) {
							identVollst = false;
							scalingOffset1 = 1000;
							break;

						}
						// Field lengths are fixed: 11 bytes here and for the HW part number, 4 for
						// SW version, 3 for HW version, 6 for the workshop code and 1 for flash
						// info; non-ASCII bytes become '?'.
						scalingOffset1 = 11;
						dataBuff2 = FrameworkUtils.datacopy(respMsgBytes, scalingPosition1, scalingOffset1);
						dataBuff2 = FrameworkUtils.replaceNonAsciiChars(dataBuff2, (byte) '?', 0, scalingOffset1);
						dataSet.setPartNumberSW(new String(dataBuff2));
						break;

					case IDM_HW_TEILENUMMER: // HW Teilenummer
						if ((responseCode == 0x31) || (responseCode == (byte) 0x90)) {
							// keine HW Teilenummer
							dataSet.setPartNumberHW("-----------");
							scalingOffset1 = 1000;
							break;
						}
						scalingOffset1 = 11;
						dataBuff2 = FrameworkUtils.datacopy(respMsgBytes, scalingPosition1, scalingOffset1);
						dataBuff2 = FrameworkUtils.replaceNonAsciiChars(dataBuff2, (byte) '?', 0, scalingOffset1);
						dataSet.setPartNumberHW(new String(dataBuff2));
						break;
					case IDM_SW_VERSION: // SW Version 4 byte
						if ((responseCode == 0x31) || (responseCode == (byte) 0x90)) {
							identVollst = false;
							scalingOffset1 = 1000;
							break;
						}
						scalingOffset1 = 4;
						dataBuff2 = FrameworkUtils.datacopy(respMsgBytes, scalingPosition1, scalingOffset1);
						dataBuff2 = FrameworkUtils.replaceNonAsciiChars(dataBuff2, (byte) '?', 0, scalingOffset1);
						dataSet.setVersionSW(new String(dataBuff2));
						break;
					case IDM_HW_VERSION: // HW Version 3 byte
						if ((responseCode == 0x31) || (responseCode == (byte) 0x90)) {
							identVollst = false;
							scalingOffset1 = 1000;
							break;
						}
						scalingOffset1 = 3;
						dataBuff2 = FrameworkUtils.datacopy(respMsgBytes, scalingPosition1, scalingOffset1);
						dataBuff2 = FrameworkUtils.replaceNonAsciiChars(dataBuff2, (byte) '?', 0, scalingOffset1);
						dataSet.setVersionHW(new String(dataBuff2));
						break;

					case IDM_SYSTEMBEZEICHNUNG: // Systembezeichnung
						if ((responseCode == 0x31) || (responseCode == (byte) 0x90)) {
							identVollst = false; // Ident als unvollstaendig
													// zurueck liefern
							scalingOffset1 = 1000;
							break;
						}
						// Like the coding, the system name takes the rest of the reply, so
						// position plus offset lands exactly on its end.
						scalingOffset1 = respMsgBytes.length - 3;
						dataBuff2 = FrameworkUtils.datacopy(respMsgBytes, scalingPosition1, scalingOffset1);
						dataBuff2 = FrameworkUtils.replaceNonAsciiChars(dataBuff2, (byte) '?', 0, scalingOffset1);
						dataSet.setSystemName(new String(dataBuff2));
						break;
					case IDM_WERKSTATTCODE: // Werkstattcode
						if ((responseCode == 0x31) || (responseCode == (byte) 0x90)) {
							identVollst = false;
							scalingOffset1 = 1000;
							break;
						}
						scalingOffset1 = 6;
						// Workshop code bytes go into the Fingerprint without the ASCII filtering.
						fingerprint = new Fingerprint(FrameworkUtils.datacopy(respMsgBytes, scalingPosition1, scalingOffset1));
						dataSet.setFingerprint(fingerprint);
						break;

					case IDM_FLASH_INFO: // Flash Info
						if ((responseCode == 0x31) || (responseCode == (byte) 0x90)) {
							scalingOffset1 = 1000;
							break;
						}
						// The byte is sign-extended, but the masks still see the raw bits. For
						// example, 0x44 gives flashable plus inconsistency bit, and 0x80 gives not
						// flashable. updateExists and inconsistencyBitSet are reset at the start
						// of each call; progState keeps its last read value.
						progState = respMsgBytes[scalingPosition1];
						if ((progState & 0xc0) == 0x40) {
							dataSet.setFlashable(1);
							updateExists = true;
							if ((progState & 0x0c) == 0x04) {
								inconsistencyBitSet = true;
							}
						} else {
							dataSet.setFlashable(0);
						}
						scalingOffset1 = 1;
						break;
					}
					scalingPosition1 += scalingOffset1;
					if (getServiceStatusCode() != 0) {
						break;
					}

				} // ende inner for

			}

			// nicht empfangene ID merken
			for (i = 0; i < noOfIdsECUIdentMmal2; i += 2) {
				idInRequest = (FrameworkUtils.unsignedByteToInt(tempIdBuffer[i]) << 8)
						| (FrameworkUtils.unsignedByteToInt(tempIdBuffer[i + 1]));
				if (idInRequest == 0) {
					continue;
				}
				LOG.info("Missed ResponseID = " + Integer.toHexString(idInRequest));
				// Neuantrag erzeugen
				serviceArgumentsSend = new byte[2];
				serviceArgumentsSend[0] = tempIdBuffer[i];
				serviceArgumentsSend[1] = tempIdBuffer[i + 1];
				break;
			}
			// idInRequest is 0 here only when every pair was zeroed, which completes the record
			// and ends the loop.
			if (idInRequest == 0) {
				dataSet.setIdentificationComplete(identVollst);
				break;
			}
		} // ende outer for
		// The record is added on every exit from the loop, including status 30, 50, 500 or 501,
		// with whatever fields were filled by then.
		dataECUIdentification.add(dataSet);
	}

	private void setServiceStatusCode(int serviceStatusCode) {
		statusCode = serviceStatusCode;
	}

	public int getServiceStatusCode() {
		return statusCode;
	}

	/**
	 * @param withoutSubSysS22 Parameter wird nicht verwendet!
	 */
	public void executeSync(int withoutSubSysS22) {
		// doService22 only ever sets these flags to true, so resetting them makes them reflect
		// this call alone.
		setServiceStatusCode(0);
		updateExists = false;
		inconsistencyBitSet = false;
		dataECUIdentification.clear();
		doService22(withoutSubSysS22);
	}

	/**
	 * @return die ermittelten Daten (bzw. Ersatzteilnummern mit zugehoeriger
	 *         DataID).
	 */
	public List<DataID2000v2> getDataECUIdentification() {
		// Returns the internal list itself, so the next executeSync clears what a caller holds.
		return dataECUIdentification;
	}

	/**
	 * @return TRUE wenn InconsistencyBit gesetzt.
	 */
	public boolean isInconsistencyBit() {
		return inconsistencyBitSet;
	}

	public long getProgState() {
		return progState;
	}

	/**
	 * @return TRUE wenn ein SWUP zur Verfuegung steht.
	 */
	public boolean isUpdateExists() {
		return updateExists;
	}

	/**
	 * @return the responseCode
	 */
	public int getResponseCode() {
		return responseCode;
	}
}
