/*
 * Sends a raw byte PDU to the ECU through a hex service created on the MCD logical link, runs it
 * synchronously and turns the answers into diagnostic responses. executeSync hands the bytes to
 * sendPDU, which builds the request, executes it, releases the hex service and passes the result
 * to parseMCDResult. The outcome is left in shared state: the job status code, the last error, and
 * the bytes of the first response, which callers read afterwards through
 * getCollectedResponseMessageBytes. Each call resets that state, so only the latest PDU's result
 * is visible.
 */
package de.daldazo.ecf.services.uds;

import asam.d.MCDException;
import asam.d.MCDHexService;
import asam.d.MCDRequest;
import asam.d.MCDResponse;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDValue;

import de.daldazo.ecf.jobs.EcuComMcdJob;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.runtime.odx.EcuComDiagResponse;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RawService extends EcuComMcdJob
{

   /**
    * Return codes of parseMCDResult, which sendPDU switches on to pick the job status code.
    */
   public static final int PARSER_STATUS_ACK = 0;

   public static final int PARSER_STATUS_NAK = 1;

   public static final int PARSER_STATUS_EXCEPTION = 2;

   public static final int PARSER_STATUS_NO_RESULTS = 3;

   private final static Log LOG = LogFactory.getLog(RawService.class);

   /**
    * Bytes of the first response of the latest call; stays null unless that call ended in ACK with
    * at least one non-empty response.
    */
   private byte[] collectedResponseMessageBytes;

   public RawService(final EcuComDiagLogicalLinkUDS parentLogicalLink)
         throws EcuComException
   {
      super(parentLogicalLink);
   }

   private void sendPDU(byte[] myPdu)
   {
      // Sicherstellen, dass immer ein erster Wert gesetzt ist
      setJobStatusCode(2);
      // Cleared on every call so that a failed call never exposes bytes from an earlier one.
      collectedResponseMessageBytes = null;

      MCDHexService hexService;
      try
      {
         // HexService am MCD-Link anlegen
         hexService = (MCDHexService) getLogicalLinkODX()
               .getMcdLogicalLink()
               .createDiagComPrimitiveByType(1190);
      }
      catch (MCDException ex)
      {
         // Der HexService konnte nicht am MCD-Link angelegt werden
         LOG.error("Fehler bei der Erstellung des MCD-HexService fuer UDS: "
               + CommonMcd.mkString(ex));
         // Unlike the later failures, which are only logged and stored as last error, a failure to
         // create the hex service leaves the method with an exception carrying code 3016. sendPDU
         // declares no throws clause, so this exception is unchecked.
         throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3016);
      }

      // Request basteln
      try
      {
         MCDRequest request = hexService.getRequest();
         MCDValue inputPDU = request.createValue();
         if (CommonMcd.isLogEcuRequests())
         {
            LOG.info(getLogicalLinkODX().getLogicalLinkName() + "."
                  + getShortName() + "\n" + getLogicalLinkODX().getLogicalLinkIdentifier()
                  + " Tester-Request :\n"
                  + FrameworkUtils.getBytesAsHexdump(myPdu, myPdu.length));
         }
         inputPDU.setBytefield(myPdu);
         request.enterPDU(inputPDU);

         try
         {
            // The hex service is removed right after execution and the variable set to null. The
            // inner catch then receives null once removal has happened, but still gets the live
            // service if executeSync itself throws.
            MCDResult mcdResult = hexService.executeSync();
            // hexService jetzt wieder freigeben...
            getLogicalLinkODX().getMcdLogicalLink()
                  .removeDiagComPrimitive(hexService);
            hexService = null;

            // An error result ends the call with status 2 and no response bytes; the responses are
            // not parsed.
            if (mcdResult.hasError())
            {
               setLastError(new EcuComDiagError(mcdResult.getError()));
               setJobStatusCode(2);
               return;
            }

            List<IEcuComDiagResponse> responses = new ArrayList<>();

            // ACK with entries sets status 0 and keeps the first response; NAK sets 4112;
            // NO_RESULTS sets 2; EXCEPTION keeps the initial 2. ACK can come with an empty list:
            // two responses with empty bytefields yield ACK but add nothing, so the case falls
            // through to NO_RESULTS.
            switch (parseMCDResult(mcdResult, responses))
            {
            case RawService.PARSER_STATUS_ACK:

               if (CommonMcd.isLogEcuRequests())
               {
                  for (int i = 0; responses != null && i < responses.size(); i++)
                  {
                     LOG.info(getLogicalLinkODX().getLogicalLinkName() + "."
                           + getShortName() + "("
                           + EcuComErrors.getErrorName(getJobStatusCode()) + ")"
                           + "\n" + getLogicalLinkODX().getLogicalLinkIdentifier()
                           + " ECU-Response[" + i + "]:\n" +
                           FrameworkUtils.byteArrayToHexStringWithSpaces(responses.get(i)
                                 .getCollectedResponseMessageBytes()));
                  }
               }

               if (responses != null && responses.size() >= 1)
               {
                  // Only the first response is kept, even when several ECUs answered.
                  collectedResponseMessageBytes = responses.get(0)
                        .getCollectedResponseMessageBytes();
                  setJobStatusCode(0);
                  break;
               }
               // FALLTHROUGH
            case RawService.PARSER_STATUS_NO_RESULTS:
               LOG.error("*** NO RESULTS ***");
               setJobStatusCode(2);
               break;

            case RawService.PARSER_STATUS_NAK:
               LOG.error("*** NOT ACKNOWLEDGED ***");
               setJobStatusCode(4112);
               break;

            default:
               LOG.error("*** EXCEPTION in DECODER ***");
               // Jobstatus bleibt auf dem Anfangswert
               break;
            }
         }
         catch (MCDException ex)
         {
            removeHexService(hexService);
            LOG.error(CommonMcd.mkString(ex));
            setLastError(new EcuComDiagError(ex));
            return;
         }

      }
      catch (MCDException ex)
      {
         removeHexService(hexService);
         LOG.error(CommonMcd.mkString(ex));
         setLastError(new EcuComDiagError(ex));
         return;
      }
   }

   /**
    * Fills the caller's list with one entry per non-empty response and returns a status for the
    * whole result. A count of zero returns NO_RESULTS before the loop. A single negative response
    * makes the result NAK even if others were positive; for example, answers starting 0x62 and
    * 0x7F 0x22 0x31 give NAK, though both are still added to the list.
    */
   private int parseMCDResult(final MCDResult mcdResult, final List<IEcuComDiagResponse> responses)
   {
      try
      {
         MCDResponses mcdResponses = mcdResult.getResponses();
         long numberOfResponses = mcdResponses.getCount();

         if (numberOfResponses == 0)
         {
            LOG.info("Number of responses = " + numberOfResponses);
            return RawService.PARSER_STATUS_NO_RESULTS;
         }

         boolean hasNoAcknowledge = false;
         for (int j = 0; j < numberOfResponses; j++)
         {
            MCDResponse mcdResponse = mcdResponses.getItemByIndex(j);
            MCDValue mcdValueResponse = mcdResponse.getResponseMessage();
            byte[] responseAsByteArray = mcdValueResponse.getBytefield();
            if (responseAsByteArray.length > 0)
            { // => hier haben wir die ECU Antwort als byte[]
               EcuComDiagResponse ecuComDiagResponse = new EcuComDiagResponse(
                     this, mcdResponse);

               ecuComDiagResponse.setResponseMessageBytes(FrameworkUtils.datacopy(
                     responseAsByteArray, 0, responseAsByteArray.length));
               // Prueft, ob in dem Response-Byte-Array ein NegResponse steckt.
               if (responseAsByteArray.length >= 3 && responseAsByteArray[0] == (byte) 0x7F)
               {
                  hasNoAcknowledge = true;
                  LOG.info("0x7F in ECU-Response erkannt");
                  ecuComDiagResponse.setAcknowledged(false);
               }
               else
               {
                  ecuComDiagResponse.setAcknowledged(true);
               }
               // Daten sammeln und zurueck liefern
               responses.add(ecuComDiagResponse);

               if (CommonMcd.isLogEcuResponses())
               {
                  LOG.info(getLogicalLinkODX().getLogicalLinkName() + "."
                        + getShortName() + "("
                        + EcuComErrors.getErrorName(getJobStatusCode()) + ")"
                        + "\n" + getLogicalLinkODX().getLogicalLinkIdentifier()
                        + " ECU-Response[" + j + "]:\n"
                        + FrameworkUtils.getBytesAsHexdump(
                              ecuComDiagResponse.getCollectedResponseMessageBytes(),
                              ecuComDiagResponse.getCollectedResponseMessageBytes().length));
               }
            }
         }
         return hasNoAcknowledge ? RawService.PARSER_STATUS_NAK : RawService.PARSER_STATUS_ACK;
      }
      catch (MCDException ex)
      {
         LOG.error("Fehler beim Parsen des der MCDResult-Liste fuer UDS: "
               + CommonMcd.mkString(ex));
         // Only MCD exceptions are stored as last error; an EcuComException raised while building
         // a response is logged but leaves the last error unchanged.
         setLastError(new EcuComDiagError(ex));
         return RawService.PARSER_STATUS_EXCEPTION;
      }
      catch (EcuComException ex)
      {
         LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
         LOG.error("Code = <" + ex.getEcfErrorCode() + "> " + "Beschreibung = <"
               + ex.getEcfErrorCodeDescription() + ">");
         LOG.error("Fehler beim Parsen des der MCDResult-Liste fuer UDS");
         return RawService.PARSER_STATUS_EXCEPTION;
      }
   }

   /**
    * Returns nothing; callers read the job status code and getCollectedResponseMessageBytes after
    * the call.
    */
   public void executeSync(byte[] myPdu)
   {
      sendPDU(myPdu);
   }

   /**
    * Returns the stored array itself; it is null unless the latest call ended with status 0.
    */
   public byte[] getCollectedResponseMessageBytes()
   {
      return collectedResponseMessageBytes;
   }
}
