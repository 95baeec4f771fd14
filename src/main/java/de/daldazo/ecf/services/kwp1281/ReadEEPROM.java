/*
 * Reads numberOfCells bytes of control-unit EEPROM at a given address with request 0x03 and stores
 * the reply payload after its title byte. The address goes out in two bytes when it fits 16 bits
 * and in three when it fits 24; a wider address sets status 0x0B and nothing is sent.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * (KWP1281) Lesen EEProm
 */

public class ReadEEPROM extends EcuComServiceKWP1281 {

  // -----------------------------------------------------------------------------------------------------------------------
  // Variablen
  // -----------------------------------------------------------------------------------------------------------------------
  private static final Log LOG = LogFactory.getLog(ReadEEPROM.class);

  private byte[] data;

  // -----------------------------------------------------------------------------------------------------------------------
  // Konstruktoren und System-Callbacks
  // -----------------------------------------------------------------------------------------------------------------------

  // Constructor
  protected ReadEEPROM(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
  }

  // -----------------------------------------------------------------------------------------------------------------------
  // Lesen Funktion (Executable): Executenmethode im Ablaufprogramm (synchrone Ausfuehrung)
  // -----------------------------------------------------------------------------------------------------------------------
  public void executeSync(int startAddress, int numberOfCells) {
    // Cleared first so that only the address check below decides whether a request is built.
    setServiceStatusCode(0);

    // Figure length of address parameters
    int addrLength = 0;
    // Examples: 0x1234 goes out as 12 34, 0x012345 as 01 23 45, and 0x01000000 has bits above 24
    // and gets status 0x0B.
    if ((startAddress & (~0xFFFFFF)) != 0) {
      setServiceStatusCode(0x0b);
    } else if ((startAddress & (0xFF0000)) != 0) {
      addrLength = 3;
    } else {
      addrLength = 2;
    }

    if (getServiceStatusCode() == 0) {
      // Assemble Request Message
      byte[] myPdu = null;
      if (addrLength == 2) {
        myPdu = new byte[4];
        myPdu[0] = 0x03;
        // Only the low 8 bits of numberOfCells are sent.
        myPdu[1] = (byte) numberOfCells;
        myPdu[2] = (byte) (startAddress >> 8);
        myPdu[3] = (byte) startAddress;
      } else {
        myPdu = new byte[5];
        myPdu[0] = 0x03;
        myPdu[1] = (byte) numberOfCells;
        myPdu[2] = (byte) (startAddress >> 16);
        myPdu[3] = (byte) (startAddress >> 8);
        myPdu[4] = (byte) startAddress;
      }

      // issue the request to ECU
      executeServiceSync(myPdu);

      if (getServiceStatusCode() != 0) {
        return;
      }

      byte[] respMsgBytes = this.getCollectedResponseMessageBytes();
      LOG.info("ReadEEPROM: " + FrameworkUtils.byteArrayToHexStringWithSpaces(respMsgBytes));
      if (respMsgBytes == null) {
        return;
      }

      // Data byte 0: Blocktitel;
      // Data byte 1..n: E2PROM Daten
      if (respMsgBytes.length > 0 && respMsgBytes[0] == 0x0a) {
        // the ECU-Read has returned with not-enabled condition
        setServiceStatusCode(0x01); // not-enabled
      }
      // The payload is copied even after status 0x01 was set, so getData then holds the bytes that
      // followed the 0x0A title.
      if (respMsgBytes.length >= 2) {
        data = FrameworkUtils.datacopy(respMsgBytes, 1, respMsgBytes.length - 1);
      }
    }
  }

  /**
   * Holds the result of the last reply with payload; a reply of only a title byte does not
   * overwrite it.
   */
  public byte[] getData() {
    return data;
  }
}
