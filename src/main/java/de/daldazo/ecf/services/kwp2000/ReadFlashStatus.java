package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * ECU-Comfort Service-Komponente <b>ReadFlashStatus</b>. <br>
 * <br>
 * Liest den Flash-Status und liefert diesen in den Feldern: <br>
 * 
 * <ul>
 * <li><b>programmingState</b><br>
 * Programmierstatus</li>
 * <li><b>incosistencyBitSet</b><br>
 * Inkonsistenz-Bit der Motorsteuerungsvariante
 * {@link EcuComDiagLogicalLinkKWP2000#getEcuVariante() getEcuVariante}</li>
 * <li><b>programmingAttempts</b><br>
 * Anzahl der Flash-Vorgaenge</li>
 * <li><b>successfullProgrammingAttempts</b><br>
 * Anzahl der erfolgreichen Flash-Vorgaenge</li>
 * <li><b>programmingPreconditions</b><br>
 * Flash-Voraussetzung</li>
 * <li><b>fingerprint</b><br>
 * Fingerprint der letzten Programmierung ( FP)</li>
 * <li><b>flashDate</b><br>
 * Flash-Datum</li>
 * </ul>
 * 
 * 
 */
public class ReadFlashStatus extends EcuComServiceKWP2000 {
  /**
   * This is the whole of response byte 2, bit 0x80 included, so a set inconsistency bit also shows
   * here: 0xE2 gives 226 and isInconsistencyBitSet true.
   */
  private int programmingState;

  /**
   * Top bit (0x80) of response byte 2, the same byte that fills programmingState.
   */
  private boolean inconsistencyBitSet;

  /**
   * Response bytes 3, 4 and 5 fill this field and the next two, each read unsigned, 0 to 255.
   */
  private int programmingAttempts;

  private int successfullProgrammingAttempts;

  private int programmingPreconditions;

  /**
   * Null only after a failed request. On success, a response shorter than 12 bytes yields a
   * Fingerprint from the no-argument constructor instead.
   */
  private Fingerprint fingerprint;

  /**
   * Response bytes 12 to 19 as text. It stays null unless the response holds at least 20 bytes.
   */
  private String flashDate;

  /**
   * Dieser Konstruktor wird vom Komfortlayer verwendet und darf
   * <b>nicht</b> manuell aufgerufen werden! <br>
   * Ein manueller Aufruf wird ggf. mit einer {@link EcuComException} quittiert.
   */

  protected ReadFlashStatus(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
      throws EcuComException {
    super(parentLogicalLink);
  }

  /**
   * Service ReadFlashStatus Liest den Flash-Status und liefert diesen in den
   * Ergebnis-Feldern:
   * <ul>
   * <li><b>programmingState</b><br>
   * Programmierstatus</li>
   * <li><b>incosistencyBitSet</b><br>
   * Inkonsistenz-Bit der Motorsteuerungsvariante
   * {@link EcuComDiagLogicalLinkKWP2000#getEcuVariante() getEcuVariante}</li>
   * <li><b>programmingAttempts</b><br>
   * Anzahl der Flash-Vorgaenge</li>
   * <li><b>successfullProgrammingAttempts</b><br>
   * Anzahl der erfolgreichen Flash-Vorgaenge</li>
   * <li><b>programmingPreconditions</b><br>
   * Flash-Voraussetzung</li>
   * <li><b>fingerprint</b><br>
   * Fingerprint der letzten Programmierung ( FP)</li>
   * <li><b>flashDate</b><br>
   * Flash-Datum</li>
   * </ul>
   */
  public void executeSync() {

    // Ergebnis-Felder initialisieren
    programmingState = 0;
    inconsistencyBitSet = false;
    programmingAttempts = 0;
    successfullProgrammingAttempts = 0;
    programmingPreconditions = 0;
    fingerprint = null;
    flashDate = null;

    /*
     * Antwort Zeile 1: | SID.P | SO | Ergebnis DB Definition Wert Beschreibung
     * 7F EX 7F Negative Antwort 1A 9C SO Lese Flash-Status
     * 
     * Antwort Zeile 2: | Offset | SO | Programmierstatus | Wert Beschreibung 7F
     * unbekannte Programmiervorgang Status Fehler 7D Programmiervorgang Status
     * nicht unterstuetzt 81 Programmiervorgang Status nicht erreicht 00
     * Flashbereich nicht gefuellt (leer) 61 in Bearbeitung 62 gestoppt, korrekt
     * programmiert 63 gestoppt, nicht alle Bereiche programmiert 64 aktiv,
     * verfuegbar 65 ungueltig 66 exitRoutine gestartet flashRoutine
     * entspr.Anforderungen nicht erfuellt.
     * 
     * Antwort Zeile 2: | Offset | SO | Programmierstatus US 7F : unbekannte
     * Programmier-Status Fehler US 89 : Programmier-Status nicht verfuegbar US
     * 00 : Flash-Bereich nicht gesetzt US 01 : exitRoutine gestartet -
     * flashRoutine entspr.Anforderungen nicht erfuellt. UB XX : Inkonsistenz Bit
     * der Motorsteuerungsvariante
     * 
     * Antwort Zeile 3: | Offset | SO | Anzahl Flash-Vorgaenge US YY :
     * Anzahl der Flash-Vorgaenge
     * 
     * Antwort Zeile 4: | Offset | SO | Anzahl der erfolgreichen
     * Flash-Vorgaenge US UU : Anzahl der erfolgreichen Flash-Vorgaenge
     * 
     * Antwort Zeile 5: | Offset | SO | Fehlende Flash-Voraussetzung US XX : --> 7E
     * EH Info 64 : Batteriespannung zu niedrig 66 : Nachspannung passiv 68 :
     * FSC nicht komplett 69 : Fahrzeug nicht im Stand, abgestellt 73 :
     * Steueranteil-Bytes ungueltig 7A : Flash-Konfiguration ungueltig -> 7D EH
     * Info 63 : Nachspannung passiv 66 : Programmiervorgang
     * Anforderungen nicht erfuellt 82 : SO Tester-Fehler
     * 
     * Antwort Zeile 6: | Offset | SO | Fingerprint der letzten Programmierung <
     * FP> US XX : Fingerern Stamp (FP)
     * 
     * Antwort Zeile 6: | Offset | SO | Datum der letzten Programmierung (String
     * DDMMYYYY) US XX : Ein Feld von 8 Bytes enthaelt das Datum
     * der letzten Programmierung
     */

    /* Anfrage senden */
    byte[] myPdu = new byte[2];

    // sid
    myPdu[0] = (byte) 0x1A;
    // data
    myPdu[1] = (byte) 0x9C;

    // Service synchron ausfuehren
    executeServiceSync(myPdu);

    // Positive Antwort, alles o.k.?
    if (getServiceStatusCode() != 0) {
      // On failure the ints stay 0 and fingerprint and flashDate stay null. Below, bytes 2 to 5
      // are read without a length check, so a positive response must hold at least 6 bytes.
      return;
    }

    // Lokale-Referenz auf Antwort Response Message
    byte[] respMsgBytes = getCollectedResponseMessageBytes();

    // Daten in Ergebnispuffer uebertragen
    programmingState = FrameworkUtils.unsignedByteToInt(respMsgBytes[2]);

    // Inconsistency Bit-pruefen
    inconsistencyBitSet = ((respMsgBytes[2] & (byte) 0x80) != 0);

    // Anzahl der Flash Vorgaenge
    programmingAttempts = FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);

    // Anzahl der erfolgreichen Flash Vorgaenge
    successfullProgrammingAttempts = FrameworkUtils.unsignedByteToInt(respMsgBytes[4]);

    // Fehlende Flash Voraussetzung
    programmingPreconditions = FrameworkUtils.unsignedByteToInt(respMsgBytes[5]);

    // Fingerprint
    if (respMsgBytes.length >= 12) {
      // es ist ein Fingerprint enthalten -> dekodieren
      // der Fingerprint hat feste Laenge von 6 Bytes
      byte[] fingerprintBytes = FrameworkUtils.datacopy(respMsgBytes, 6, 6);
      // Bytes 6 to 11; the length check above ensures all six exist.
      fingerprint = new Fingerprint(fingerprintBytes);
    } else {
      // kein Fingerprint in der Antwort enthalten
      fingerprint = new Fingerprint();
    }

    // Flash Datum
    if (respMsgBytes.length >= 20) {
      // das Datum hat ebenfalls feste Laenge von 8 Bytes und ist ein
      // String-Wert
      byte[] tmpBuff = FrameworkUtils.datacopy(respMsgBytes, 12, 8);
      // Decoded with the platform default charset; the layout above gives the text as DDMMYYYY.
      flashDate = new String(tmpBuff);
    }

  }

  /**
   * @return the flashDate
   */
  public String getFlashDate() {
    return flashDate;
  }

  /**
   * @return the inconsistencyBitSet
   */
  public boolean isInconsistencyBitSet() {
    return inconsistencyBitSet;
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

  /**
   * @return the fingerprint
   */
  public Fingerprint getFingerprint() {
    return fingerprint;
  }

}
