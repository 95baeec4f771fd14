/*
 * Reads numberOfCells EEPROM bytes with request 0x19 and joins the payloads of several response
 * blocks into one array. The address is encoded as for request 0x03, but one wider than 24 bits
 * returns at once with status 0x06. Blocks titled 0xEF or 0xFD are appended in order, and the
 * first block with any other title stops the walk.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * (KWP1281) Lesen OBD32-fahige Steuergerate EEProm
 */

public class ReadEEPROMSerial extends EcuComServiceKWP1281 {

  // -----------------------------------------------------------------------------------------------------------------------
  // Variablen
  // -----------------------------------------------------------------------------------------------------------------------
  private static final Log LOG = LogFactory.getLog(ReadEEPROMSerial.class);

  /**
   * Joined payload of all accepted blocks; null when the first block's title is not accepted.
   */
  private byte[] data;

  // -----------------------------------------------------------------------------------------------------------------------
  // Konstruktoren und System-Callbacks
  // -----------------------------------------------------------------------------------------------------------------------

  // Constructor
  protected ReadEEPROMSerial(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
  }

  // -----------------------------------------------------------------------------------------------------------------------
  // Lesen Funktion (Executable): Executenmethode im Ablaufprogramm (synchrone Ausfuehrung)
  // -----------------------------------------------------------------------------------------------------------------------
  public void executeSync(int startAddress, int numberOfCells) {
    setServiceStatusCode(0);

    // Figure length of address parameters
    int addrLength = 0;
    // E.g. 0x1234 is sent as 12 34 and 0x012345 as 01 23 45; 0x01000000 is rejected before any
    // request.
    if ((startAddress & (~0xFFFFFF)) != 0) {
      setServiceStatusCode(0x06); // requestOutOfRange
      return;
    } else {
      if ((startAddress & (0xFF0000)) != 0) {
        addrLength = 3;
      } else {
        addrLength = 2;
      }
    }

    List<IEcuComDiagResponse> responses = null;
    byte[] myPdu = null;
    if (addrLength == 2) {
      myPdu = new byte[4];
      myPdu[0] = 0x19;
      // Only the low 8 bits of numberOfCells are sent.
      myPdu[1] = (byte) numberOfCells;
      myPdu[2] = (byte) (startAddress >> 8);
      myPdu[3] = (byte) startAddress;
    } else {
      myPdu = new byte[5];
      myPdu[0] = 0x19;
      myPdu[1] = (byte) numberOfCells;
      myPdu[2] = (byte) (startAddress >> 16);
      myPdu[3] = (byte) (startAddress >> 8);
      myPdu[4] = (byte) startAddress;
    }

    // issue the request to ECU
    responses = executeServiceSync(myPdu);

    if (getServiceStatusCode() != 0) {
      return;
    }

    // Decode response message collection
    boolean found = false;
    int numberOfRespBlocks = responses.size();
    // Reset so the joined result holds only blocks of this call.
    data = null;

    for (int t = 0; t < numberOfRespBlocks && !found; t++) {
      byte[] respBlockMsgBytes = responses.get(t).getCollectedResponseMessageBytes();
      int title = FrameworkUtils.unsignedByteToInt(respBlockMsgBytes[0]);
      // Data byte 0: Blocktitel;
      // Data byte 1..n: E2PROM Daten
      respBlockMsgBytes = FrameworkUtils.datacopy(respBlockMsgBytes, 1, respBlockMsgBytes.length - 1);

      // Example: blocks EF 11 22 and FD 33 give data 11 22 33, and the loop ends when no blocks
      // remain.
      switch (title) {
        case 0xEF: // Colledted Response Block
        case 0xFD: // Response Block (End)
          data = FrameworkUtils.appendByteArray(data, respBlockMsgBytes);
          break;
        default:
          LOG.error("Illegal BLOCKTITLE");
          // A bad title on the first block leaves status 0 and data null; on a later block status
          // 0x02 is set and the bytes joined so far stay in data.
          if (t >= 1) {
            // if only 1 block, then leave the status code alone, otherwise, set a status code
            setServiceStatusCode(0x02);
          }
          found = true;
      }
    }
    LOG.info(FrameworkUtils.byteArrayToHexString(data));
  }

  public byte[] getData() {
    return data;
  }
}
