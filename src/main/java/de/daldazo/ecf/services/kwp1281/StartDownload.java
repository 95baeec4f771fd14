package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Die Klasse {@code StartDownload} kapselt den zustandsfreien KWP1281-EcuComService "Start Download".
 *
 */
public class StartDownload extends EcuComServiceKWP1281 {

  // *** Konstruktoren ***

  /**
   * Standard Konstruktor.
   *
   * @param parentLogicalLink parentLogicalLink
   *
   * @throws EcuComException wird geworfen, wenn bei der Konstruktion ein Fehler aufgetreten ist. Die Fehlerbeschreibung
   *                         ist im Fehlertext enthalten.
   */
  protected StartDownload(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
  }

  // *** Public Methoden ***

  /**
   * Führt den EcuComService "Start Download" gemäß KWP1281-Basisspezifikation aus.<br> PDU-Inhalt bei Request
   * Message: = 39 DD ... DD<br> Beschreibung der bytenummerierten Felder:<br> D: zu schreibende Daten
   * (getInputByteArrayPosZeroBased ab 1)
   *
   * @param dataToWrite zu schreibende Daten
   */
  public void executeSync(byte[] dataToWrite) {

    // Clears any code left by a previous call before sending.
    setServiceStatusCode(0);
    // Befehlsbytes
    byte[] myPdu = new byte[dataToWrite.length + 1];
    // SID - Service ID
    myPdu[0] = 0x27;
    // Befehlsbytes an Pdu anhängen
    for (int i = 0; i < dataToWrite.length; i++) {
      // The PDU is 0x27 (the 39 of the Javadoc) followed by dataToWrite unchanged. For example,
      // {0xAA, 0xBB} gives 27 AA BB. An empty array sends the SID alone, and null fails before
      // anything is sent.
      myPdu[i + 1] = dataToWrite[i];
    }
    // Message versenden
    executeServiceSync(myPdu);
    if (getServiceStatusCode() != 0) {
      return;
    }
  }

}
