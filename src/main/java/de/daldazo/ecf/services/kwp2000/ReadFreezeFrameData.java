package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.EcuComServiceResult;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ECU-Comfort Service-Komponente <b>ReadFreezeFrameData</b>. <br>
 * <br>
 * Liest f&uuml;r einen Fehlerspeichereintrag den Freeze-Frame mit Status. <br>
 * Der Fehlerspeichereintrag wird &uuml;ber den SPA-BIT im DTC-Code-Wort
 * selektiert. <br>
 * Der erlaubte Wertbereich f&uuml;r den Parameter ist: 0x0000 oder 0x8000
 * </p>
 * In der <b>Negativen Antwort</b> wird als Ergebnis/Ursache geliefert (wie im
 * EDL): <br>
 * 
 * <pre>
 * Antwort Zeile 1: | SID.N | SO | SO | Fehlercode 
 *                  | Service-Offset | Beschreibung
 * | 7F | XX | 12 | Negative Antwort Service 12 | erlaubte
 *                  | Werte 
 *                  | 74 | Antwortzeit ueberschritten
 * | 80 | Service wird nicht 
 *                  | unterstuetzt
 * | A9 | Gatewayfehler | 81 | SO Steuergeraet im falschen  Modus
 *                  | SO 12 | SO Unbekannter/nicht existierender
 *                  |           | Fehlerspeichereintrag | 31 | SO Anfrage nicht
 *                  | erlaubt
 * | 7E | Service wird nicht |
 *                  |           | 
 * | 78 | Antwort in Entwicklung | 
 *                  | 
 * | 00 | unbekannter Fehler | 
 *                  |           | 7E | Unbekannter Fehler Nachricht | 
 *                  |           |= 7F | Anfrage-Fehler                               |           
 *                  |           |= 59 | Wrong Block Sequence Counter |  
 *                  |           |= ALL_OTHER_ANSWERS| Keine positive Antwort |  |
 * </pre>
 * 
 * <p>
 * In der <b>Positiven Antwort</b> wird geliefert: <br>
 * 
 * <pre>
 * | SID.P | SO | Ergebnis DB Definition | Wert | Beschreibung 
 * |
 *    | 52 | XX | ERGEBNIS_TABLE_1 End of Table | FF | Ende Daten
 * | 33 | Anzahl der Datensaetze | 
 *       | XX | ERGEBNIS_FIELD_1 offset of next | Max Laenge 
 * 255 Bytes | Offset ERGEBNI_FIELD_2
 * nur vorhanden as mehr als 1 Datensatz existiert 
 *       | XX | ... ERGEBNIS_FIELD_1 data field length 
 * | Anzahl der Daten in ERGEBNIS_FIELD_1 
 *             | XX ... | ERGEBNIS_FIELD_1 data field | 02 
 *
 * XX..XX                       | XX .. | ERGEBNIS_Table_n DFI of next |
 * XX                       | XX | ERGEBNIS_FIELD_1 length data field 
 * 
 * XX |  XX .. | ERGEBNIS_TABLE_1 DFI of next | FF
 *                                | XX | ERGEBNIS_FIELD_1 length data field 
 * 
 * XX |
 * </pre>
 * 
 * 
 */
public class ReadFreezeFrameData extends EcuComServiceKWP2000Generic<byte[]> {
    private static final Log LOG = LogFactory.getLog(ReadFreezeFrameData.class);

    /**
     * Dieser Konstruktor wird vom Komfortlayer verwendet und darf
     * <b>nicht</b> manuell aufgerufen werden! <br>
     * Ein manueller Aufruf wird ggf. mit einer {@link EcuComException}
     * quittiert.
     */
    protected ReadFreezeFrameData(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Service ReadFreezeFrameData. <p>
     * Liest f&uuml;r einen Fehlerspeichereintrag den Freeze-Frame mit Status. <br>
     * Der Fehlerspeichereintrag wird &uuml;ber den codeOfDTC &uuml;ber den SPA-BIT im DTC-Code-Wort selektiert. <br>
     * Der erlaubte Wertbereich f&uuml;r den Parameter ist: 0x0000 oder 0x8000
     * </p>
     * In der <b>Negativen Antwort</b> wird als Ergebnis/Ursache geliefert (wie
     * im EDL): <br>
     * 
     * <pre>
     * Antwort Zeile 1: | SID.N | SO | SO | Fehlercode | Service-Offset | Beschreibung
     * | 7F | XX | 12 | Negative Antwort Service 12 | erlaubte            | Werte    
     * | 74 | Antwortzeit ueberschritten                      | 
     * | 80 | Service wird nicht     |                       | unterstuetzt 
     * | A9 | Gatewayfehler 
     * | 81 | SO Steuergeraet im falschen  Modus 
     * | SO 12 | SO Unbekannter/nicht existierender
     * |           | Fehlerspeichereintrag 
     * | 31 | SO Anfrage nicht erlaubt 
     * | 7E | Service wird nicht |
     * |           |                                                           
     * | 78 | Antwort in Entwicklung 
     * | 00 | unbekannter Fehler |           | 7E | Unbekannter Fehler Nachricht |  |*
     * |           |= 7F | Anfrage-Fehler 
     * |           |= 59 | Wrong Block Sequence Counter 
     * |           |= ALL_OTHER_ANSWERS| Keine positive Antwort 
     * 
     * </pre>
     * 
     *            <p>
     *            In der <b>Positiven Antwort</b> wird geliefert: <br>
     * 
     *            <pre>
     * | SID.P | SO | Ergebnis DB Definition | Wert | Beschreibung 
     * |
     * | 52 | XX | ERGEBNIS_TABLE_1 End of Table | FF | Ende Daten
     * | 33 | Anzahl der Datensaetze | 
     * | XX | ERGEBNIS_FIELD_1 offset of next | Max Laenge 
     * 255 Bytes | Offset ERGEBNI_FIELD_2
     * nur vorhanden as mehr als 1 Datensatz existiert 
     * XX | ... ERGEBNIS_FIELD_1 data field length 
     * | Anzahl der Daten 
     * | in ERGEBNIS_FIELD_1 
     * | XX ... | ERGEBNIS_FIELD_1 data field
     * XX..XX 
     * | XX .. | ERGEBNIS_Table_n DFI of next |
     * | XX | ERGEBNIS_FIELD_1 length data field 
     * | XX | XX .. | ERGEBNIS_TABLE_1 DFI of next | FF 
     * | XX | ERGEBNIS_FIELD_1 length data field |
     *            </pre>
     */
    public void executeSync(final int codeOfDTC) {
        // The request is 12 00 04, then the low 16 bits of codeOfDTC, high byte first. 0x8000
        // gives 12 00 04 80 00, and higher bits are dropped.
        byte[] myPdu;

        /* Anfrage aufbauen: */
        myPdu = new byte[5];
        // sid
        myPdu[0] = (byte) 0x12;
        // data
        myPdu[1] = (byte) 0x00;
        myPdu[2] = (byte) 0x04;
        // DTC highByte
        myPdu[3] = (byte) (codeOfDTC >> 8);
        // DTC lowByte
        myPdu[4] = (byte) codeOfDTC;

        /* Service synchron ausfuehren: */
        executeServiceSync(myPdu);
        /* Antworten analysieren */
        processEcuResponses();
        /* Rueckgabedaten in Auswahl-EcuComServiceResult uebernehmen. */
        selectEcuComServiceResultByIndex(0);
    }

    @SuppressWarnings("unchecked")
    private void processEcuResponses() {
        // There is one result per variant name; a later response with the same name replaces the
        // earlier one.
        HashMap<String, EcuComServiceResult<byte[]>> ecuComServiceResults = new HashMap<String, EcuComServiceResult<byte[]>>();
        List<byte[]> dataEnvCond;
        List<IEcuComDiagResponse> responses = getResponses();
        Iterator<IEcuComDiagResponse> i = responses.iterator();
        while (i.hasNext()) {
            EcuComServiceResult<byte[]> ecuComServiceResult = new EcuComServiceResult<byte[]>();
            IEcuComDiagResponse response = i.next();
            String variantName = response.getVariantName();
            ecuComServiceResult.setVariantName(variantName);
            int length;
            int lengthOfCurrentMeasurementValue;
            byte[] valueBuffer;
            if (response.isAcknowledged()) {
                // The status is set per response and copied into that response's own result.
                setServiceStatusCode(0);
            } else {
                nakDecoder(response.getCollectedResponseMessageBytes());
            }
            ecuComServiceResult.setServcieStatusCode(getServiceStatusCode());
            // A new list is made per response, so a failed response gets an empty list rather than
            // null.
            dataEnvCond = new ArrayList<byte[]>();

            // Antwort positiv?
            if (getServiceStatusCode() == 0) {
                byte[] respMsgBytes = response.getCollectedResponseMessageBytes();
                length = respMsgBytes.length;
                // Positive Erstantwort liegt vor -> Daten extrahieren und in
                // einzelne Messwerte zerlegen

                if (length < 5) {
                    // Two leading and three trailing bytes are cut off, so under 5 bytes nothing
                    // is left. A 20-byte response keeps bytes 2 to 16, which is 15 bytes.
                    length = 0;
                } else {
                    // Daten ohne SID und DTC Code-Wort
                    respMsgBytes = FrameworkUtils.datacopy(respMsgBytes, 2, length - 5);
                    length = respMsgBytes.length;
                }
                // aktuelle Position im respMsgBytes
                int offset = 0;
                // schrittweise Datenextraktion, (startPosToCopy bis
                // lengthOfCurrentMeasurementValue)
                int startPosToCopy = offset;
                // Nun die Daten gemaess des Datentyps interpretieren
                while (offset < length) {
                    // The type byte sets the record length, itself included: 0x6C gives 15, 0x6E
                    // 7, 0x6F 4, 0xA0 6, any other 3.
                    int responseByte = FrameworkUtils.unsignedByteToInt(respMsgBytes[offset]);
                    switch (responseByte) {
                    case (0x6c): {
                        lengthOfCurrentMeasurementValue = 0x0F;
                        break;
                    }
                    case (0x6e): {
                        lengthOfCurrentMeasurementValue = 0x07;
                        break;
                    }
                    case (0x6f): {
                        lengthOfCurrentMeasurementValue = 0x04;
                        break;
                    }
                    case (0x5f):
                    case (0x76): {
                        // These types carry their own length in the next byte, plus 2 for the type
                        // and length bytes. A length byte of 0x05 gives a 7-byte record.
                        lengthOfCurrentMeasurementValue = (offset + 1 < length)
                                ? FrameworkUtils.unsignedByteToInt(respMsgBytes[offset + 1]) + 2 : 2;
                        break;
                    }
                    case (0xA0): {
                        lengthOfCurrentMeasurementValue = 0x06;
                        break;
                    }
                    default: {
                        lengthOfCurrentMeasurementValue = 0x03;
                        break;
                    }
                    }
                    // startPosToCopy always equals offset here, so each record is copied whole,
                    // type byte included.
                    valueBuffer = FrameworkUtils.datacopy(respMsgBytes, startPosToCopy, lengthOfCurrentMeasurementValue);
                    dataEnvCond.add(valueBuffer);
                    offset += lengthOfCurrentMeasurementValue;
                    startPosToCopy = offset;
                }
                // If the last record runs past the end, the whole list is dropped, not just that
                // record. The status stays 0, so the caller sees 0 result sets.
                if (offset != length) {
                    // die scalingOffsets (Laenge eines Typs) gehen ueber
                    // Puffergrenze
                    // hinaus
                    LOG.info("Scaling Offset gehen ueber Puffergrenze hinaus. Puffer wird geloescht.");
                    dataEnvCond.clear();
                }
            }
            ecuComServiceResult.setServiceResults(dataEnvCond);
            ecuComServiceResults.put(variantName, ecuComServiceResult);
        }
        // Setze Ergebnisse
        setEcuComServiceResults(ecuComServiceResults);

    }

    /**
     * Liefert die Anzahl der <b>Daten-Sets</b>, die mit dieser Komponente
     * verarbeitet werden k&ouml;nnen.
     * 
     * @return Anzahl der verf&uuml;gbaren Daten-Sets
     */
    public int getResultSets() {
        // requestierte Parameter, die von der Antwort geliefert wurden
        EcuComServiceResult<byte[]> serviceResult = getSelectedServiceResult();
        // Null when no result is selected, and 0 is returned then.
        if (serviceResult != null) {
            List<byte[]> dataEnvCond = serviceResult.getServiceResults();
            return dataEnvCond.size();
        } else
            return 0;

    }

    /**
     *
     * Speicherweises auslesen des Werteblocks
     *
     * @param index
     *            Index des Datensatzes
     * @return Array mit allen Parameterwerten
     */
    @SuppressWarnings("unchecked")
    public byte[] getValueBuffer(final int index) {
        // requestierte Parameter, die von der Antwort geliefert wurden
        EcuComServiceResult<byte[]> serviceResult = getSelectedServiceResult();
        if (serviceResult != null) {
            List<byte[]> dataEnvCond = serviceResult.getServiceResults();
            // index must be below getResultSets(). Otherwise List.get throws the same exception
            // type as when nothing is selected.
            return dataEnvCond.get(index);
        } else
            throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }

}
