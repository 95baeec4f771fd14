package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.WriteDataByIdentifier;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValueS2E;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the ECU-Job "WriteCodingValueS2E".<br>
 * The constructor is used by the ECF-framework exclusively.<br>
 * To use the functionality refer to the corresponding interface.<br>
 * 
 */
public class WriteCodingValueS2E extends EcuComJobKWP2000 implements IWriteCodingValueS2E
{
   /** Interface to common framework logging facility. */
   private static final Log LOG = LogFactory.getLog(WriteCodingValueS2E.class);

   /** hex coding value. */
   private byte[] codingValue;

   /**
    * constructor for the current job
    * @param parentLogicalLink
    *           Related logical link.
    * @throws EcuComException Is thrown when there was a error during the instantiation process.
    */
   protected WriteCodingValueS2E(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException
   {
      super(parentLogicalLink);
   }

   /**
    * implementation of interface for ecu job "WriteCodingValueS2E"
    * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValueS2E#executeSync(java.lang.String,
    *      java.lang.String, int)
    */
   public void executeSync(String fingerprintString, String myCodingValue, int subSystemIndex)
   {
      int ServiceID;

      if (JobLogger.isActive())
      {
         LOG.info("JOB: WriteCodingValueS2E");
         LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
         LOG.info("   Argument 'myCodingValue' = " + myCodingValue);
         LOG.info("   Argument 'subSystemIndex' = " + subSystemIndex);
      }

      // create Fingerprint 
      Fingerprint2000 fingerprint = new Fingerprint2000(fingerprintString);

      // check fingerprint
      setJobStatusCode(!fingerprint.isValid() ? 5 : 0);

      // An invalid fingerprint ends with status 5 before anything is sent to the ECU.
      if (getJobStatusCode() != 0)
      {
         setJobStatus();
         return;
      }

      // check HEX coding value has an even length
      int length = myCodingValue.length();
      // Two hex characters make one byte, so the length must be even. Integer division drops the
      // remainder: length 7 gives 3 * 2 = 6, which leads to status 6. myCodingValue must not be
      // null.
      if ( length / 2 * 2 != length )
      {
         setJobStatusCode(6);
      }
      if (getJobStatusCode() != 0)
      {
         setJobStatus();
         return;
      }

      // check SubSystem 
      if ( subSystemIndex < -1 || subSystemIndex > 47 )
      {
         // Valid indexes are -1 to 47; anything else ends with status 7.
         setJobStatusCode(7);
      }
      if (getJobStatusCode() != 0)
      {
         setJobStatus();
         return;
      }

      // compute data for 0xF198 - fingerprint
      byte[] service2EArgs = fingerprint.getAsBytes();

      WriteDataByIdentifier writeDataById;
      // create Service object for UDS service 0x2E
      try
      {
         writeDataById = (WriteDataByIdentifier) getLogicalLink().createEcuComService("WriteDataByIdentifier");
      }
      catch (EcuComException e)
      {
         LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
         LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
         setJobStatusCode(3);
         setJobStatus();

         return;
      }

      // The fingerprint is written first. If this write fails, the coding identifier is never
      // touched.
      writeDataById.executeSync(0xF198, service2EArgs);

      setJobStatusCode(writeDataById.getServiceStatusCode());
      if (getJobStatusCode() != 0)
      {
         setJobStatus();
         return;
      }

      // -1 uses 0x0600, and 0 to 47 map to 0x0610 to 0x063F (5 gives 0x0615).
      if ( subSystemIndex == -1 )
      {
         ServiceID = 0x0600;
      }
      else
      {
         ServiceID = 0x0610 + subSystemIndex;
      }

      
      // Converting ASCII to HEX
      service2EArgs = FrameworkUtils.ascii2hex(myCodingValue);

      // create Service object for 0x2E (2.Service)
      try
      {
         // A fresh service object is created for the second write instead of reusing the first.
         writeDataById = (WriteDataByIdentifier) getLogicalLink().createEcuComService(
               "WriteDataByIdentifier");
      }
      catch (EcuComException e)
      {
         // finishing job execution in case of a runtime exception
         LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
         LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
         setJobStatusCode(3);
         setJobStatus();

         return;
      }

      // execute UDS Service (0x2E)
      writeDataById.executeSync(ServiceID, service2EArgs);

      // the job is dependent on the service's status code
      setJobStatusCode(writeDataById.getServiceStatusCode());

      if (getJobStatusCode() == 0)
      {
         ReadCodingValueS22 readCodeS22;
         try
         {
            // The check back reads with the same subsystem index that selected the written
            // identifier.
            readCodeS22 = (ReadCodingValueS22) getLogicalLink().createEcuComJob(
                  "ReadCodingValueS22");
         }
         catch (EcuComException e)
         {
            // finishing job execution in case of a runtime exception
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            setJobStatus();

            return;
         }

         // Read-Coding 0x22 ausfuehren (Checkback nach dem Schreiben)
         readCodeS22.executeSync(subSystemIndex);

         setJobStatusCode(readCodeS22.getJobStatusCode());
         if (getJobStatusCode() == 0)
         {
            // Zurueckgelesenen Codierwert vergleichen
            codingValue = readCodeS22.getCodingValue();

            // The field is assigned before comparing, so getCodingValue returns what the ECU
            // reported even when the compare ends with status 75.
            if (service2EArgs.length != codingValue.length)
            {
               setJobStatusCodeAndStatus(75);
               return;
            }

            for (int t = 0; t < service2EArgs.length; t++)
            {
               if (service2EArgs[t] != codingValue[t])
               {
                  setJobStatusCodeAndStatus(75);
                  return;
               }
            }
         }
         else
         {
            // A failed read back is reported as 53, not as the read job's own status.
            setJobStatusCode(53);
         }
      }
      setJobStatus();
   }

   /**
    * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValueS2E#getCodingValue()
    */
   public @JobResult byte[] getCodingValue()
   {
      // Left unchanged by runs that end before a successful read back.
      return codingValue;
   }
}
