package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.internal.DataDTCService;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

/**
 * (KWP1281) Lesen Fehlercode
 */

public class ReadDTC extends EcuComServiceKWP1281 {

  // -----------------------------------------------------------------------------------------------------------------------
  // Variablen
  // -----------------------------------------------------------------------------------------------------------------------

  private List<DataDTCService> dataDTC = new ArrayList<DataDTCService>();

  // -----------------------------------------------------------------------------------------------------------------------
  // Konstruktoren und System-Callbacks
  // -----------------------------------------------------------------------------------------------------------------------

  // Constructor
  protected ReadDTC(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
  }

  // -----------------------------------------------------------------------------------------------------------------------
  // Lesen Funktion (Executable): Executenmethode im Ablaufprogramm (synchrone Ausfuehrung)
  // -----------------------------------------------------------------------------------------------------------------------
  public void executeSync() {

    // Results of an earlier read are discarded.
    dataDTC.clear();

    // The request 0x07 has no parameters.
    byte[] myPdu = new byte[1];
    myPdu[0] = 0x07;

    // issue the request to ECU
    executeServiceSync(myPdu);

    if (getServiceStatusCode() != 0) {
      return;
    }

    // Data byte 0: Blocktitel;
    // Data byte 1: Fehlercode Highbyte
    // Data byte 2: Fehlercode Lowbyte
    // Data byte 3: Anzahl der Fehlerhaeufigkeit
    // Data byte 4: Fehlercode Highbyte
    // Data byte 5: Fehlercode Lowbyte
    // Data byte 6: Anzahl der Fehlerhaeufigkeit

    byte[] respMsgBytes = getCollectedResponseMessageBytes();
    // Each code takes three bytes after the title, and a trailing incomplete group is ignored. An
    // 8-byte response gives (8-1)/3 = 2 codes.
    if (respMsgBytes.length > 1) {
      // Figure out number of error code results within response message
      int errors = ((respMsgBytes.length - 1) / 3);
      // Now decode the received Response Message Bytes
      for (int t = 1; t < (1 + (errors * 3)); t += 3) {
        // Fill data results set with values
        DataDTCService dataSet = new DataDTCService();
        // The code is big-endian: 0x04 0xD2 gives 1234.
        dataSet.setCode((FrameworkUtils.unsignedByteToInt(respMsgBytes[t]) << 8) | FrameworkUtils.unsignedByteToInt(respMsgBytes[t + 1]));
        dataSet.setValue(FrameworkUtils.unsignedByteToInt(respMsgBytes[t + 2]));
        // The list is cleared at the start of each executeSync call, so it holds only this read.
        dataDTC.add(dataSet);
      }
    }
  }

  // Property: ResultSets
  public int getResultSets() {
    return dataDTC.size();
  }

  // Property: Code
  public int getCode(int index) {
    // The index must be below getResultSets().
    return dataDTC.get(index).getCode();
  }

  // Property: Value
  public int getValue(int index) {
    return dataDTC.get(index).getValue();
  }

}
