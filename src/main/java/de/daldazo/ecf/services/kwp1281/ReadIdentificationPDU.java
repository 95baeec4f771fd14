/*
 * Reads every identification block from the unit by repeating a request until a block repeats.
 * executeSync sends the caller's PDU first and a single zero byte on each later round. It decodes
 * each response into a new record and adds it while checkIfReadNextID reports it as new; the first
 * repeat ends the loop and triggers sortReadIDs.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.internal.DataID1281;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.List;

public class ReadIdentificationPDU extends ReadIdentificationBase {

  protected ReadIdentificationPDU(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
  }

  public void executeSync(byte[] myPdu) {
    boolean readNextId = false;
    byte[] sendPdu = myPdu;


    setServiceStatusCode(0);

    List<IEcuComDiagResponse> responses = null;
    do {
      DataID1281 myDataID1281 = new DataID1281();

      myDataID1281.setByteCodingType("neu");
      myDataID1281.setSystemIdentification("");

      responses = executeServiceSync(sendPdu);

      // A nonzero status from the send ends the call with that status and keeps the records read
      // so far.
      if (getServiceStatusCode() != 0) {
        return;  //Fehler
    }

      if (!interpretResponse(myDataID1281, responses)) {
        setServiceStatusCode(2);      //Data Error
        return;                      //Fehler
      }
      readNextId = checkIfReadNextID(myDataID1281);
      if (readNextId) {
        addData(myDataID1281);
      } else {
          //rotate the list so the first system without subsystems comes last
          sortReadIDs();
      }
      sendPdu = new byte[]{0};
    } while (readNextId);
  }
}
