/*
 * Reads one measurement block: executeSync sends service byte 0x08 with the block number, and on a
 * zero status with at least three response bytes it combines bytes 1 and 2 big-endian into value,
 * e.g. 0x01 and 0x2C give 300.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class ReadMeasurementValue extends EcuComServiceKWP1281 {
  /**
   * Starts at -1 and is not reset on a failed or short read, so getValue then returns the previous
   * result.
   */
  private int value = -1;

  protected ReadMeasurementValue(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
  }

  public void executeSync(int blockNo) {
    byte[] myPdu = new byte[2];
	myPdu[0]=0x08;	//Service
	// The cast keeps only the low 8 bits, so 256 is sent as 0.
	myPdu[1]=(byte) blockNo;	//Block Number
    executeServiceSync(myPdu);
    if(getServiceStatusCode() != 0){
      return;
    }
    byte[] respMsgBytes = getCollectedResponseMessageBytes();
    if(respMsgBytes.length > 2) {
        this.value = (FrameworkUtils.unsignedByteToInt(respMsgBytes[1])<<8) | FrameworkUtils.unsignedByteToInt(respMsgBytes[2]);
    }
  }

  public int getValue() {
    return this.value;
  }
}
