package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.WriteDataByIdentifier;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValue2S2E;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the ECU-Job "WriteCodingValue2S2E", the write counterpart of
 * ReadCodingValue2S22: like WriteCodingValueS2E, but the subsystem is searched in list 0, 1 or 2
 * (a subsystem index only with list 1 or 2, -1 for the control unit itself).<br>
 * The constructor is used by the ECF-framework exclusively.<br>
 */
public class WriteCodingValue2S2E extends EcuComJobKWP2000 implements IWriteCodingValue2S2E
{
   /** Interface to common framework logging facility. */
   private static final Log LOG = LogFactory.getLog(WriteCodingValue2S2E.class);

   /** hex coding value. */
   private byte[] codingValue;

   /**
    * constructor for the current job
    * @param parentLogicalLink
    *           Related logical link.
    * @throws EcuComException Is thrown when there was a error during the instantiation process.
    */
   protected WriteCodingValue2S2E(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException
   {
      super(parentLogicalLink);
   }

   /**
    * implementation of interface for ecu job "WriteCodingValue2S2E"
    */
   public void executeSync(String fingerprintString, String myCodingValue, int list, int subSystemIndex)
   {
      int ServiceID;

      if (JobLogger.isActive())
      {
         LOG.info("JOB: WriteCodingValue2S2E");
         LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
         LOG.info("   Argument 'myCodingValue' = " + myCodingValue);
         LOG.info("   Argument 'list' = " + list);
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

      // check list and SubSystem as ReadCodingValue2S22 does: list 0 only with -1, list 1 with
      // -1 to 47, list 2 with -1 to 95; anything else ends with status 7.
      if ( list < 0 || list > 2 || subSystemIndex < -1 || (list == 0 && subSystemIndex > -1)
            || (list == 1 && subSystemIndex > 47) || (list == 2 && subSystemIndex > 95) )
      {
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

      // -1 uses 0x0600, 0 to 47 map to 0x0610 onward and 48 to 95 to 0x3610 onward.
      if ( subSystemIndex == -1 )
      {
         ServiceID = 0x0600;
      }
      else if ( subSystemIndex < 48 )
      {
         ServiceID = 0x0610 + subSystemIndex;
      }
      else
      {
         ServiceID = 0x3610 + subSystemIndex - 48;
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
         ReadCodingValue2S22 readCodeS22;
         try
         {
            // The check back reads with the same list and subsystem index that selected the
            // written identifier.
            readCodeS22 = (ReadCodingValue2S22) getLogicalLink().createEcuComJob(
                  "ReadCodingValue2S22");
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
         readCodeS22.executeSync(list, subSystemIndex);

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
    * @return coding value read back after the write
    */
   public @JobResult byte[] getCodingValue()
   {
      // Left unchanged by runs that end before a successful read back.
      return codingValue;
   }
}
