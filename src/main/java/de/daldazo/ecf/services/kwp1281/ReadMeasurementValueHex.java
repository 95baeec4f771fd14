/*
 * Sends the single service byte 0x12 and, on a zero status, keeps every response byte after the
 * first as the value buffer, with its length as the count; a one-byte response clears both. For
 * example, a 5-byte response gives a buffer of bytes 1 to 4 and a count of 4.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class ReadMeasurementValueHex extends EcuComServiceKWP1281 {
  private int valueCount = 0;
  private byte[] valueBuffer = null;

  protected ReadMeasurementValueHex(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
  }

  public void executeSync() {
    byte[] myPdu = {0x12}; 	//Service
    executeServiceSync(myPdu);
    // On a nonzero status the buffer and count from the previous call are kept.
    if(getServiceStatusCode() != 0){
      return;
    }
    byte[] respMsgBytes = getCollectedResponseMessageBytes();
    if(respMsgBytes.length > 1) {
      this.valueBuffer = FrameworkUtils.datacopy(respMsgBytes, 1, respMsgBytes.length-1);
      this.valueCount = respMsgBytes.length - 1;
    }
    else {
      this.valueBuffer = null;
      this.valueCount = 0;
    }
  }

  public int getValueCount() {
    return this.valueCount;
  }

  public byte[] getValueBuffer() {
    return this.valueBuffer;
  }
}
