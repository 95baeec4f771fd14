/*
 * Reads a KWP2000 ECU's identification data with service $22 and turns each variant's reply into a
 * DataID2000v2 with dash placeholders for fields that were not answered. The first request asks
 * for six ids at once. Per variant, a byte list of requested ids is kept and each answered id is
 * zeroed, and every later round sends the first id still pending, alone, for up to 20 rounds. Ids
 * the ECU reports as absent may clear that variant's completeness flag. On success, subsystem data
 * sets can be appended from a second job, and executeSync resets the flash flags before each run.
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
 * Service ID: $22
 * <br>
 * Description: Dieser Dienst liest verschiedene Identifikationsdaten eines
 * KWP2000-Steuergeräts aus, z.B. Teilenummern, Versionen, Codierung,
 * Systembezeichnung, Werkstattcode und Flash-Info. Nicht beantwortete Ids
 * werden einzeln nachgefordert. Anschließend werden die Subsysteme gelesen.
 */
public class ReadECUIdentification2S22 extends EcuComServiceKWP2000Generic<DataID2000v2> {

    /**
     * IDM_SW_TEILENUMMER
     * SW-Teilenummer des Steuergeräts
     */
    public static final int IDM_SW_TEILENUMMER = 0xF187;
    /**
     * IDM_SW_VERSION
     * SW-Version des Steuergeräts
     */
    public static final int IDM_SW_VERSION = 0xF189;
    /**
     * IDM_HW_TEILENUMMER
     * HW-Teilenummer des Systems
     */
    public static final int IDM_HW_TEILENUMMER = 0xF191;
    /**
     * IDM_HW_VERSION
     * HW-Version des Systems
     */
    public static final int IDM_HW_VERSION = 0xF1A3;
    /**
     * IDM_CODIERUNG
     * Codierworte der SW
     */
    public static final int IDM_CODIERUNG = 0x0600;
    /**
     * IDM_SYSTEMBEZEICHNUNG
     * Gerätegruppen Bezeichnung des Steuergeräts
     */
    public static final int IDM_SYSTEMBEZEICHNUNG = 0xF197;
    /**
     * IDM_WERKSTATTCODE
     * Werkstattcode (Fingerprint)
     */
    public static final int IDM_WERKSTATTCODE = 0xF1A5;
    /**
     * IDM_FLASH_INFO
     * Flag über Flash-Download und Programmierstand
     */
    public static final int IDM_FLASH_INFO = 0xF1DF;

    private static final Log LOG = LogFactory.getLog(ReadECUIdentification2S22.class);

    /**
     * Last flash-info byte read, widened from a signed byte, so a byte of 0x80 or more is negative
     * here (0xC4 becomes -60); the bit masks used on it still see the right bits.
     */
    public long progState = 0;
    /**
     * Set when the flash-info byte has top bits 01 and bits 2-3 equal to 01; cleared by
     * executeSync before each run.
     */
    public boolean inconsistencyBitSet = false;
    /**
     * Set when the flash-info byte's top two bits are 01, meaning a flashable state; cleared by
     * executeSync before each run.
     */
    public boolean updateExists = false;

    protected ReadECUIdentification2S22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * A nonzero withoutSubSysS22 skips the subsystem read. Status codes set here: 3 if the inner
     * service can't be created, 30 for a negative reply other than 0x31/0x90, 50 for a reply that
     * is neither 0x7F nor 0x62, and 500/501 passed through from ReadDataById.
     */
    private void doService22(final int withoutSubSysS22) {
        int idInRequest = 0;
        int idInResponse = 0;

        // Per variant, whether every required id was answered; it starts TRUE and is only ever set
        // to FALSE.
        Map<String, Boolean> identVollst = new HashMap<String, Boolean>();
        int repeatCount = 0;
        byte respCode = 0;
        int length = 0;
        byte[] dataBuffer = null;
        int consumedLength = 0;
        int position = 0;
        int idTemp = 0; 
        int i = 0;

        Fingerprint fingerprint = null;

        // Per variant, a copy of serviceArguments in which each answered id's two bytes are
        // zeroed, so any nonzero pair left is still pending.
        Map<String, byte[]> tempIdBuffer = new HashMap<String, byte[]>();

        HashMap<String, EcuComServiceResult<DataID2000v2>> ecuComServiceResults = new HashMap<>();

        setServiceStatusCode(0);

        // All eight ids as big-endian byte pairs in the order of the constants: 0xF187 becomes F1
        // 87, and the coding id 0x0600 becomes 06 00.
        byte[] serviceArguments = {(byte) 0xF1, (byte) 0x87, (byte) 0xF1, (byte) 0x89, (byte) 0xF1, (byte) 0x91, (byte) 0xF1, (byte) 0xA3,
                (byte) 0x06, (byte) 0x00, (byte) 0xF1, (byte) 0x97, (byte) 0xF1, (byte) 0xA5, (byte) 0xF1, (byte) 0xDF};
        // First request only; it leaves out the coding and system-name ids, so those two stay
        // pending and are always fetched alone in later rounds.
        byte[] serviceArgumentsSend = {(byte) 0xF1, (byte) 0x87, (byte) 0xF1, (byte) 0x89, (byte) 0xF1, (byte) 0x91, (byte) 0xF1, (byte) 0xA3,
                (byte) 0xF1, (byte) 0xA5, (byte) 0xF1, (byte) 0xDF};

        ReadDataById  readDataById = null;
        // Byte count of the id list, not an id count: 8 ids give 16, walked two bytes at a time.
        int noOfIdsECUIdentMmal2 = 0;

        //Dienste reservieren
        try {
            readDataById = (ReadDataById) getLogicalLinkKWP2000().createEcuComService("ReadDataById");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setServiceStatusCode(3);
            return;
        }

        // Zuerst alle Ids in einem Aufruf anfordern, danach fehlende Ids einzeln nachfordern
        retryLoop:
        for (int retry = 0; retry < 20; retry++) {

            respCode = 0;
            readDataById.executeSync(serviceArgumentsSend);
            setServiceStatusCode(readDataById.getServiceStatusCode());
            // A 500 or 501 from the inner service ends the rounds before any reply is parsed.
            if ((getServiceStatusCode() == 501)
                    || (getServiceStatusCode() == 500)) {
                break;
            }
            // Nur beim ersten Request
            if(retry == 0)
            	{
                // Gives each variant that answered the first request its own copy of the full id
                // list, which starts out as complete.
                for(int s = 0; s < readDataById.getResponses().size(); s++) {
                    String variantName = readDataById.getResponses().get(s).getVariantName();
                    byte[] tempIds = new byte[serviceArguments.length];

                    for (int t = 0; t < serviceArguments.length; t++) {
                        tempIds[t] = serviceArguments[t];
                        tempIdBuffer.put(variantName, tempIds);
                    }

                    identVollst.put(variantName, Boolean.TRUE);
                	}
            	}
             // Always 16 here.
             noOfIdsECUIdentMmal2 = serviceArguments.length;

            /////////////////////////////////////////////////////////////
            // Begin: Responses auswerten:
            /////////////////////////////////////////////////////////////

            for (int currentResponse = 0; currentResponse < readDataById.getResponses().size(); currentResponse++) {
                IEcuComDiagResponse response = readDataById.getResponses().get(currentResponse);
                EcuComServiceResult<DataID2000v2> ecuComServiceResult = new EcuComServiceResult<>();
                String variantName = response.getVariantName();
                ecuComServiceResult.setVariantName(variantName);
                LOG.info("ECU-Variant = <" + variantName + ">");
                ecuComServiceResult.setServcieStatusCode(readDataById.getServiceStatusCode());
                List<DataID2000v2> dataECUIdentification = new ArrayList<DataID2000v2>();

                respCode = 0;
                byte[] respMsgBytes = response.getCollectedResponseMessageBytes();
                // Replies shorter than three bytes are skipped: no data set is made and no id is
                // cleared.
                if (respMsgBytes != null && respMsgBytes.length >= 3) {
                    if (!tempIdBuffer.containsKey(variantName)) {
                        // A variant first heard in a later round gets a fresh id list and counts
                        // as complete at first.
                        tempIdBuffer.put(variantName, serviceArguments.clone());
                        identVollst.put(variantName, Boolean.TRUE);
                    }
                    if (respMsgBytes[0] == (byte) 0x7F) { // Negative Response?
                        // In a negative reply, byte 0 is 0x7F and byte 2 holds the response code.
                        respCode = respMsgBytes[2];
                        if (respCode == (byte) 0x22)
                        {
                            repeatCount++;
                            // The first 0x22 repeats the whole round. A second one before any
                            // reply is parsed (repeatCount goes back to 0 further down) ends the
                            // service with status 30.
                            if (repeatCount < 2) {
                                continue retryLoop;          // Wiederholung des Requests zulassen
                            } else {
                                cleanUpService();
                                setServiceStatusCode(30);
                                break retryLoop;
                            }
                        }

                        // 0x31 and 0x90 mean the ECU has no such identification. They are not
                        // errors: the status stays 0 and parsing goes on, so the requested id is
                        // marked answered and its field keeps its default.
                        if ((respCode == (byte) 0x31) || (respCode == (byte) 0x90)) // wenn keine Identinformation existiert
                        {
                            ecuComServiceResult.setServcieStatusCode(0);
                            setServiceStatusCode(0);

                        } else {
                            cleanUpService();
                            setServiceStatusCode(30);
                            break retryLoop;
                        }
                    } else if (respMsgBytes[0] != (byte) 0x62) // keine positive Response
                    {
                        cleanUpService();
                        setServiceStatusCode(50);
                        break retryLoop;
                    }

                    DataID2000v2 dataSet = null;

                    // Looks up a data set made for this variant in an earlier round, so single-id
                    // rounds fill in the same DataID2000v2 rather than starting a new one.
                    Iterator<String> serviceResultsIter = ecuComServiceResults.keySet().iterator();
                    while (serviceResultsIter.hasNext()) {
                        String varName = serviceResultsIter.next();
                        if (response.getVariantName().equals(varName)) {
                            dataSet = ecuComServiceResults.get(varName).getServiceResult();
                            break;
                        }
                    }

                    if(dataSet == null){
                        // Placeholder values stay visible for every id that never gets a positive
                        // answer.
                        dataSet = new DataID2000v2();

                    	dataSet.setPartNumberSW("-----------");
                        dataSet.setPartNumberHW("-----------");
                        dataSet.setVersionSW("----");
                        dataSet.setVersionHW("----");
                        dataSet.setCodingTable(0);
                        dataSet.setCodingValue("-----");
                        dataSet.setCodingValueMax(0);
                        dataSet.setSystemName("--------------------");
                        dataSet.setFingerprint(null);
                        dataSet.setInCompound(false);
                        dataSet.setFlashable(-1);

                        dataECUIdentification.add(dataSet);

                        ecuComServiceResult.setServiceResults(dataECUIdentification);
                        ecuComServiceResult.setServiceResult(dataSet);

                        ecuComServiceResults.put(variantName, ecuComServiceResult);
                        addEcuComServiceResultVariantName(variantName);
                    }
                    repeatCount = 0;
                    consumedLength = 0;
                    length = respMsgBytes.length;
                    // Position 1 skips the service byte 0x62, or the 0x7F of a negative reply.
                    position = 1;

                    while (position < length) {

                        // A negative reply holds no id, so it is linked to the single id sent in
                        // the last round. In the first round idInRequest is still 0, so nothing
                        // can be linked and parsing of that reply stops.
                        if ((respCode == (byte) 0x22) || (respCode == (byte) 0x90) || (respCode == (byte) 0x31)) {
                            idInResponse = idInRequest;
                            
                            if (idInResponse == 0) {
								break;
							}	
                        } else {
                            // Reads the id big-endian from two bytes, e.g. F1 89 gives 0xF189.
                            idInResponse = (FrameworkUtils.unsignedByteToInt(respMsgBytes[position]) << 8)
                                    | FrameworkUtils.unsignedByteToInt(respMsgBytes[position + 1]);

                        }

                        // beantwortete Id in der Liste der angeforderten Ids löschen
                        for (i = 0; i < noOfIdsECUIdentMmal2; i += 2) {
                            // Zeroes only the first matching pair in this variant's list; an id
                            // that was never requested matches nothing and leaves the list
                            // unchanged.
                            byte[] tempIds = tempIdBuffer.get(variantName);
                            
                            idTemp = FrameworkUtils.unsignedByteToInt(tempIds[i]) << 8 | FrameworkUtils.unsignedByteToInt(tempIds[i + 1]);

                            if (idInResponse == idTemp) {
                                tempIds[i] = (byte) 0x00;
                                tempIds[i + 1] = (byte) 0x00;
                                break;
                            }
                        }

                        if (respCode == (byte) 0x22) {
                            if (idInResponse != 0) {
                                identVollst.put(variantName, Boolean.FALSE);
                            }
                            break;
                        }
                        // Skips the two id bytes so that position points at the field data.
                        position += 2;
                        LOG.info("ResponseID = " + Integer.toHexString(idInResponse));

                        switch (idInResponse) {
                            case IDM_SW_TEILENUMMER:
                                if ((respCode == (byte) 0x31) || (respCode == (byte) 0x90)) {
                                    identVollst.put(variantName, Boolean.FALSE);
                                    // 1000 pushes position past the end of any reply, which ends
                                    // the parse loop; a negative reply carries a single id and no
                                    // data. A missing SW part number also makes the variant
                                    // incomplete.
                                    consumedLength = 1000;

                                } else {                                    	
                                    // Fixed width of 11 bytes. In a reply like 62 F1 87 <11 bytes>
                                    // F1 89 <4 bytes>, position goes from 1 to 3, then to 14,
                                    // where the next id starts.
                                    consumedLength = 11;
                                    dataBuffer = FrameworkUtils.datacopy(respMsgBytes, position, consumedLength);
                                    dataBuffer = FrameworkUtils.replaceNonAsciiChars(dataBuffer, '?', 0, consumedLength);
                                    dataSet.setPartNumberSW(new String(dataBuffer));
                                }
                                break;

                            case IDM_HW_TEILENUMMER:
                                if ((respCode == (byte) 0x31) || (respCode == (byte) 0x90)) {
                                    // A missing HW part number keeps the dashes and does not clear
                                    // completeness.
                                    consumedLength = 1000;
                                    dataSet.setPartNumberHW("-----------");

                                } else {
                                    consumedLength = 11;
                                    dataBuffer = FrameworkUtils.datacopy(respMsgBytes, position, consumedLength);
                                    dataBuffer = FrameworkUtils.replaceNonAsciiChars(dataBuffer, '?', 0, consumedLength);
                                    dataSet.setPartNumberHW(new String(dataBuffer));

                                }

                                break;

                            case IDM_SW_VERSION:
                            	LOG.info("IDM_SW_VERSION: respCode = " + respCode);
                                if ((respCode == (byte) 0x31) || (respCode == (byte) 0x90)) {
                                    identVollst.put(variantName, Boolean.FALSE);
                                    consumedLength = 1000;

                                } else {
                                    // Fixed width of 4 bytes; a missing SW version clears
                                    // completeness.
                                    consumedLength = 4;
                                    dataBuffer = FrameworkUtils.datacopy(respMsgBytes, position, consumedLength);
                                    dataBuffer = FrameworkUtils.replaceNonAsciiChars(dataBuffer, '?', 0, consumedLength);
                                    dataSet.setVersionSW( new String(dataBuffer));
                                                                   
                                }

                                break;

                            case IDM_HW_VERSION:
                                if ((respCode == (byte) 0x31) || (respCode == (byte) 0x90)) {
                                    identVollst.put(variantName, Boolean.FALSE);
                                    consumedLength = 1000;

                                } else {
                                    // Fixed width of 3 bytes; a missing HW version clears
                                    // completeness.
                                    consumedLength = 3;
                                    dataBuffer = FrameworkUtils.datacopy(respMsgBytes, position, consumedLength);
                                    dataBuffer = FrameworkUtils.replaceNonAsciiChars(dataBuffer, '?', 0, consumedLength);
                                    dataSet.setVersionHW(new String(dataBuffer));
                                }

                                break;

                            case IDM_CODIERUNG:
                                if ((respCode == (byte) 0x31) || (respCode == (byte) 0x90)) {
                                    // A missing coding resets the table, the maximum and the
                                    // value, but does not clear completeness.
                                    dataSet.setCodingTable(0);
                                    dataSet.setCodingValueMax(0);
                                    dataSet.setCodingValue("");
                                    consumedLength = 1000;

                                } else {
                                    // Table 0x10 marks a coding read directly from this ECU;
                                    // subsystem entries use table 3.
                                    dataSet.setCodingTable(0x10);
                                    
                                    dataSet.setCodingValueMax(0);
                                    dataSet.setCodingValue("*****"); // Grundeinstellung: gültige Antwort, aber falsches Format
                                    // Takes every byte after the three header bytes (0x62 plus two
                                    // id bytes), e.g. a 9-byte reply gives 6 coding bytes. This
                                    // holds because coding is only ever requested alone.
                                    consumedLength = length - 3;
                                    if (consumedLength > 0) {
                                        String result = FrameworkUtils.hex2ascii(respMsgBytes, position, consumedLength);
                                        dataSet.setCodingValue(result);
                                    }
                                    // Ends the parse loop, since the coding takes the rest of the
                                    // reply.
                                    consumedLength = 1000;
                                }
                                break;

                            case IDM_SYSTEMBEZEICHNUNG:
                                if ((respCode == (byte) 0x31) || (respCode == (byte) 0x90)) {
                                    identVollst.put(variantName, Boolean.FALSE);
                                    consumedLength = 1000;
                                } else {

                                    // The rest of the single-id reply becomes the name, e.g. 23
                                    // bytes give a 20-character name, and position then lands
                                    // exactly on length, which ends the loop.
                                    consumedLength = length - 3;
                                    dataBuffer = FrameworkUtils.datacopy(respMsgBytes, position, consumedLength);
                                    dataBuffer = FrameworkUtils.replaceNonAsciiChars(dataBuffer, '?', 0, consumedLength);

                                    dataSet.setSystemName(new String(dataBuffer));

                                }
                                break;

                            case IDM_WERKSTATTCODE:
                                if ((respCode == (byte) 0x31) || (respCode == (byte) 0x90)) {
                                    identVollst.put(variantName, Boolean.FALSE);
                                    consumedLength = 1000;

                                } else {

                                    // The assignment inside the call sets the field width to 6
                                    // bytes, and the loop end then adds that width to position.
                                    fingerprint = new Fingerprint(
                                            FrameworkUtils.datacopy(respMsgBytes, position, consumedLength = 6));

                                    dataSet.setFingerprint(fingerprint);
                                }
                                break;

                            case IDM_FLASH_INFO:
                                if ((respCode == (byte) 0x31) || (respCode == (byte) 0x90)) {
                                    consumedLength = 1000;
                                } else {

                                    progState = respMsgBytes[position];
                                    // Top two bits 01 mean flashable. For 0x44: 0x44 & 0xC0 =
                                    // 0x40, so flashable, and 0x44 & 0x0C = 0x04, so the
                                    // inconsistency flag is set too. For 0x80 the top bits are 10,
                                    // so the result is not flashable.
                                    if ((progState & 0xC0) == 0x40) {
                                        dataSet.setFlashable(1);
                                        // These fields are reset in executeSync, so they only
                                        // reflect the current run.
                                        updateExists = true;
                                        if ((progState & 0x0C) == 4) {
											inconsistencyBitSet = true;
										}
                                    }
                                    else {
                                        dataSet.setFlashable(0);
                                    }

                                    // Flash info is a single byte.
                                    consumedLength = 1;
                                }

                                break;

                            default:
                                // An unknown id marks only this variant's result with 84. The
                                // service status stays 0, and position moves on by whatever width
                                // consumedLength still holds.
                                ecuComServiceResult.setServcieStatusCode(84);

                        }

                        position += consumedLength;
                        // A nonzero service status, such as one copied from ReadDataById other
                        // than 500/501, stops parsing this reply after its current field.
                        if (getServiceStatusCode() != 0) {
							break;
						}
                        
                    } // end while (position < length)

				}

                // Skips the remaining variants once the service status is nonzero.
                if (getServiceStatusCode() != 0) {
					break;
				}
                

            }// ende for

            // erste noch nicht beantwortete Id für den nächsten Request ermitteln
            Iterator<byte[]> tempIdBufferIter = tempIdBuffer.values().iterator();
            // Picks the first nonzero id pair in the first variant list, in HashMap order, that
            // still has one. That id alone becomes the next request and also the id that a
            // negative reply will be linked to.
            while (tempIdBufferIter.hasNext()) {
                byte[] tempIds = tempIdBufferIter.next();
                for (i = 0; i < noOfIdsECUIdentMmal2; i += 2) {
                    idInRequest = (FrameworkUtils.unsignedByteToInt(tempIds[i]) << 8) | FrameworkUtils.unsignedByteToInt(tempIds[i + 1]);
                    if (idInRequest != 0) {
                        LOG.info("Missed ResponseID = " + Integer.toHexString(idInRequest));
                        serviceArgumentsSend = new byte[2];
                        serviceArgumentsSend[0] = tempIds[i];
                        serviceArgumentsSend[1] = tempIds[i + 1];
                        break;
                    }
                }
                if (idInRequest != 0) {
                    break;
                }
            }

            // With nothing pending, each variant's completeness is copied into all of its data
            // sets and the rounds end. If 20 rounds pass with ids still pending, this copy is
            // never made.
            if (idInRequest == 0) {
                Iterator<EcuComServiceResult<DataID2000v2>> serviceResultsIter = ecuComServiceResults.values().iterator();
                while (serviceResultsIter.hasNext()) {
                    EcuComServiceResult<DataID2000v2> serviceResult = serviceResultsIter.next();
                    String variantName = serviceResult.getVariantName();
                    for (int j = 0; j < serviceResult.getServiceResults().size(); j++) {
                        serviceResult.getServiceResults().get(j).setIdentificationComplete(identVollst.get(variantName));
                    }
                }
                break; // for
            }
        } // end for retry = 0

        /////////////////////////////////////////////////////////////
        // Ende: Responses auswerten:
        /////////////////////////////////////////////////////////////

        if (getServiceStatusCode() == 0) {

            // Subsystems are read only after a fully successful identification and only when
            // withoutSubSysS22 is 0.
            if(withoutSubSysS22 == 0){
            	
            	
            ReadIdentifiedClass12SystemsS22Generic readSlaves =
                    new ReadIdentifiedClass12SystemsS22Generic(	getLogicalLinkKWP2000());

            readSlaves.executeSync(2);
            if(readSlaves.getJobStatusCode() == 0)
            	{
                int resultSets = readSlaves.getResultSets();
                EcuComServiceResult<DataID2000v2> result = null;
                // Subsystem sets are appended to whichever variant result the map's iterator
                // yields first.
                if(ecuComServiceResults.values().iterator().hasNext()){
                	result = ecuComServiceResults.values().iterator().next();
                }else{
                	result = new EcuComServiceResult<DataID2000v2>();
                }

                for(int j = 0; j < resultSets; j++){

                    // Each subsystem gets coding table 3 with maximum 0x00FFFFFF. It counts as
                    // complete and not flashable, carries no fingerprint, and is tagged with its
                    // subsystem index.
                    DataID2000v2 dataSetSlave = new DataID2000v2();
                    dataSetSlave.setCodingValue(readSlaves.getCodingValue(j));
                    dataSetSlave.setCodingTable(3);
                    dataSetSlave.setCodingValueMax(0x00FFFFFF);
                    dataSetSlave.setSystemName(readSlaves.getSystemIdentification(j));
                    dataSetSlave.setPartNumberHW(readSlaves.getPartNumberHW(j));
                    dataSetSlave.setPartNumberSW(readSlaves.getPartNumberSW(j));
                    dataSetSlave.setVersionHW(readSlaves.getVersionHW(j));
                    dataSetSlave.setVersionSW(readSlaves.getVersionSW(j));
                    dataSetSlave.setInCompound(false);
                    dataSetSlave.setIdentificationComplete(true);
                    dataSetSlave.setFlashable(0);
                    dataSetSlave.setProgrammingState(0);
                    dataSetSlave.setFingerprint(null);
                    dataSetSlave.setSubSysIndex(readSlaves.getSubSysIndex(j));

                	result.getServiceResults().add(dataSetSlave);

                	}

                }
            }
        }

        // The map is stored even after an error, so data sets filled before the failure stay
        // readable.
        setEcuComServiceResults(ecuComServiceResults);
    }

    /**
     * Führt den Diagnosedienst "Read ECU Identification" aus.
     */
    public void executeSync(final int withoutSubSysS22) {
        // Resets the status and both flash flags so they reflect only this run; progState keeps
        // the last flash-info byte read.
        setServiceStatusCode(0);
        updateExists = false;
        inconsistencyBitSet = false;
        doService22(withoutSubSysS22);
        // Selects the first result, whose count getResultSets then reports.
        selectEcuComServiceResultByIndex(0); // erstes Ergebnis verwenden
    }

    /**
     * Gibt die Anzahl der Ergebnisse zurück
     *
     * @return Anzahl der Ergebnisse
     */
    public int getResultSets() {
        // Counts the data sets in the selected result, i.e. the ECU's own set plus any subsystem
        // sets appended to it; returns 0 when nothing is selected.
        EcuComServiceResult<DataID2000v2> serviceResult = getSelectedServiceResult();
        if (serviceResult != null) {
            List<DataID2000v2> dataSet = serviceResult.getServiceResults();
            return dataSet.size();
        }
        else {
            return 0;
        }
    }

    public boolean isInconsistencyBit() {
        // True only if the last run saw a flashable flash-info byte with bits 2-3 equal to 01.
        return inconsistencyBitSet;
    }

    public long getProgState() {
        // Sign-extended value of the last flash-info byte; it is not reset between runs.
        return progState;
    }


    public boolean isUpdateExists() {
        // True only if the last run saw flash-info top bits 01.
        return updateExists;
    }


}
