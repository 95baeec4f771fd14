/*
 * Reads identification data from one or more KWP2000 control units with the ReadDataById service
 * and stores one DataID2000v2 record per responding variant name. doService22 sends a six-ID
 * request first. It keeps a per-variant key buffer of eight IDs, clears each ID as its answer is
 * parsed, and asks for the first still-missing ID on its own in the next request, with at most 15
 * requests. Subsystem records from ReadIdentifiedClass12SystemsS22Generic may then be appended,
 * and the final status depends on whether any positive data arrived. executeSync clears the
 * flash-state fields before calling doService22, and the getters return what the last parse
 * stored.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.internal.DataID2000v2;
import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.jobs.kwp2000.ReadIdentifiedClass12SystemsS22Generic;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.EcuComServiceResult;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 Identifikation der Steuergeräte über den Dienst 0x22 (ReadDataById).
 */
public class ReadECUIdentification2S22Diag extends ReadECUIdentification2S22 {
    private static final Log LOG = LogFactory.getLog (ReadECUIdentification2S22Diag.class);

    /**
     * Constructor
     *
     * @param parentLogicalLink
     * @throws de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException
     */
    protected ReadECUIdentification2S22Diag (final EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
            throws EcuComException {
        super (parentLogicalLink);
    } // E: constructor


/**
* Methode versendet Dienst 0x22 und wertet diesen aus.<br><br>
* Für jedes Steuergerät wird ein separater Service-Ergebnisdatensatz gespeichert.
* Für jedes Steuergerät ist ein individuelles KeyBuffer zur Ermittlung der nicht
* empfangenen Keys notwendig. Bsp.: initial hat das Keybuffer folgenden
* Aufbau: <br><br>
*
* <table>
* <tr><td>SG</td><td>KB1</td><td>KB2</td>
* <tr><td>SG1</td><td>ID1</td><td>ID2</td><td>ID3 usw.</td></tr>
* <tr><td>SG2</td><td>ID1</td><td>ID2</td><td>ID3 usw.</td></tr>
* </table><br>
* Im Laufe der Auswertung und des Empfangs der Antworten fängt dieses Keybuffer
* an sich zu <i>leeren</i>. Fehlende IDs werden einzeln nachgefragt.<br><br>
* Die Dateninhalte werden anhand der Variantenbezeichnung der Responses
* eingetragen, da es sein kann, dass mehrere Steuergeräte antworten.
* @param withoutSubSysS22
*/
	private void doService22(final int withoutSubSysS22) {
			// private lokale Variablen
		   	int idInRequest = 0;
			// ID that the current response answers; for a negative response it is copied from
			// idInRequest instead of being read from the response bytes.
			int idInResponse = 0;			
			// Per variant name, whether identification is complete; it starts TRUE, is set FALSE
			// when a needed ID gets a negative answer, and is copied into the records once all key
			// buffers are empty.
			final Map<String, Boolean> identVollst = new HashMap<String,Boolean>();
			// Counts consecutive negative responses with code 34; it is reset to 0 whenever a
			// response reaches parsing, and the second in a row ends all requests with status 30.
			int repeatCount = 0;
			// Negative response code of the current response, 0 for a positive one; the parser
			// uses it to choose between data bytes and default values.
			byte respCode = 0;
			int length = 0;
		   	byte[] dataBuff2 = null;
		  	// Number of data bytes the current ID occupies; the value 1000 pushes the read
		  	// position past any response so the parse loop ends.
		  	int scalingOffset1 = 0;
			// Read position in the response; parsing starts at 1 to skip the service byte.
			int scalingPosition1 = 0;
		   	int idTemp = 0;
		   	int i =0;
		   	Fingerprint fingerprint = null;
		   	// Set by any ID parsed from a positive response; at the end, true overrides an error
		   	// status with 0, and false turns status 0 into 2.
		   	boolean jobHasPositivResponses = false;
		   	// Key buffer per variant name: a copy of serviceArguments whose two-byte IDs are
		   	// zeroed as they are answered, so any non-zero pair left is still missing.
		   	final Map<String,byte[]> tempIdBuffer = new HashMap<String,byte[]>();
		   	final HashMap <String, EcuComServiceResult<DataID2000v2>> ecuComServiceResults = new HashMap<String, EcuComServiceResult<DataID2000v2>>();

		   	// Zunächst wird von Job-Status OKAY ausgegangen.
	    	setServiceStatusCode (0);
		   	// Identifikations-DataIDs initialisieren.
	    	byte[] serviceArguments =
			       {
		   	   	(byte)-15, (byte)-121, // 0xF187, /* Teilenummer */
				(byte)-15, (byte)-119, // 0xF189, /* Versionsstempel */
				(byte)-15, (byte)-111, // 0xF191, /* Teilenummer Hardware */
				(byte)-15, (byte)-93, // 0xF1A3, /* Versionsstempel HW */
				(byte)6, (byte)0, // 0x0600, /* Kodierwert */
				(byte)-15, (byte)-105, // 0xF197, /* Geraetekennzeichnung */
				(byte)-15, (byte)-91, // 0xF1A5, /* Fingerprint */
				(byte)-15, (byte)-33  // 0xF1DF /* ProgrammedWorkShopState */
		      };
		   	//ECUIdent without coding value and system name
			byte[] serviceArgumentsSend =
			       {				  
			   	   	(byte)-15, (byte)-121, // 0xF187, /* Teilenummer */
					(byte)-15, (byte)-119, // 0xF189, /* Versionsstempel */
					(byte)-15, (byte)-111, // 0xF191, /* Teilenummer Hardware */
					(byte)-15, (byte)-93, // 0xF1A3, /* Versionsstempel HW */
					(byte)-15, (byte)-91, // 0xF1A5, /* Fingerprint */
					(byte)-15, (byte)-33  // 0xF1DF /* ProgrammedWorkShopState */
			      };
		    // 0 means no single ID has been requested yet, and the parser then has no ID to attach
		    // a negative response to.
		    idInRequest = 0;

			ReadDataById readDataById;
			try {
				// If the ReadDataById service cannot be created, status 3 is set and nothing is
				// sent.
				readDataById = (ReadDataById) this.getLogicalLinkKWP2000 ()
			.createEcuComService ("ReadDataById");
			} catch (EcuComException e) {
				LOG.error ("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage ());
				LOG.error ("Code = " + "<" + e.getEcfErrorCode () + ">"
						+ " " + "Beschreibung = " + "<" + e.getEcfErrorCodeDescription () + ">");
				this.setServiceStatusCode (3);
				return;
			}
							   	
	    	// maximal 15 Requests; Wiederholungen fragen fehlende IDs nach.
	    	REQUEST_LOOP:
		   	for (int retry = 0; retry < 15; retry++) {
		   		respCode = 0;
				// The first round sends six IDs; later rounds send the two bytes chosen by the
				// missing-ID search below.
				readDataById.executeSync (serviceArgumentsSend);
				this.setServiceStatusCode (readDataById.getServiceStatusCode ());
				LOG.info ("ServiceStatusCode = " + this.getServiceStatusCode ());

				// These three status values end all requests at once and keep the status as
				// returned by the service.
				if (this.getServiceStatusCode () == 501
				|| this.getServiceStatusCode () == 500
				|| this.getServiceStatusCode () == 2) {
					LOG.info ("Unbehebbarer Fehler aufgetreten: getServiceStatusCode() = " + this.getServiceStatusCode ());
					break;
				}
				// Keybuffer je Response-Variante anlegen
				if (retry == 0) {
					// Buffers are built from the responses to the first request. Each variant
					// gets its own copy of all eight IDs and starts out marked complete.
					for (int s = 0; s < readDataById.getResponses ().size (); s++) {
						final String variantName = readDataById.getResponses ().get(s).getVariantName ();
						final byte[] tempIds = new byte[serviceArguments.length];
						for (int t = 0; t < serviceArguments.length; t++) {
							tempIds[t] = serviceArguments[t];
							tempIdBuffer.put (variantName, tempIds);
						}
						identVollst.put (variantName, Boolean.TRUE);
					} // E: for
				} // E: if retry == 0
				// Byte length of the full ID list, 16 for eight IDs; the loops step through it by
				// 2.
				final int noOfIdsECUIdentMmal2 = serviceArguments.length;
				// den Service können mehrere
				// Antworten entsprechen
				RESPONSE_LOOP:
		        for (int currentResponse = 0; currentResponse < readDataById.getResponses ().size (); currentResponse++) {
					final IEcuComDiagResponse response = readDataById.getResponses ().get (currentResponse);
					DataID2000v2 dataSet = null;
					// EcuComServiceResult-Objekt
					final EcuComServiceResult<DataID2000v2> ecuComServiceResult = new EcuComServiceResult<DataID2000v2> ();
					// Ermittelt die Variantenbezeichnung.
						final String variantName = response.getVariantName ();
						ecuComServiceResult.setVariantName (variantName);
						LOG.info ("ECU-Variant = <" + variantName + ">");
						ecuComServiceResult.setServcieStatusCode (readDataById.getServiceStatusCode ());
						final List<DataID2000v2> dataECUIdentification = new ArrayList<DataID2000v2> ();
					// Entnimmt die Response-Bytes
					final byte[] respMsgBytes = response.getCollectedResponseMessageBytes();
					// Responses shorter than three bytes carry neither a negative code nor an ID,
					// so they are skipped; they end the response loop if the service already
					// reported an error.
					if (respMsgBytes == null
					|| respMsgBytes.length < 3) {
						// bei Fehlerstatus wird die Auswertung der Responses beendet
						if (this.getServiceStatusCode () != 0) {
							break RESPONSE_LOOP;
						}
						continue RESPONSE_LOOP;
					}
					length = respMsgBytes.length;
					respCode = 0;
					// A variant that first answers in a later round gets a fresh, full key buffer,
					// so its IDs are tracked like the others.
					if (!tempIdBuffer.containsKey (variantName)) {
						tempIdBuffer.put (variantName, serviceArguments.clone ());
						identVollst.put (variantName, Boolean.TRUE);
					}

					// 127 (0x7F) marks a negative response whose code is at index 2, and 98 (0x62)
					// is the positive reply to service 0x22; any other first byte ends all
					// requests with status 50.
					if (respMsgBytes[0] == 127) {	// ist es negative Rückmeldung?
						respCode = respMsgBytes[2];
						// Any negative code other than 34 resets the status to 0, so the parser
						// can record defaults for the ID last requested singly.
						if (respCode != 34) {
							ecuComServiceResult.setServcieStatusCode (0);
							this.setServiceStatusCode (0);
						}
						else {
							// negative Antwort 0x22
							if (++repeatCount >= 2) {
								// A second code 34 in a row stops with status 30; the first one
								// only re-sends the same request, because serviceArgumentsSend is
								// unchanged.
								this.setServiceStatusCode (30);
								break REQUEST_LOOP;
							}
							else {
								// Abwarten des nächsten Request
								continue REQUEST_LOOP;
							}
						}
					}
					else if (respMsgBytes[0] != 98) {
						this.setServiceStatusCode (50);
						break REQUEST_LOOP;
					}

					// Suche im Datenbuffer nach dem Dataset des Steuergeräts.
					for (final Iterator<String> serviceResultsIter = ecuComServiceResults.keySet().iterator (); serviceResultsIter.hasNext (); ) {
						// Finds the record already made for this variant, so answers to later
						// single-ID requests fill the same DataID2000v2.
						final String varName = serviceResultsIter.next ();
						if (response.getVariantName ().equals (varName)) {
							dataSet = ecuComServiceResults.get (varName).getServiceResult ();
							break;
						}
					} // E: for serviceResultsIter

					// Initialisierungen des GD
					if (dataSet == null) {
						// These placeholder values stay visible for every ID that never gets a
						// positive answer.
						dataSet = new DataID2000v2 ();
						dataSet.setPartNumberSW ("-----------");
						dataSet.setPartNumberHW ("-----------");
						dataSet.setVersionSW ("----");
						dataSet.setVersionHW ("----");
						dataSet.setCodingTable (0);
						dataSet.setCodingValue ("-----");
						dataSet.setCodingValueMax (0);
						dataSet.setSystemName ("--------------------");
						dataSet.setFingerprint (null);
						dataSet.setInCompound (false);
						dataSet.setFlashable (-1);
						dataECUIdentification.add (dataSet);
						// Only the first response of a variant stores its result object; result
						// objects made for that variant's later responses are dropped.
						ecuComServiceResult.setServiceResults (dataECUIdentification);
						ecuComServiceResult.setServiceResult (dataSet);
						ecuComServiceResults.put (variantName, ecuComServiceResult);

						this.addEcuComServiceResultVariantName (variantName);
					}
					
					// Auswertung des Responses
					repeatCount = 0;
					scalingOffset1 = 0;
					scalingPosition1 = 1;
					RESPBYTE_LOOP:
				    while (scalingPosition1 < length) {
						// A negative response contains no IDs, so the last singly requested ID is
						// used instead; in the first round that is 0 and nothing is recorded.
						if (respCode != 0) {
							// negative Antwort bezieht sich auf die zuletzt nachgefragte ID
							idInResponse = idInRequest;
							if (idInResponse == 0) {
								break RESPBYTE_LOOP;
							}
						}
						else {
					    	// IDs are big-endian: bytes F1 87 at positions 1 and 2 give 0xF187.
					    	idInResponse = FrameworkUtils.unsignedByteToInt (respMsgBytes[scalingPosition1]) << 8
					    				| FrameworkUtils.unsignedByteToInt (respMsgBytes[scalingPosition1 + 1]);
						}

						// markiert empfangene IDs
						for (i = 0; i < noOfIdsECUIdentMmal2; i+=2) {
							// Zeroing the matching pair removes the ID from the missing set; an ID
							// that is not in the buffer leaves the buffer unchanged.
							final byte[] tempIds = tempIdBuffer.get (variantName);
							idTemp = FrameworkUtils.unsignedByteToInt (tempIds[i]) << 8
									| FrameworkUtils.unsignedByteToInt (tempIds[i + 1]);
							// hier wird der entsprechende Eintrag von nicht erhaltenen IDs im Keybuffer gesucht
							if (idInResponse == idTemp) {
									tempIds[i] = (byte)0;
									tempIds[i + 1] = (byte)0;
									break;
							} // E: if (idInResponse == idTemp)
						}

						if (respCode == 34) {
							if (idInResponse != 0) {
								identVollst.put (variantName,Boolean.FALSE);
							}
							break RESPBYTE_LOOP;
						}

						// Skips the two ID bytes so that scalingPosition1 points at the data.
						scalingPosition1++;
						scalingPosition1++;
						LOG.info ("ResponseID = " + Integer.toHexString (idInResponse));
						// Each case sets scalingOffset1 to the data length of its ID. E.g. for 62
						// F1 87 + 11 bytes + F1 89 + 4 bytes, the part number is read from 3..13,
						// the position moves to 14, and the version is read from 16..19, ending at
						// 20.
						switch (idInResponse) {
							case IDM_CODIERUNG: // '0600' -- Kodierwert
								if (respCode != 0) {
									dataSet.setCodingTable (0);
									dataSet.setCodingValueMax (0);
									dataSet.setCodingValue ("");
								}
								else {
									// Takes every byte after the 3-byte header as the coding
									// value, which matches a response carrying 0x0600 alone; the
									// 1000 below then ends the parse loop.
									dataSet.setCodingTable (16);
									dataSet.setCodingValueMax (0);
									dataSet.setCodingValue ("*****");
									jobHasPositivResponses= true;
									scalingOffset1 = respMsgBytes.length - 3;
									if (scalingOffset1 > 0) {
										final String result = FrameworkUtils.hex2ascii (respMsgBytes, scalingPosition1,scalingOffset1);
										dataSet.setCodingValue (result);
									}
								}
								scalingOffset1 = 1000;
								break;
							case IDM_SW_TEILENUMMER: // 'F187' -- SWNumber
								if (respCode != 0) {
									identVollst.put (variantName,Boolean.FALSE);
									scalingOffset1 = 1000;
								}
								else {
									dataBuff2 = FrameworkUtils.datacopy (respMsgBytes, scalingPosition1, 11);
									// Non-ASCII bytes in the 11-byte part number are replaced by
									// 63 ('?').
									dataBuff2 = FrameworkUtils.replaceNonAsciiChars (dataBuff2, (byte)63, 0, 11);
									dataSet.setPartNumberSW (new String (dataBuff2));
									jobHasPositivResponses = true;
									scalingOffset1 = 11;
								}
								break;
							case IDM_SW_VERSION: // 'F189' -- SWVersion
								if (respCode != 0) {
									identVollst.put (variantName,Boolean.FALSE);
									scalingOffset1 = 1000;
								}
								else {
									dataBuff2 = FrameworkUtils.datacopy (respMsgBytes, scalingPosition1, 4);
									dataBuff2 = FrameworkUtils.replaceNonAsciiChars (dataBuff2, (byte)63, 0, 4);
									dataSet.setVersionSW (new String (dataBuff2));
									jobHasPositivResponses = true;
									scalingOffset1 = 4;
								}
								break;
							case IDM_SYSTEMBEZEICHNUNG: // 'F197' -- SystemBezeichnungZul
								if (respCode != 0) {
									identVollst.put (variantName,Boolean.FALSE);
									scalingOffset1 = 1000;
								}
								else {
									// Like the coding value, the system name spans the rest of the
									// response; starting from position 3, this moves the read
									// position to exactly the end.
									scalingOffset1 = respMsgBytes.length - 3;
									dataBuff2 = FrameworkUtils.datacopy (respMsgBytes, scalingPosition1, scalingOffset1);
									dataBuff2 = FrameworkUtils.replaceNonAsciiChars (dataBuff2, (byte)63, 0, scalingOffset1);
									dataSet.setSystemName (new String (dataBuff2));
									jobHasPositivResponses = true;
								}
								break;
							case IDM_HW_TEILENUMMER: // 'F191' -- HWPartNumber
								// A negative answer here only restores the placeholder and does
								// not mark the identification incomplete.
								if (respCode != 0) {
									dataSet.setPartNumberHW ("-----------");
									scalingOffset1 = 1000;
								}
								else {
									dataBuff2 = FrameworkUtils.datacopy (respMsgBytes, scalingPosition1, 11);
									dataBuff2 = FrameworkUtils.replaceNonAsciiChars (dataBuff2, (byte)63, 0, 11);
									dataSet.setPartNumberHW (new String (dataBuff2));
									jobHasPositivResponses = true;
									scalingOffset1 = 11;
								}
								break;
							case IDM_HW_VERSION: // 'F1A3' -- HWVersion
								if (respCode != 0) {
									identVollst.put (variantName,Boolean.FALSE);
									scalingOffset1 = 1000;
								}
								else {
									dataBuff2 = FrameworkUtils.datacopy (respMsgBytes, scalingPosition1, 3);
									dataBuff2 = FrameworkUtils.replaceNonAsciiChars (dataBuff2, (byte)63, 0, 3);
									dataSet.setVersionHW (new String (dataBuff2));
									jobHasPositivResponses = true;
									scalingOffset1 = 3;
								}
								break;
							case IDM_WERKSTATTCODE: // 'F1A5' -- Fingerprint
								if (respCode != 0) {
									identVollst.put (variantName,Boolean.FALSE);
									scalingOffset1 = 1000;
								}
								else {
									// The fingerprint is the 6 raw bytes after the ID.
									fingerprint = new Fingerprint (
										FrameworkUtils.datacopy (respMsgBytes, scalingPosition1, 6));
									dataSet.setFingerprint (fingerprint);
									jobHasPositivResponses = true;
									scalingOffset1 = 6;
								}
								break;
							case IDM_FLASH_INFO: // 0XF1DF -- Programmierbereitschaft
								if (respCode != 0) {
									scalingOffset1 = 1000;
								}
								else {
									// Bits 7-6 equal to 01 mark the unit flashable and set
									// updateExists, and bits 3-2 equal to 01 then also set
									// inconsistencyBitSet. E.g. 0x44 sets both, 0x40 only the
									// first, and 0x80 neither.
									this.progState = respMsgBytes[scalingPosition1];
									if ((this.progState & 0xC0L) == 0x40L) {
										dataSet.setFlashable (1);
										this.updateExists = true;
										if ((this.progState & 0xCL) == 0x4L) {
											this.inconsistencyBitSet = true;
										}
									}
									else {
										dataSet.setFlashable (0);
									}
									jobHasPositivResponses = true;
									scalingOffset1 = 1;
								}
								break; 
							default:
								// An unknown ID records status 84 only in this response's result
								// object and keeps scalingOffset1 from the previous ID (0 at the
								// start), so the position moves past just its two ID bytes.
								ecuComServiceResult.setServcieStatusCode (84);
								break;
						}//E: switch (idInResponse)
						scalingPosition1 += scalingOffset1;
						// An error status on the job stops parsing this response and, below, the
						// remaining responses.
						if (this.getServiceStatusCode () != 0) {
							break RESPBYTE_LOOP;
						}
						else {
							continue RESPBYTE_LOOP;
						}
				   } // RESPBYTE_LOOP
					if (this.getServiceStatusCode () != 0) {
						break RESPONSE_LOOP;
					}
				} // RESPONSE_LOOP

				// erste fehlende ID wird im nächsten Request einzeln nachgefragt
				LOOP1:
				for (final Iterator<byte[]> tempIdBufferIter = tempIdBuffer.values ().iterator (); tempIdBufferIter.hasNext (); ) {
					// Takes the first non-zero ID across all buffers in HashMap iteration order
					// and sends it alone in the next round; idInRequest ends as 0 only when every
					// buffer is empty.
					final byte[] tempIds = tempIdBufferIter.next ();
					for (i = 0; i < noOfIdsECUIdentMmal2; i += 2) {
						idInRequest = FrameworkUtils.unsignedByteToInt (tempIds[i]) << 8
								| FrameworkUtils.unsignedByteToInt (tempIds[i + 1]);
						if (idInRequest != 0) {
							LOG.info ("Missed ResponseID = " + Integer.toHexString (idInRequest));
							// The first round sends six IDs but the buffers hold eight, so 0x0600
							// and 0xF197 stay in the buffers after it and are fetched one at a
							// time later.
							serviceArgumentsSend = new byte[2];
							serviceArgumentsSend[0] = tempIds[i];
							serviceArgumentsSend[1] = tempIds[i + 1];
							break LOOP1;
						}
					}
				}
				// Completeness flags reach the records only here, when no ID is missing; if the 15
				// rounds run out first, they are not written.
				if (idInRequest == 0) {
					// alle SG-ServiceResults überprüfen
					for (final Iterator<EcuComServiceResult<DataID2000v2>> serviceResultsIter = ecuComServiceResults.values ().iterator (); serviceResultsIter.hasNext (); ) {
						final EcuComServiceResult<DataID2000v2> serviceResult = serviceResultsIter.next ();
						final String variantName = serviceResult.getVariantName ();
						for (int j = 0; j < serviceResult.getServiceResults().size(); j++ ) {
							serviceResult.getServiceResults().get(j).setIdentificationComplete (identVollst.get (variantName));
						} // E: for
					} // E: for serviceResultsIter
					break REQUEST_LOOP;
				}
		   		} // REQUEST_LOOP

		// Ermittlung der Subsystem-Infos
		if (this.getServiceStatusCode () == 0 && withoutSubSysS22 == 0) {
			// Runs only when the control-unit part ended with status 0 and the caller passed 0.
			final ReadIdentifiedClass12SystemsS22Generic readSlaves = new ReadIdentifiedClass12SystemsS22Generic (this.getLogicalLinkKWP2000 ());			
			readSlaves.executeSync (2);
			if (readSlaves.getJobStatusCode () == 0) {
				final int resultSets = readSlaves.getResultSets ();
				EcuComServiceResult<DataID2000v2> result = null;
				// Subsystem records go into the first result in HashMap order; if there is no
				// result, they go into a new object that is not added to ecuComServiceResults.
				if (ecuComServiceResults.values ().iterator ().hasNext ()) {
					result = ecuComServiceResults.values ().iterator ().next ();
				}
				else {
					result = new EcuComServiceResult<DataID2000v2> ();
				}
				for (i = 0; i < resultSets; i++) {
					//  Subsystem-Infos werden übernommen
					final DataID2000v2 dataSetSlave = new DataID2000v2 ();
					dataSetSlave.setCodingValue (readSlaves.getCodingValue (i));
					// Subsystem records get fixed values: coding table 3, maximum 16777215,
					// complete identification and not flashable.
					dataSetSlave.setCodingTable (3);
					dataSetSlave.setCodingValueMax (16777215);
					dataSetSlave.setSystemName (readSlaves.getSystemIdentification (i));
					dataSetSlave.setPartNumberHW (readSlaves.getPartNumberHW (i));
					dataSetSlave.setPartNumberSW (readSlaves.getPartNumberSW (i));
					dataSetSlave.setVersionHW (readSlaves.getVersionHW (i));
					dataSetSlave.setVersionSW (readSlaves.getVersionSW (i));
					dataSetSlave.setInCompound (false);
					dataSetSlave.setIdentificationComplete (true);
					dataSetSlave.setFlashable (0);
					dataSetSlave.setProgrammingState (0);
					dataSetSlave.setFingerprint (null);
					dataSetSlave.setSubSysIndex (readSlaves.getSubSysIndex (i));
					result.getServiceResults ().add (dataSetSlave);	
				} // for
			}
		}
		
		this.setEcuComServiceResults (ecuComServiceResults);
		LOG.info ("JobHasPositiveResponses = " + jobHasPositivResponses);
		// Liefert mindestens ein Steuergerät positive Antworten, wird der Status auf OKAY gesetzt.
		if (jobHasPositivResponses) {
			if (this.getServiceStatusCode () != 0) {
				LOG.info ("JOB-Status wird auf Grund von positiven Responses auf OKAY gesetzt!");
				this.setServiceStatusCode (0);
			}
		}
		else {
			LOG.info ("JOB-Status wird wegen ausbleibender Responses auf ERROR_EJOBSTATUS gesetzt!");
			// Status 2 is set only when no other error status is already present.
			if (this.getServiceStatusCode () == 0) {
				this.setServiceStatusCode (2);
			}
		}
	} // E: Methode


    @Override
	public void executeSync (final int withoutSubSysS22) {
		// Zunächst wird von Job-Status OKAY ausgegangen.
		this.setServiceStatusCode (0);
		// The flash-state flags are only ever set to true while parsing, so they are cleared here
		// before each run.
		this.updateExists = false;
		this.inconsistencyBitSet = false;
		this.doService22 (withoutSubSysS22);
		// bei OKAY wird der erste Ergebnissatz ausgewählt
		if (this.getServiceStatusCode () == 0) {
			// The first stored result is selected, and its record list is what getResultSets
			// counts.
			this.selectEcuComServiceResultByIndex (0);
		}
	} // E: Methode

    /**
	 * (overwrite)
	 * 
	 * @return the number of result tables
	 */
   @Override
public int getResultSets () {
	   // Counts the records of the selected result, which may include appended subsystem records;
	   // returns 0 when none is selected.
	   final EcuComServiceResult<DataID2000v2> serviceResult = this.getSelectedServiceResult ();
	   if (serviceResult != null) {
		   final List<DataID2000v2> dataSet = serviceResult.getServiceResults();
		   return dataSet.size ();				
	   }
	   return 0;
   }

	@Override
	public boolean isInconsistencyBit() {
		// Set while parsing 0xF1DF when bits 3-2 are 01 and bits 7-6 are 01.
		return this.inconsistencyBitSet;
	}

	@Override
	public long getProgState() {
		return this.progState;
	}

	@Override
	public boolean isUpdateExists() {
		return this.updateExists;
	}

} // E: Klasse
