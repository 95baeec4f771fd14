/*
 * Reads one identification record from the control unit with the KWP2000 ReadDataById service and
 * turns the answer into a list of result sets. executeSync looks up the numeric identifier for
 * rdiName and sends it as two bytes through a service created on the logical link. It keeps the
 * raw answer as text and decodes the payload with a rule chosen by the identifier. The job status
 * code tells whether the exchange worked, while each RdiResult carries a decoded value and its own
 * state from the table above. The results and ecuAnswer are reset at the start of every run, so
 * the getters only make sense after executeSync has returned.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.internal.RdiResult;
import de.daldazo.ecf.internal.RecordDataIdentifiers;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadDataById;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentDataMasterS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <i>Beschreibung f&uuml;r Methoden und Attribute:</i><br>
 * <br>
 * <br>Zum Ausf&uuml;hren des Jobs IReadIdentDataMasterS22
 * <br>
 * <br>Bedeutung der Ergebniswerte
 * <i>resultState</i>:
 * <pre>1 - ok
 *  2 - Fehler
 * 11 - leer
 * 12 - Decodierroutine nicht implementiert
 * 30 - Ergebnisanzahl < Predictionanzahl
 * 31 - Ergebnisanzahl > Predictionanzahl
 * 32 - Ausgabe enth&auml;lt druckbare und nicht druckbare Zeichen
 * 33 - Ergebnis enth&auml;lt kein bcd
 * 40 - Direktausgabe hex2ascii
 *</pre>
 */
public class ReadIdentDataMasterS22 extends EcuComJobKWP2000 implements IReadIdentDataMasterS22 {
    private static final Log LOG = LogFactory.getLog(ReadIdentDataMasterS22.class);
    
    /**
     * Holds the decoded result sets of the last executeSync run. Most identifiers give one entry;
     * 61820 gives four, and 61825 and 61826 give a variable number.
     */
    private final List<RdiResult> rdiResults = new ArrayList<>();
    /**
     * Raw answer of the last run as hex text. It stays "" when the job stops before a response is
     * evaluated.
     */
    private String ecuAnswer = "";

    protected ReadIdentDataMasterS22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Every exit path first sets a job status code and then calls setJobStatus: 0 on success, 5
     * for an unknown rdiName, 3 if the service cannot be created, 11 for an empty answer,
     * otherwise the service's own status code.
     */
    @Override
    public void executeSync(String rdiName) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadIdentDataMasterS22");
            LOG.info("   Argument 'rdiName' = " + rdiName);
        }
        // Starts as null; the string case for 1536 and its group leaves it null when the payload
        // is empty, so that result value is null.
        String resultbuff = null;
        byte[] databuff;                       // hilfsbuffer für allgemeine Verwendung
        int index;
        int maxIndex;
        int mask;
        int code;
        int length;                            // Länge des Meldungsinhalts
        int ergStatus;
        RdiResult rdiResult;
        // aktuelle Ergebnismenge mit Nullwerten voreinbelegen
        rdiResults.clear();
        ecuAnswer = "";
        
        // Assumes success up front; only the early-return branches overwrite the 0.
        setJobStatusCode(0);   // Jobausführung o.k.
        // Datentyp im Meldungsinhalt in den RDI-Informationen suchen ...
        RecordDataIdentifiers rdis = new RecordDataIdentifiers();
        int rdiValue = rdis.getRdi(rdiName);
        // getRdi returns 0 for a name it does not know, which is treated as a bad argument (job
        // status 5) before anything is sent.
        if (rdiValue == 0) {
            setJobStatusCode(5); // falscher Parameter
            setJobStatus();
            return;
        }
        // Dienst erzeugen
        byte[] service22Args = new byte[2];
        // Splits the identifier into a big-endian high byte and low byte, e.g. 61919 = 0xF1DF
        // gives {0xF1, 0xDF}.
        service22Args[0] = (byte) (rdiValue >> 8);
        service22Args[1] = (byte) rdiValue;
        ReadDataById readDataById;
        try {
            // The framework returns the service by name, and it is cast to ReadDataById. If
            // creation throws, the error code and description are logged and the job ends with
            // status 3 without sending.
            readDataById = (ReadDataById) getLogicalLink().createEcuComService("ReadDataById");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            setJobStatus();
            return;
        }
        // Runs synchronously, so the status and the collected response bytes can be read right
        // after this call returns.
        readDataById.executeSync(service22Args);
        setJobStatusCode(readDataById.getServiceStatusCode());
        // A non-zero service status is passed on unchanged as the job status, and no result sets
        // are produced.
        if (readDataById.getServiceStatusCode() != 0) {
            // Fehler im Dienst ..., Job beenden
            setJobStatus();
            return;
        }
        // Antwortmeldung auswerten ...
        byte[] respMsgBytes = readDataById.getCollectedResponseMessageBytes();
        // A null response gives job status 11, not a result set with state 11, so getResultSets
        // returns 0 in this case.
        if (respMsgBytes == null) {
            // Antworttelegramm war leer
            setJobStatusCode(11);
            setJobStatus();
            return;
        }
        // Rohdatenausgabe erzeugen
        ecuAnswer = FrameworkUtils.hex2ascii(respMsgBytes, 1, 2);
        // ... und Meldungsinhalt decodieren
        databuff = FrameworkUtils.dataerase(respMsgBytes, 0, 3);
        // databuff holds the response after dataerase has taken the first three bytes off. Its
        // length drives every size check in the cases below.
        length = databuff.length;
        // Each group of case labels shares one decoding rule. Identifiers not listed fall through
        // to a plain hex dump.
        switch (rdiValue) {
            case 1029:
            case 61919:
                // Bitmuster des ersten Bytes als Zeichenkette
                ergStatus = 1;
                // The mask starts at the top bit (128), so the string reads from bit 7 down to bit
                // 0. The byte is sign-extended into code, but only the low eight bits are ever
                // tested.
                mask = 128;
                code = databuff[0];
                // Startwert
                resultbuff = "";
                // Decodierung
                for (index = 0; index < 8; index++) {
                    // Example: a byte 0xA5 gives "10100101". The result is always eight characters
                    // with state 1.
                    if ((code & mask) == 0) {
                        resultbuff = resultbuff + '0';
                    } else {
                        resultbuff = resultbuff + '1';
                    }
                    mask = mask >> 1;
                }
                rdiResult = new RdiResult();
                rdiResult.setResultValue(resultbuff);
                rdiResult.setResultState(ergStatus);
                rdiResults.add(rdiResult);
                break;
            case 1031:
            case 1032:
            case 1033:
            case 1034:
            case 1035:
            case 1036:
            case 1537:
                // Ergebnisparameter Integer ...
                rdiResult = new RdiResult();
                // unsignedByteToInt gives 0..255. Only 255 counts as invalid (state 2), but the
                // value is still reported as "255".
                if (FrameworkUtils.unsignedByteToInt(databuff[0]) < 255) {
                    // gültiger Zahlenwert
                    rdiResult.setResultState(1);
                } else {
                    // ungültiger Zahlenwert
                    rdiResult.setResultState(2);
                }
                rdiResult.setResultValue(Integer.toString(FrameworkUtils.unsignedByteToInt(databuff[0])));
                rdiResults.add(rdiResult);
                break;
            case 1536:
            case 1542:
            case 1543:
            case 61860:
            case 61867:
                // Ergebnisparameter String ...
                rdiResult = new RdiResult();
                rdiResult.setResultState(1);
                // A non-empty payload is dumped as hex text with state 1. An empty one leaves the
                // value as it was and gives state 12.
                if (length > 0) {
                    resultbuff = FrameworkUtils.hex2ascii(databuff, 0, length);
                    rdiResult.setResultState(1);
                } else {
                    // Buffer empty
                    rdiResult.setResultState(12);
                }
                rdiResult.setResultValue(resultbuff);
                rdiResults.add(rdiResult);
                break;
            case 61819:
            case 61835:
            case 61849:
            case 61851:
            case 61862:
            case 61863:
            case 61865:
                // The date needs exactly four payload bytes. Fewer gives state 30 and more gives
                // state 31, both with the placeholder "??.??.????".
                if (length < 4) {
                    // zu wenige Parameter
                    resultbuff = "??.??.????";
                    ergStatus = 30;
                } else if (length > 4) {
                    // zu viele Parameter
                    resultbuff = "??.??.????";
                    ergStatus = 31;
                } else {
                    // All four bytes set to 0xFF mark an unset field: the placeholder is returned
                    // with state 11.
                    if ((FrameworkUtils.unsignedByteToInt(databuff[0]) == 0xFF)
                            && (FrameworkUtils.unsignedByteToInt(databuff[1]) == 0xFF)
                            && (FrameworkUtils.unsignedByteToInt(databuff[2]) == 0xFF)
                            && (FrameworkUtils.unsignedByteToInt(databuff[3]) == 0xFF)) {
                        // Feld leer
                        resultbuff = "??.??.????";
                        ergStatus = 11;
                    } else {
                        // Datum in das erwartete Ausgabeformat wandeln
                        resultbuff = FrameworkUtils.bcd2ascii(databuff, 3, 1);
                        // The output is built as byte 3, dot, byte 2, dot, then bytes 0 and 1. For
                        // example, {0x12, 0x34, 0x56, 0x78} gives "78.56.1234".
                        resultbuff = resultbuff + ".";
                        resultbuff = resultbuff + FrameworkUtils.bcd2ascii(databuff, 2, 1);
                        resultbuff = resultbuff + ".";
                        resultbuff = resultbuff + FrameworkUtils.bcd2ascii(databuff, 0, 2);
                        // Each nibble must be a decimal digit (low nibble at most 9, high nibble
                        // at most 0x90). The converted text is kept even when the check fails, but
                        // the state becomes 33.
                        if (((databuff[0] & 0x0f) > 9) || ((databuff[0] & 0xf0) > 0x90) || ((databuff[1] & 0x0f) > 9) || ((databuff[1] & 0xf0) > 0x90)
                                || ((databuff[2] & 0x0f) > 9) || ((databuff[2] & 0xf0) > 0x90) || ((databuff[3] & 0x0f) > 9) || ((databuff[3] & 0xf0) > 0x90)) {
                            // Testen ob alle vier Bytes die bcd-Bedingung
                            // erfüllen
                            ergStatus = 33;
                        } else {
                            // Datum o.k.
                            ergStatus = 1;
                        }
                    }
                }

                rdiResult = new RdiResult();
                rdiResult.setResultValue(resultbuff);
                rdiResult.setResultState(ergStatus);
                rdiResults.add(rdiResult);
                break;
            case 61820:
                // Needs exactly 23 bytes. A wrong length gives a single "?" result with state 30
                // or 31 instead of the four sets.
                if (length < 23) {
                    // zu wenige Bytes
                    rdiResult = new RdiResult();
                    rdiResult.setResultValue("?");
                    rdiResult.setResultState(30);
                    rdiResults.add(rdiResult);
                    break;
                }
                if (length > 23) {
                    // zu viele Bytes
                    rdiResult = new RdiResult();
                    rdiResult.setResultValue("?");
                    rdiResult.setResultState(31);
                    rdiResults.add(rdiResult);
                    break;
                }
                // 1. RDI-Set: Bytes 0..6
                rdiResult = new RdiResult();
                // The 23 bytes are split into four fields of 7, 8, 4 and 4 bytes (offsets 0, 7, 15
                // and 19), each turned into its own result set.
                byte[] tmpbuff = FrameworkUtils.datacopy(databuff, 0, 7);
                if (FrameworkUtils.isPrintable(tmpbuff)) {
                    // nur printable
                    rdiResult.setResultState(1);
                } else {
                    // auch nicht printable
                    rdiResult.setResultState(32);
                }
                // Nicht gueltigen Zeichen im tmpbuff durch '?' ersetzen
                tmpbuff = FrameworkUtils.replaceNonAsciiChars(tmpbuff, 63, 0, tmpbuff.length);
                // The printable state is decided before the replacement. Afterwards non-ASCII
                // bytes become 63, the ASCII code of '?', and the field is turned into a String.
                rdiResult.setResultValue(new String(tmpbuff));
                rdiResults.add(rdiResult);
                // 2. RDI-Set: Bytes 7..14
                rdiResult = new RdiResult();
                // The second field covers bytes 7..14, with the same state rule as the first.
                tmpbuff = FrameworkUtils.datacopy(databuff, 7, 8);
                if (FrameworkUtils.isPrintable(tmpbuff)) {
                    // nur printable
                    rdiResult.setResultState(1);
                } else {
                    // auch nicht printable
                    rdiResult.setResultState(32);
                }
                // Nicht gueltigen Zeichen im tmpbuff durch '?' ersetzen
                tmpbuff = FrameworkUtils.replaceNonAsciiChars(tmpbuff, 63, 0, tmpbuff.length);
                rdiResult.setResultValue(new String(tmpbuff));
                rdiResults.add(rdiResult);
                // 3. RDI-Set: Bytes 15..18
                rdiResult = new RdiResult();
                // The third field covers bytes 15..18.
                tmpbuff = FrameworkUtils.datacopy(databuff, 15, 4);
                if (FrameworkUtils.isPrintable(tmpbuff)) {
                    // nur printable
                    rdiResult.setResultState(1);
                } else {
                    // auch nicht printable
                    rdiResult.setResultState(32);
                }
                // Nicht gueltigen Zeichen im tmpbuff durch '?' ersetzen
                tmpbuff = FrameworkUtils.replaceNonAsciiChars(tmpbuff, 63, 0, tmpbuff.length);
                rdiResult.setResultValue(new String(tmpbuff));
                rdiResults.add(rdiResult);
                // 4. RDI-Set: Bytes 19..22
                rdiResult = new RdiResult();
                // The fourth field covers bytes 19..22, the last bytes of the 23-byte payload.
                tmpbuff = FrameworkUtils.datacopy(databuff, 19, 4);
                if (FrameworkUtils.isPrintable(tmpbuff)) {
                    // nur printable
                    rdiResult.setResultState(1);
                } else {
                    // auch nicht printable
                    rdiResult.setResultState(32);
                }
                // Nicht gueltigen Zeichen im tmpbuff durch '?' ersetzen
                tmpbuff = FrameworkUtils.replaceNonAsciiChars(tmpbuff, 63, 0, tmpbuff.length);
                rdiResult.setResultValue(new String(tmpbuff));
                rdiResults.add(rdiResult);
                break;
            case 61821:
            case 61822:
            case 61823:
            case 61830:
            case 61831:
            case 61833:
            case 61836:
            case 61840:
            case 61841:
            case 61847:
            case 61854:
            case 61856:
            case 61857:
            case 61858:
            case 61859:
            case 61866:
            case 61868:
            case 61869:
                // Ergebnisparameter String

                rdiResult = new RdiResult();

                // An empty payload gives state 12 and an empty string, because new String of an
                // empty array is "".
                if (length > 0) {
                    // Buffer contains values, check if they are printable
                    // Bei diesem RDI folgt immer '\0', das muss abgeschnitten werden:
                    if (rdiValue == 61854) {
                        // Cuts the payload at its first zero byte. After length is set to index,
                        // the loop condition fails on the next step. Example: "AB\0C" with length
                        // 4 erases two bytes from index 2, which leaves "AB" with length 2.
                        for (index = 0; index < length; index++) {
                            if (databuff[index] == 0) {
                                databuff = FrameworkUtils.dataerase(databuff, index, length - index);
                                length = index;
                            }
                        }
                    }
                    // The printable check runs over the whole, possibly shortened, buffer. The
                    // replacement is then limited to the first length bytes.
                    if (FrameworkUtils.isPrintable(databuff)) {
                        // nur printable
                        rdiResult.setResultState(1);
                    } else {
                        // auch nicht printable
                        rdiResult.setResultState(32);
                    }
                    // Nicht gueltigen Zeichen im databuff durch '?' ersetzen
                    databuff = FrameworkUtils.replaceNonAsciiChars(databuff, 63, 0, length);
                } else {
                    // Buffer empty
                    rdiResult.setResultState(12);
                }
                // The bytes are decoded with the platform default charset.
                String s = new String(databuff);
                rdiResult.setResultValue(s);
                rdiResults.add(rdiResult);
                break;
            case 61825:
                // The payload is read in 4-byte entries, and leftover bytes are ignored. For
                // example, a length of 10 gives 2 entries, and the last 2 bytes are unused. Fewer
                // than 4 bytes give one empty result with state 30.
                maxIndex = length / 4;
                if (maxIndex == 0) {
                    // zu wenige Bytes
                    rdiResult = new RdiResult();
                    rdiResult.setResultValue("");
                    rdiResult.setResultState(30);
                    rdiResults.add(rdiResult);
                    break;
                }
                for (index = 0; index < maxIndex; index++) {
                    // je Element 4 Bytes
                    tmpbuff = FrameworkUtils.datacopy(databuff, index * 4, 4);
                    // An entry of four 0xFF bytes is unset (state 11). Both result sets of that
                    // entry share this state.
                    if ((FrameworkUtils.unsignedByteToInt(tmpbuff[0]) == 0xff)
                            && (FrameworkUtils.unsignedByteToInt(tmpbuff[1]) == 0xff)
                            && (FrameworkUtils.unsignedByteToInt(tmpbuff[2]) == 0xff)
                            && (FrameworkUtils.unsignedByteToInt(tmpbuff[3]) == 0xff)) {
                        // Lines-Element nicht belegt
                        ergStatus = 11;
                    } else {
                        // Lines-Element o.k.
                        ergStatus = 1;
                    }
                    rdiResult = new RdiResult();
                    // The first byte is turned into text with Java's signed byte conversion, so
                    // 0xFF shows as "-1".
                    rdiResult.setResultValue("" + tmpbuff[0]);
                    rdiResult.setResultState(ergStatus);
                    rdiResults.add(rdiResult);
                    rdiResult = new RdiResult();
                    // The second result of each entry is the hex text of its remaining three
                    // bytes, so each entry adds two result sets.
                    rdiResult.setResultValue(FrameworkUtils.hex2ascii(tmpbuff, 1, 3));
                    rdiResult.setResultState(ergStatus);
                    rdiResults.add(rdiResult);
                }
                break;
            case 61826:
                // Else: 30 = Ergebnisanzahl < Predictionanzahl
                maxIndex = (length - 1) / 2;
                // Counts the 2-byte entries that fit after the leading count byte. Java division
                // truncates toward zero, so lengths 0, 1 and 2 all give 0 and end with one empty
                // result in state 30.
                if (maxIndex == 0) {
                    // Tabelle enth&auml;lt keine Daten
                    rdiResult = new RdiResult();
                    rdiResult.setResultValue("");
                    rdiResult.setResultState(30);
                    rdiResults.add(rdiResult);
                    break;
                }
                // Anzahl Teilsysteme aus Meldung ermitteln
                int numberSets = databuff[0];
                // The count in the first byte is capped at the number of entries the payload can
                // hold. For example, a length of 7 allows 3 entries, so a count of 5 is reduced to
                // 3.
                if (numberSets > maxIndex) {
                    numberSets = maxIndex;
                }
                // A count of 0 adds one empty result with state 30. There is no break here; the
                // loop below just runs zero times.
                if (numberSets == 0) {
                    // Meldung enth&auml;lt, überhaupt keine Informationen
                    rdiResult = new RdiResult();
                    rdiResult.setResultValue("");
                    rdiResult.setResultState(30);
                    rdiResults.add(rdiResult);
                }
                // Meldungsinhalt decodieren
                // Hilfspuffer ohne numberSets f&uuml;llen
                databuff = FrameworkUtils.dataerase(databuff, 0, 1);
                // Daten auswerten
                for (index = 0; index < numberSets; index++) {
                    rdiResult = new RdiResult();
                    // After the count byte is removed, entry i sits at offset i*2. Each entry
                    // becomes a two-character string, with non-ASCII bytes replaced by '?'.
                    tmpbuff = FrameworkUtils.datacopy(databuff, index * 2, 2);
                    if (FrameworkUtils.isPrintable(tmpbuff)) {
                        // nur printable
                        rdiResult.setResultState(1);
                    } else {
                        // auch nicht printable
                        rdiResult.setResultState(32);
                    }
                    // Nicht gueltigen Zeichen im tmpbuff durch '?' ersetzen
                    tmpbuff = FrameworkUtils.replaceNonAsciiChars(tmpbuff, 63, 0, 2);
                    s = new String(tmpbuff);
                    rdiResult.setResultValue(s);
                    rdiResults.add(rdiResult);
                }
                break;
            case 61827:
            case 61828:
            case 61848:
            case 61850:
            case 61861:
            case 61864:
                // Needs exactly six bytes. A wrong length gives the placeholder with state 30 (too
                // short) or 31 (too long); its field widths match the formatted output.
                if (length < 6) {
                    // zu wenige bytes
                    resultbuff = "?????? ??? ?????";
                    ergStatus = 30;
                } else {
                    if (length > 6) {
                        // zu viele bytes
                        resultbuff = "?????? ??? ?????";
                        ergStatus = 31;
                    } else {
                        // Meldungslänge o.k.
                        // Daten-Array substituieren
                        byte[] fingerprintBytes = FrameworkUtils.datacopy(databuff, 0, 6);
                        Fingerprint fingerprint = new Fingerprint(fingerprintBytes);
                        // Resultstring bauen
                        resultbuff = String.format("%06d %03d %05d", fingerprint.getDeviceCode(), fingerprint.getImporterCode(), fingerprint.getWorkshopCode());
                        // The three codes from Fingerprint are zero-padded to widths 6, 3 and 5.
                        // For example, 42, 7 and 123 give "000042 007 00123".
                        ergStatus = 1;
                    }
                }
                rdiResult = new RdiResult();
                rdiResult.setResultValue(resultbuff);
                rdiResult.setResultState(ergStatus);
                rdiResults.add(rdiResult);
                break;
            default:
                // Identifiers without their own rule are returned as hex text with state 40. An
                // empty payload gives "" with state 12.
                if (length > 0) {
                    resultbuff = FrameworkUtils.hex2ascii(databuff, 0, length);
                    ergStatus = 40;
                } else {
                    // Meldung leer
                    resultbuff = "";
                    ergStatus = 12; // Decodierroutine nicht implementiert
                }
                rdiResult = new RdiResult();
                rdiResult.setResultValue(resultbuff);
                rdiResult.setResultState(ergStatus);
                rdiResults.add(rdiResult);
                break;
        }
        // Jobende
        setJobStatus();
    }

    /**
     * The number of result sets from the last run. It is 0 when the job stopped early, because the
     * list is cleared at the start.
     */
    @Override
    public int getResultSets() {
        return rdiResults.size();
    }

    @Override
    @JobResult
    public int getResultState(int index) {
        // The index must be below getResultSets(), otherwise ArrayList.get throws
        // IndexOutOfBoundsException.
        return rdiResults.get(index).getResultState();
    }

    @Override
    @JobResult
    public String getResultValue(int index) {
        // The same index rule as getResultState; the value can be null in the empty string-payload
        // case.
        return rdiResults.get(index).getResultValue();
    }

    @Override
    @JobResult
    public String getEcuAnswer() {
        // This is "" when the run ended before a response was received.
        return ecuAnswer;
    }
}
