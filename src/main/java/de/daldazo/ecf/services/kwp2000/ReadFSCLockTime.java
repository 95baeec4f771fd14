package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class ReadFSCLockTime extends EcuComServiceKWP2000 {
  // Rueckgabe-Daten

  private long newFSC = 0;

  private long blockingTimeSA = 0;

  private long blockingTimeCAN = 0;

  protected ReadFSCLockTime(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);

  }

  /**
   * Fuehrt die Komponente <b>ReadFSCLockTime</b> synchron aus. <br>
   */
  public void executeSync() {

    int scalingOffset = 0;
    int scalingPosition = 0;

    // Initialisieren der Rueckgabedaten
    newFSC = 0;
    blockingTimeSA = 0;
    blockingTimeCAN = 0;

    byte[] myPdu = new byte[2];

    // Anfrage aufbauen
    myPdu[0] = (byte) 0x21; // sid
    myPdu[1] = (byte) 0xBC; // data

    // Service synchron ausfuehren
    executeServiceSync(myPdu);

    // Pruefe ob alles o.k.
    if (getServiceStatusCode() != 0) {
      // All three results were reset above, so a failed request leaves them at 0.
      return;
    }

    byte[] respMsgBytes = getCollectedResponseMessageBytes();

    // da das Data-Array das erste Byte (SID) hat ijn den ersten DB-Wert gehen
    scalingPosition = 2;
    // Der erste Datenbyte = erster Length-Wert
    scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);

    // Each record is a length byte that counts itself, then a tag byte and its data. A length of
    // 0xFF ends the list. The first length sits at index 2, and each next one sits exactly that
    // many bytes further on.
    while (scalingOffset != 0xFF) {
      byte[] tmpbuff = FrameworkUtils.datacopy(respMsgBytes, scalingPosition + 1, scalingOffset - 1);
      if (tmpbuff[0] == 0x10) {
        // Tag 0x10 holds four bytes, high byte first: 00 01 02 03 gives 0x010203 = 66051. The long
        // keeps values above 0x7FFFFFFF positive.
        newFSC = FrameworkUtils.unsignedByteToInt(tmpbuff[1]);
        newFSC = (newFSC * 0x100) + FrameworkUtils.unsignedByteToInt(tmpbuff[2]);
        newFSC = (newFSC * 0x100) + FrameworkUtils.unsignedByteToInt(tmpbuff[3]);
        newFSC = (newFSC * 0x100) + FrameworkUtils.unsignedByteToInt(tmpbuff[4]);
      }
      if (tmpbuff[0] == 0x12) {
        // Tags 0x12 and 0x13 hold one unsigned byte, 0 to 255. Unknown tags are skipped, and a
        // repeated tag overwrites the earlier value.
        blockingTimeSA = FrameworkUtils.unsignedByteToInt(tmpbuff[1]);
      }
      if (tmpbuff[0] == 0x13) {
        blockingTimeCAN = FrameworkUtils.unsignedByteToInt(tmpbuff[1]);
      }
      // die aktuelle Position im Datenarray wird um den Wert der
      // Laenge des entsprehenden Frames erhoeht
      scalingPosition += scalingOffset;

      // der "Zeiger" auf die Length zeigt auf den Request der
      // Anfrage des naechsten Parameters
      scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);
    }

  }

  /**
   * @return the blockingTimeCAN
   */
  public long getBlockingTimeCAN() {
    return blockingTimeCAN;
  }

  /**
   * @return the blockingTimeSA
   */
  public long getBlockingTimeSA() {
    return blockingTimeSA;
  }

  /**
   * @return the newFSC
   */
  public long getNewFSC() {
    return newFSC;
  }

}
