/*
 * Writes a long coding value by one of two paths, chosen by what the ECU reports. The fingerprint
 * is checked first, then the SupportedFunctions service lists the ECU's function codes. If code
 * 276 is among them, the value is written directly with WriteDataByIdentifier under identifier
 * 1187. Otherwise the inherited path of the parent job runs, which reads, writes and checks back.
 * Either path leaves the job status code set and may fill the shared newCodingValue field that
 * getCodingValueNew returns.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.WriteDataByIdentifier;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValueLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the ECU-Job "WriteCodingValueLongDID6000".<br>
 * The constructor is used by the ECF-framework exclusively.<br>
 * To use the functionality refer to the corresponding interface.<br>
 * 
 */
public class WriteCodingValueLongDID6000 extends WriteCodingValueLong implements IWriteCodingValueLong
{
   /** Interface to common framework logging facility. */
   private static final Log LOG = LogFactory.getLog(WriteCodingValueLongDID6000.class);

   /**
    * constructor for the current job
    * @param parentLogicalLink
    *           Related logical link.
    * @throws EcuComException 
    */
   protected WriteCodingValueLongDID6000(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException
   {
      super(parentLogicalLink);
   }

   /**
    * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValueLong#executeSync(java.lang.String,
    *      byte[], int)
    */
   @Override
   public void executeSync(String fingerprintString, byte[] codingValue, int userCodingType)
   {
      if (JobLogger.isActive())
      {
         LOG.info("JOB: WriteCodingValueLong");
         LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
         LOG.info("   Argument 'codingValue' = " + FrameworkUtils.byteArrayToHexStringWithSpaces(codingValue));
         LOG.info("   Argument 'userCodingType' = " + userCodingType);
      }

      // Stays true unless function code 276 is reported; true selects the inherited path.
      boolean jobNOTFound = true;

      setJobStatusCode(0);

      // check fingerprint
      Fingerprint2000 fingerprint = new Fingerprint2000(fingerprintString);
      if (!fingerprint.isValid())
      {
         // An invalid fingerprint ends the job with status 5 before any ECU service runs.
         setJobStatusCodeAndStatus(5);
         return;
      }

      // create SupportedFunctions service
      de.daldazo.ecf.services.kwp2000.SupportedFunctions supportedFunctions;
      try
      {
         supportedFunctions = (de.daldazo.ecf.services.kwp2000.SupportedFunctions) getLogicalLink()
               .createEcuComService("SupportedFunctions");
      }
      catch (EcuComException e)
      {
         LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
         LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
         LOG.error("createEcuComService SupportedFunctions failed");

         // Status 3 marks that the service could not be created; nothing is written.
         setJobStatusCode(3);
         setJobStatus();

         return;
      }

      // execute SupportedFunctions service
      supportedFunctions.executeSync();

      // The job takes the service's status; if it is nonzero, neither write path runs and the job
      // ends with that code.
      setJobStatusCode(supportedFunctions.getServiceStatusCode());

      if ( supportedFunctions.getServiceStatusCode() == 0 )
      {
         int count = supportedFunctions.getFunctionCount();
         for (int t = 0; t < count; t++)
         {
            // Example: reported codes [100, 276] stop the loop at index 1, clear jobNOTFound and
            // select the direct write.
            if ( supportedFunctions.getFunctionCode(t) == 276 )
            {
               jobNOTFound = false;
               break;
            }
         }
         
         if ( !jobNOTFound )
         {
            // This path uses neither the fingerprint nor userCodingType and reads nothing back.
            doItWithService22(codingValue);
         } 
         else
         {
            // The inherited path validates coding type and software version and checks back after
            // writing, using the fingerprint already checked here.
            doItWithService1A(fingerprint, codingValue, userCodingType);
         }
      }

      // Publishes whatever code the chosen path left; error returns inside those paths have
      // already called setJobStatus with the same code.
      setJobStatus();
   }


   /**
    * writes the coding value by identifier
    * @param codingValue
    *           coding value to be written
    */
   private void doItWithService22(byte[] codingValue)
   {
      // new coding value for check back
      newCodingValue = null;

      WriteDataByIdentifier writeDataById;
      try
      {
         writeDataById = (WriteDataByIdentifier) getLogicalLink().createEcuComService("WriteDataByIdentifier");
      }
      catch (EcuComException e)
      {
         // finishing job execution in case of a runtime exception
         LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
         LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
         setJobStatusCode(3);
         // newCodingValue stays null, so getCodingValueNew returns null after this failure.
         setJobStatus();
         return;
      }
      
      // execute WriteDataByIdentifier with identifier 1187
      writeDataById.executeSync(1187, codingValue);

      setJobStatusCode(writeDataById.getServiceStatusCode());
      if (getJobStatusCode() == 0)
      {
         // The caller's own array reference is stored, not a value read back from the ECU, so
         // later changes to that array by the caller show through getCodingValueNew.
         newCodingValue = codingValue;
      }

      return;
   }
}
