/*
 * Clears fault memories by broadcast and chooses one of two paths with isVAS6154. When it is true,
 * a short hex PDU is sent through the link's hex service, kept running for three seconds and then
 * cancelled. Otherwise the PDUs for OBD, TP20 and UDS become CanBroadcastMsg entries with rising
 * offsets, sent in one sendCanFramesSync call. Both paths return an empty unmodifiable list, while
 * invalid input to the protocol overload returns null.
 */
package de.daldazo.ecf.jobs.broadcast;

import de.daldazo.ecf.runtime.generic.EcuComDiagRequest;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.broadcast.ClearDtcBroadcastProtocol;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.broadcast.IEcuComMcdJobClearDtcBroadcast;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComHexService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job zum löschen des Fehlerspeichers per Broadcast.
 */
public class ClearDtcBroadcast extends AbstractBroadcastJob implements IEcuComMcdJobClearDtcBroadcast
{
  private static final Log LOG = LogFactory.getLog(ClearDtcBroadcast.class);
  
  private static final String JOB_SHORT_NAME = "ClearDtcBroadcast";
  private static final String JOB_LONG_NAME = "Clear Data Trouble Codes Broadcast";
  private static final String JOB_DESC = "Löschen des Fehlerspeichers per Broadcast über OBD/UDS und TP2.0.";
  
  private static final String REQUEST_SHORT_NAME = "Req_ClearDtcBroadcast";
  private static final String REQUEST_LONG_NAME = "Request Clear Data Trouble Codes Broadcast";
  private static final String REQUEST_DESC = "Request zum Löschen des Fehlerspeichers per Broadcast über OBD/UDS und TP2.0.";
  
  /**
   * Fixed payloads placed into the messages built below; they are sent unchanged as
   * Param_Byte1..8, and the seven-byte TP20 ones are padded with a zero.
   */
  private static final byte[] OBD_PDU = new byte[] {0x01, 0x04, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55};
  private static final byte[] TP20_BC_PDU_1 = new byte[] {(byte)0xFE, 0x23, 0x14, (byte)0xFF, 0x00, (byte)0xAA, (byte)0xAA};
  private static final byte[] TP20_BC_PDU_2 = new byte[] {(byte)0xFE, 0x23, 0x14, (byte)0xFF, 0x00, 0x55, 0x55};
  private static final byte[] UDS_PDU = new byte[] {0x04, 0x14, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x55, 0x55, 0x55};
  
  private final EcuComDiagRequest diagRequest;
  
  public ClearDtcBroadcast(IAbstractEcuComDiagLogicalLink parentLogicalLink, IEcuComMcdServer mcdServer) throws EcuComException
  {
    super(parentLogicalLink, mcdServer);
    // The request is built once, and getRequest returns this same instance on every call.
    diagRequest = new EcuComDiagRequest(REQUEST_SHORT_NAME, REQUEST_LONG_NAME, REQUEST_DESC);
  }

  @Override
  public List<IEcuComDiagResponse> executeJobSync()
  {
      
      if (isVAS6154()) {
          List<IEcuComDiagResponse> ecuComDiagResponses = new ArrayList<>();
          resetLastError();
          setJobStatusCode(2);
          
          byte[] pdu = {0x01, 0x01, 0x02, 0x03};
          IEcuComHexService service = this.getParentLogicalLink().createEcuComHexService();
          // The service is started asynchronously, and only its status right after the call
          // decides whether the wait and cancel happen.
          service.executeServiceAsync(pdu);
          
          if (service.getServiceStatusCode() == EcuComErrors.OKAY) {
              LOG.info("SERVICE 1 erfolgreich gestartet");
              try {
                  LOG.info("Waiting for 3 seconds");
                  Thread.sleep(3000);
              } catch (InterruptedException ex) {
                  LOG.warn("Interrupted");
                  Thread.currentThread().interrupt();
                  // On an interrupt the service is still cancelled and the flag is restored, but
                  // the status stays 2.
                  service.cancel();
                  return Collections.unmodifiableList(ecuComDiagResponses);
              }

              service.cancel();
              LOG.info("SERVICE 1 abgebrochen");
              setJobStatusCode(EcuComErrors.OKAY);
          }
          else {
              // When the start fails, nothing is cancelled and the job status stays 2.
              LOG.fatal("Ausführung des Broadcast-Services '0x01' fehlgeschlagen.");
          }

          return Collections.unmodifiableList(ecuComDiagResponses);
      }
    
    final List<ClearDtcBroadcastProtocol> protocolOrder = new ArrayList<>();
    protocolOrder.add(ClearDtcBroadcastProtocol.OBD);
    protocolOrder.add(ClearDtcBroadcastProtocol.TP20);
    protocolOrder.add(ClearDtcBroadcastProtocol.UDS);

    return executeJobSync(protocolOrder);
  }
  
  public List<IEcuComDiagResponse> executeJobSync(List<ClearDtcBroadcastProtocol> protocolOrder)
  {
    List<CanBroadcastMsg> msgs = new ArrayList<>();
    // A null or empty order returns null before the status is touched, unlike the empty list
    // returned on success.
    if ((null == protocolOrder) || (0 >= protocolOrder.size())) {
      LOG.error("Ungültige Protokollreihenfolge übergeben.");
      return null;
    }
    
    // Offsets count in microseconds, as the per-step comments show: each protocol's frames start
    // at the running offset, which then moves on by that protocol's slot.
    int offset = 0;
    
    // Each entry adds its frames, duplicates included; e.g. the order OBD, OBD gives offsets 0 and
    // 1,150,000.
    for (ClearDtcBroadcastProtocol protocolToClear : protocolOrder) {
      if (protocolToClear == ClearDtcBroadcastProtocol.OBD)
      {
        CanBroadcastMsg obdPdu1 = new CanBroadcastMsg(1792, 1, 0, offset, OBD_PDU.length, OBD_PDU);
        msgs.add(obdPdu1);
        
        offset += 1150 * 1000; // 1,15 sec
      }
      else if (protocolToClear == ClearDtcBroadcastProtocol.TP20)
      {
        // Both TP20 frames use id 512 and cycle time 40,000; the second starts 20,000 later and
        // has a send count of 2 instead of 3.
        CanBroadcastMsg tp20Pdu1 = new CanBroadcastMsg(512, 3, 40*1000, offset + 0 * 1000, TP20_BC_PDU_2.length, TP20_BC_PDU_2);
        msgs.add(tp20Pdu1);
        
        CanBroadcastMsg tp20Pdu2 = new CanBroadcastMsg(512, 2, 40*1000, offset + 20 * 1000, TP20_BC_PDU_1.length, TP20_BC_PDU_1);
        msgs.add(tp20Pdu2);
        
        offset += 250 * 1000; // 0,25 s
      }
      else if (protocolToClear == ClearDtcBroadcastProtocol.UDS)
      {
        CanBroadcastMsg udsPdu = new CanBroadcastMsg(1792, 1, 0, offset, UDS_PDU.length, UDS_PDU);
        msgs.add(udsPdu);
        
        offset += 1150 * 1000; // 1,15 s
      }
      else {
        // An unknown protocol adds no frames and does not move the offset.
        LOG.error("Ungültiges Protokoll <" + protocolToClear + "> in Protokollreihenfolge wird ignoriert.");
      }
    }
    
    List<IEcuComDiagResponse> ecuComDiagResponses = new ArrayList<>();
    
    resetLastError();
    setJobStatusCode(2);

    // If every entry was unknown, null is returned with the status left at 2.
    if (msgs.size() <= 0) {
      LOG.error("Keine Nachricht zu Senden. Abbruch des Jobs");
      return null;
    }
    
    // The wait is the total offset plus 10 percent, in milliseconds; for the default order the
    // offset ends at 2,550,000, which gives (int)(2,805,000 / 1000) = 2805 ms.
    int maxRunTimeInMs = (int)((offset * 1.1) / 1000);
    // The outcome is in the job status and last error set by sendCanFramesSync; no responses are
    // collected, so the list stays empty.
    sendCanFramesSync(msgs, maxRunTimeInMs);

    return Collections.unmodifiableList(ecuComDiagResponses);
  }

  @Override
  public String getDescription()
  {
    return JOB_DESC;
  }

  @Override
  public String getLongName()
  {
    return JOB_LONG_NAME;
  }

  @Override
  public IEcuComDiagRequest getRequest() throws EcuComException
  {
    return diagRequest;
  }

  @Override
  public String getShortName()
  {
    return JOB_SHORT_NAME;
  }
}
