package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.internal.DataID1281;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * (KWP1281) Lesen Identifikation
 */

public class ReadIdentification2 extends ReadIdentificationBase {

  // -----------------------------------------------------------------------------------------------------------------------
  // Variablen
  // -----------------------------------------------------------------------------------------------------------------------
  private static final Log LOG = LogFactory.getLog(ReadIdentification2.class);

  // -----------------------------------------------------------------------------------------------------------------------
  // Konstruktoren und System-Callbacks
  // -----------------------------------------------------------------------------------------------------------------------

  // Constructor
  protected ReadIdentification2(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
  }

  // -----------------------------------------------------------------------------------------------------------------------
  // Lesen Funktion (Executable): Executenmethode im Ablaufprogramm (synchrone Ausfuehrung)
  // -----------------------------------------------------------------------------------------------------------------------
  public void executeSync(String control) {
    boolean readNextId = false;
    LOG.info("ReadIdentification2: control = <" + control + ">");

    setServiceStatusCode(0);

    List<IEcuComDiagResponse> responses = null;

    // With cached responses from getId(), the cached ID is interpreted and no request is sent.
    // With an empty cache the normal request path follows.
    if (getLogicalLinkKWP1281().isWeirdRadio()) {
      // Hole die Radio-ID aus dem Cache
      LOG.info("Cache f\u00fcr Radio holen");
      responses = getLogicalLinkKWP1281().getId();
      if ((responses == null) || (responses.size() == 0)) {
        LOG.error("Cache-Daten existieren nicht...");
      } else {
        LOG.info("Cache-Daten existieren!");
        LOG.info("Use stored Radio-ID: " + FrameworkUtils.byteArrayToHexString(responses.get(0).getCollectedResponseMessageBytes()));
        DataID1281 myDataID1281 = new DataID1281();
        interpretResponse(myDataID1281, responses);
        addData(myDataID1281);
        return;
      }
    }

    do {
      DataID1281 myDataID1281 = new DataID1281();

      // Only MasterOnly with the ID not yet read tries stored responses first. Every other case
      // sends request 0x00.
      if ("MasterOnly".equals(control) && !getLogicalLinkKWP1281().isIdRead()) {
        // Check if we have an ID Identifier Persisted - if not, issue ECU Request to get it
        if (((responses = getLogicalLinkKWP1281().getId()) != null) && (responses.size() > 0)) {
          LOG.info("Use stored Master-ID: " + FrameworkUtils.byteArrayToHexString(responses.get(0).getCollectedResponseMessageBytes()));
        } else {
          // Assemble Request Message
          byte[] myPdu = new byte[1];
          myPdu[0] = 0x00;
          // ECUSend
          responses = executeServiceSync(myPdu);
        }
      } else {
        // Assemble Request Message
        byte[] myPdu = new byte[1];
        myPdu[0] = 0x00;
        // ECUSend
        responses = executeServiceSync(myPdu);
      }
      // The stored-ID path sends nothing, so the status stays 0 from the reset above.
      if (getServiceStatusCode() != 0) {
        // ECU response is not valid
        LOG.error("Identifikation gescheitert: " + getServiceStatusCode());
        return;
      }

      // Once this is set, later MasterOnly calls skip the stored ID and send a fresh request.
      getLogicalLinkKWP1281().setIdRead(true);

      /* ECU responded correctly - so, interpret the ECU response */
      LOG.info("Interpret Results");
      interpretResponse(myDataID1281, responses);

      readNextId = checkIfReadNextID(myDataID1281);

      // Only responses followed by another ID are added here. The last one goes to sortReadIDs
      // without addData.
      if (readNextId) {
        addData(myDataID1281);
      } else {
        sortReadIDs();
      }
      /*
       * stop reading additional response messages when user has specified that a
       * Master ECU should never have more than one response (its possible an ECU
       * could erroniosly send more than one response)
       */
      if ("MasterOnly".equals(control)) {
        // Allows one pass only. If more was flagged, the entry was already added and sortReadIDs
        // is not called.
        readNextId = false;
      }

    } while (readNextId);
  }
}
