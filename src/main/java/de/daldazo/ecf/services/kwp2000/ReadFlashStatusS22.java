package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadFlashStatusS22 extends EcuComServiceKWP2000 {
    // Statusdaten
    private int programmingState;

    private int programmingAttempts;

    private int successfullProgrammingAttempts;

    private int programmingPreconditions;
    // konstanten zum Lesen des Flashstatus mit Service 22
    static private final int ID_STATE_FLASH_MEM = 0x0405;

    static private final int ID_STATE_PRG_COND = 0x0406;

    static private final int ID_CNT_PRG_ATTEMPTS = 0x0407;

    static private final int ID_CNT_SUCC_PRG_ATTEMPTS = 0x0408;

    private static final Log LOG = LogFactory.getLog(ReadFlashStatusS22.class);

    /**
     * Dieser Konstruktor wird vom Komfortlayer verwendet und darf
     * <b>nicht</b> manuell aufgerufen werden! <br>
     * Ein manueller Aufruf wird ggf. mit einer {@link EcuComException}
     * quittiert.
     */

    protected ReadFlashStatusS22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
            throws EcuComException {
        super(parentLogicalLink);

    }

    /**
     * Service ReadFlashStatus Liest den Flash-Status und liefert diesen in den
     * Ergebnis-Feldern:
     * <ul>
     * <li><b>programmingState</b><br>
     * Programmierstatus</li>
     * <li><b>programmingAttempts</b><br>
     * Anzahl der Flash-Vorgaenge</li>
     * <li><b>successfullProgrammingAttempts</b><br>
     * Anzahl der erfolgreichen Flash-Vorgaenge</li>
     * <li><b>programmingPreconditions</b><br>
     * Flash-Voraussetzung</li>
     * </ul>
     */
    public void executeSync() {
        int idInRequest = 0x0000;
        int idInResponse = 0x0000;

        int repeatCount = 0;
        byte respCode = 0x00;

        int length = 0x0000;
        int scalingOffset1 = 0x0000;

        int scalingPosition1 = 0;

        int idTemp = 0;

        int i = 0;

        setServiceStatusCode(0);

        programmingState = 0;
        programmingAttempts = 0;
        successfullProgrammingAttempts = 0;
        programmingPreconditions = 0;

        byte[] serviceArguments = { 0x04, 0x05, 0x04, 0x07, 0x04, 0x08, 0x04, 0x06 };
        // This array is sent in the first round only; later rounds replace it with the single
        // missing ID. serviceArguments itself only seeds tempIdBuffer.
        byte[] serviceArgumentsSend = { 0x04, 0x05, 0x04, 0x07, 0x04, 0x08, 0x04, 0x06 };

        // Holds the outstanding IDs as big-endian pairs, in request order 0405, 0407, 0408, 0406.
        // An answered pair is set to 00 00, so an ID of 0x0000 could never be tracked.
        byte[] tempIdBuffer = new byte[serviceArguments.length];
        for (int t = 0; t < serviceArguments.length; t++) {
            tempIdBuffer[t] = serviceArguments[t];
        }

        int noOfIdsECUIdentMmal2 = tempIdBuffer.length;

        idInRequest = 0;
        ReadDataById readDataById;
        try {

            readDataById = (ReadDataById) this.getLogicalLinkKWP2000().createEcuComService(
                    ReadDataById.class.getSimpleName());

        } catch (EcuComException es) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
                    + es.getMessage());
            LOG.error("Code = <" + es.getEcfErrorCode() + "> Beschreibung = <"
                    + es.getEcfErrorCodeDescription() + ">");

            // Status 3 means ReadDataById could not be created, and no request is sent.
            setServiceStatusCode(3);
            return;
        }
        // At most 20 requests are sent. Each round strikes answered IDs from tempIdBuffer and then
        // asks only for the first one still missing. If IDs remain after 20 rounds, the call ends
        // with status 0 and their fields stay 0.
        for (int retry = 0; retry < 20; retry++) {
            respCode = 0;
            // Anfrage senden
            readDataById.executeSync(serviceArgumentsSend);

            setServiceStatusCode(readDataById.getServiceStatusCode());

            // Status 500 or 501 ends the loop without parsing; the results stay 0 and that status
            // is kept.
            if ((getServiceStatusCode() == 501)
                    || (getServiceStatusCode() == 500)) {
                break;
            }

            // A null reply, or one under 3 bytes, is not parsed. If the status is 0, the first
            // outstanding ID is then requested next.
            byte[] respMsgBytes = readDataById.getCollectedResponseMessageBytes();

            // hat ECU DAta geliefert
            if ((respMsgBytes != null) && (respMsgBytes.length >= 3)) {

                length = respMsgBytes.length;

                // pruefe ob negative oder positive Antwort

                if (respMsgBytes[0] == (byte) 0x7F) {

                    // pruefe Responsecode
                    respCode = respMsgBytes[2];

                    if (respCode == (byte) 0x22) {
                        // repetiere die negative Antwort bis zu 2mal
                        if (++repeatCount < 2) {
                            // continue skips the outstanding-ID scan, so the same request goes out
                            // again. A second 0x22 in a row ends with status 30.
                            continue;
                        }

                        // Abbruch nach 2mal
                        setServiceStatusCode(30);
                        break;
                    }

                    // pruefe ob negative Antwort response pending ist
                    if ((respCode != (byte) 0x31)
                            && (respCode != (byte) 0x90)) {
                        // Any other negative code ends the call at once with status 30.
                        setServiceStatusCode(30);

                        // breche ab
                        return;
                    }

                    // Antwort ist nun response pending ->
                    // warte, bis nicht mehr pending
                    setServiceStatusCode(0);
                }

                // pruefe auf positive Antwort
                else if (respMsgBytes[0] != (byte) 0x62) {
                    // kein Pasitive Antwort - > Abbruch
                    setServiceStatusCode(50);
                    // breche ab
                    return;
                }

                // Reached by any answer other than 0x22, so the repeat limit counts only
                // consecutive 0x22 replies.
                repeatCount = 0;

                // die aktuelle Position im Datenarray wird um den Wert der
                // Laenge des entsprechenden Frames erhoeht
                scalingOffset1 = 0;

                // Parsing starts after byte 0. Each entry is a two-byte ID and one value byte: 62
                // 04 05 63 04 07 02 gives programmingState 0x63 = 99 and programmingAttempts 2.
                scalingPosition1 = 1;

                // innere Schleife ueber alle von der Anfrage angeforderten und
                // von
                // der Antwort gelieferten DTC-Daten
                while ((scalingPosition1 + 1) < length) {

                    if ((respCode == (byte) 0x22) || (respCode == (byte) 0x90)
                            || (respCode == (byte) 0x31)) {
                        // For 0x31 or 0x90, the single ID sent in this round counts as answered
                        // and is struck from the list. In the first round idInRequest is 0, so
                        // nothing is parsed.
                        idInResponse = idInRequest;
                        if (idInResponse == 0x0000) {
                            break;
                        }
                    } else {
                        // Bit-Rumgeschneide
                        idInResponse = (FrameworkUtils
                                .unsignedByteToInt(respMsgBytes[scalingPosition1]) << 8)
                                | FrameworkUtils
                                        .unsignedByteToInt(respMsgBytes[scalingPosition1 + 1]);
                    }

                    // Es soll hier nur noch auf die Sensoren reagiert werden,
                    // die der Anderung zu grunde liegen
                    for (i = 0; i < noOfIdsECUIdentMmal2; i += 2) {
                        // make a 16 bit value from a word
                        idTemp = (FrameworkUtils
                                .unsignedByteToInt(tempIdBuffer[i]) << 8)
                                | FrameworkUtils
                                        .unsignedByteToInt(tempIdBuffer[i + 1]);
                        // If this is arequested Ident ...
                        if (idInResponse == idTemp) {
                            // remove request bytes to get request buffer empty

                            tempIdBuffer[i] = 0;
                            tempIdBuffer[i + 1] = 0;
                            // "breaks out of for loop
                            break;
                        }
                    }

                    if (respCode == (byte) 0x22) {
                        break;
                    }

                    scalingPosition1 += 2;

                    LOG.info("ResponseID = " + Integer.toHexString(idInResponse));

                    /*
                     * trage entsprechend der ermittelten ReadDataID die
                     * gelieferten internen Sensorwerte ein
                     */
                    switch (idInResponse) {
                    // flash status information
                    case ID_STATE_FLASH_MEM: {
                        // A missing value byte sets status 76, which ends parsing and the call.
                        if (scalingPosition1 < length)
                            programmingState = (FrameworkUtils
                                    .unsignedByteToInt(respMsgBytes[scalingPosition1]));
                        else
                            setServiceStatusCode(76);
                        scalingOffset1 = 1;
                        break;
                    }

                    case ID_STATE_PRG_COND: {
                        if (scalingPosition1 < length)
                            programmingPreconditions = (FrameworkUtils
                                    .unsignedByteToInt(respMsgBytes[scalingPosition1]));
                        else
                            setServiceStatusCode(76);
                        scalingOffset1 = 1;
                        break;
                    }

                    case ID_CNT_PRG_ATTEMPTS: {
                        if (scalingPosition1 < length)
                            programmingAttempts = (FrameworkUtils
                                    .unsignedByteToInt(respMsgBytes[scalingPosition1]));
                        else
                            setServiceStatusCode(76);
                        scalingOffset1 = 1;
                        break;
                    }

                    case ID_CNT_SUCC_PRG_ATTEMPTS: {
                        if (scalingPosition1 < length)
                            successfullProgrammingAttempts = (FrameworkUtils
                                    .unsignedByteToInt(respMsgBytes[scalingPosition1]));
                        else
                            setServiceStatusCode(76);
                        scalingOffset1 = 1;
                        break;
                    }

                    default: {
                        // An ID not requested here sets status 84. The call then returns, and
                        // values read before it are kept.
                        setServiceStatusCode(84);
                        break;
                    }
                    }

                    // naechstes Wertepaar
                    scalingPosition1 += scalingOffset1;

                    // Any nonzero status stops parsing, and the check below then returns with it.
                    if (getServiceStatusCode() != 0) {
                        break;
                    }
                }
            }

            /*
             * pruefe, ob der Identcode schon geliefert wurde Wenn nein, so weise
             * auf den fraglichen Identcode hin. Wenn ja, so setze den Abbruch
             * fest
             */
            if (getServiceStatusCode() != 0) {
                return;
            }

            idInRequest = 0;
            for (i = 0; i < noOfIdsECUIdentMmal2; i += 2) {
                idInRequest = (FrameworkUtils
                        .unsignedByteToInt(tempIdBuffer[i]) << 8)
                        | FrameworkUtils
                                .unsignedByteToInt(tempIdBuffer[i + 1]);
                // A zero pair was answered already; the first nonzero pair becomes the next
                // request.
                if (idInRequest == 0) {
                    continue;
                } else {

                    // TODO: es wird problem auftreten bei mehreren fehlerhaften Rueckgabedaten (positive
                    // Antworten: man durchlaeuft die Requestliste immer von vorne und findet bei jeder neuen
                    // Service-Ausfuehrung immer den gleichen FehlerIdent.
                    LOG.info("Missed ResponseID = "+Integer.toHexString(idInRequest));
                    
                    serviceArgumentsSend = new byte[2];
                    serviceArgumentsSend[0] = tempIdBuffer[i];
                    serviceArgumentsSend[1] = tempIdBuffer[i + 1];
                    break;
                }
            }

            // Still 0 only when every pair is zeroed, meaning all four IDs were answered.
            if (idInRequest == 0) {
                return;
            }
        }

    }

    /**
     * @return the programmingAttempts
     */
    public int getProgrammingAttempts() {
        return programmingAttempts;
    }

    /**
     * @return the programmingPreconditions
     */
    public int getProgrammingPreconditions() {
        return programmingPreconditions;
    }

    /**
     * @return the programmingState
     */
    public int getProgrammingState() {
        return programmingState;
    }

    /**
     * @return the successfullProgrammingAttempts
     */
    public int getSuccessfullProgrammingAttempts() {
        return successfullProgrammingAttempts;
    }

}
