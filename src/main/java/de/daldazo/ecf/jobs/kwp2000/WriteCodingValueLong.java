package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.WriteDataByLocalIdentifier;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValueLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the ECU-Job "WriteCodingValueLong".<br>
 * The constructor is used by the ECF-framework exclusively.<br>
 * To use the functionality refer to the corresponding interface.<br>
 * 
 */
public class WriteCodingValueLong extends EcuComJobKWP2000 implements IWriteCodingValueLong
{
   /** Interface to common framework logging facility. */
   private static final Log LOG = LogFactory.getLog(WriteCodingValueLong.class);

   /** Coding value after write for checkback */
   protected byte[] newCodingValue;

   /**
    * constructor for the current job
    * @param parentLogicalLink
    *           Related logical link.
    * @throws EcuComException Is thrown when there was a error during the instantiation process.
    */
   protected WriteCodingValueLong(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException
   {
      super(parentLogicalLink);
   }

   /**
    * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValueLong#executeSync(java.lang.String,
    *      byte[], int)
    */
   public void executeSync(String fingerprintString, byte[] codingValue, int userCodingType)
   {
      if (JobLogger.isActive())
      {
         LOG.info("JOB: WriteCodingValueLong");
         LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
         LOG.info("   Argument 'codingValue' = " + FrameworkUtils.byteArrayToHexStringWithSpaces(codingValue));
         LOG.info("   Argument 'userCodingType' = " + userCodingType);
      }

      // Start from 0 so the later "getJobStatusCode() == 0" checks reflect only this run. An
      // invalid fingerprint ends the job with status 5 before any ECU traffic.
      setJobStatusCode(0);

      // first check fingerprint
      Fingerprint2000 fingerprint = new Fingerprint2000(fingerprintString);

      if (!fingerprint.isValid())
      {
         setJobStatusCodeAndStatus(5);
         return;
      }

      // doItWithService1A leaves most outcomes as a status code only, so the final status is
      // published here.
      doItWithService1A(fingerprint, codingValue, userCodingType);
      setJobStatus();
   }

   /**
    * main function of this class
    * @param fingerprint
    *           Fingerprint to be used to write the coding value.
    * @param codingValue
    *           Coding value to be written.
    * @param userCodingType
    *           Code type of data to be written.
    */
   protected void doItWithService1A(Fingerprint2000 fingerprint, byte[] codingValue, int userCodingType)
   {
      // handling "don't care" for the code type
      int codingType = userCodingType;

      // program version of the matching coding set
      String softwareVersion = null;

      // reset new coding value for safety
      newCodingValue = null;

      // Taken once up front. The first six bytes go into the write record, and the whole array is
      // compared again during the check back.
      byte[] fingerprintBytes = fingerprint.getAsBytes();
      // Declared outside the try because the same service object is executed a second time for the
      // check back after the write.
      de.daldazo.ecf.services.kwp2000.ReadCodingValueLong readConfigLong;
      try
      {
         // create ReadCodingValueLong
         readConfigLong = (de.daldazo.ecf.services.kwp2000.ReadCodingValueLong) getLogicalLink()
               .createEcuComService("ReadCodingValueLong");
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

      // execute ReadCodingValueLong
      readConfigLong.executeSync();
      // A failing read leaves its nonzero status in place, which skips both the write and the
      // check back.
      setJobStatusCode(readConfigLong.getServiceStatusCode());

      if ( readConfigLong.getServiceStatusCode() == 0 )
      {
         // get number of result sets
         int resultSets = readConfigLong.getResultSets();
         boolean ok = false;
         for (int t = 0;  t < resultSets; t++)
         {
            // With "don't care" (0), the type is taken from the first result set. This branch only
            // runs when t is 0 and always leaves the loop, so getProgramVersion(t) reads that same
            // set.
            if ( codingType == 0 )
            {
               // codingType was not specified
               // for downloaded ECU files UserCodingType has to be 0x10h (16=decimal)
               // for resident ECU files UserCodingType has to be 0x30h to 0x3fh (48=decimal ... 63=decimal)
               codingType = readConfigLong.getCodingType(0);

               // Accepted types are 16, or 48 to 63 inclusive. Anything else ends with status 12
               // and nothing is written.
               if ( codingType == 16 || (codingType >= 48 && codingType <= 63) )
               {
                  // If codingType is correct proceed
                  softwareVersion = readConfigLong.getProgramVersion(t);
                  ok = true;
               }
               else
               {
                  // coding type read from the ECU is not supported
                  setJobStatusCode(12);
               }
               break;
            }
            else
            {
               // codingType was specified

               if ( codingType == readConfigLong.getCodingType(t) )
               {
                  // if codingType was found in ECF corresponding softwareversion will be used
                  softwareVersion = readConfigLong.getProgramVersion(t);
                  ok = true;
               }
            }
            if ( ok )
            {
               break;
            }
         }
         // Also reached when the ECU reports zero result sets, or when no set carries the
         // requested type.
         if ( !ok )
         {
            // no matching coding set found
            setJobStatusCode(7);
         }
      }

      // Only reached with status 0, so a matching coding set was found and softwareVersion is set.
      // codingValue must not be null here.
      if ( getJobStatusCode() == 0 )
      {
         int codingLength = codingValue.length;
         
         // Coding data for WriteDataByLocalIdentifier
         byte[] data2E = new byte[12 + codingLength + 1];

         for (int t = 0; t < 6; t++)
         {
            // write fingerprint
            // The fingerprint fields: Die Index of Manipulation, the index of Diagnosis tester and the date
            data2E[t] = fingerprintBytes[t];
         }

         LOG.info("Softwareversion = " + softwareVersion);
         // Requires a program version of at least four characters. Each char is narrowed to its
         // low byte.
         for (int t = 0; t < 4; t++)
         {
            data2E[6 + t] = (byte) softwareVersion.charAt(t);
         }

         // coding Type
         data2E[10] = (byte) codingType;
         // the coding value additionally define SW-Coding length
         data2E[11] = (byte) (codingLength + 1);

         for (int t = 0; t < codingLength; t++)
         {
            // write SW coding value
            data2E[12 + t] = codingValue[t];
         }
         // terminating byte 0xFF
         data2E[12 + codingLength] = (byte) 0xFF;

         WriteDataByLocalIdentifier writeData;
         try
         {
            // create Service object for WriteDataByLocalIdentifier
            writeData = (WriteDataByLocalIdentifier) getLogicalLink().createEcuComService("WriteDataByLocalIdentifier");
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

         // Execute WriteDataByLocalIdentifier
         writeData.executeSync(data2E);

         // the job is dependent on the service's status code
         setJobStatusCode(2, writeData.getServiceStatusCode());
      }

      // check back
      if ( getJobStatusCode() == 0 )
      {
         // read back coding
         readConfigLong.executeSync();

         // Re-reading replaces the result sets of the first read, so the indexes below refer to
         // the ECU state after the write.
         setJobStatusCode(readConfigLong.getServiceStatusCode());
         if ( readConfigLong.getServiceStatusCode() == 0 )
         {
            boolean ok = false;
            int resultSets = readConfigLong.getResultSets();
            int t;
            for (t = 0; t < resultSets; t++)
            {
               if ( codingType == readConfigLong.getCodingType(t) )
               {
                  // coding set with the written codingType found
                  ok = true;
                  break;
               }
            }
            if ( !ok )
            {
               // no matching coding set found
               setJobStatusCode(7);
               setJobStatus();
               return;
            }

            newCodingValue = readConfigLong.getCodingValue(t);
            // This and every later mismatch set status 75 without returning, so all remaining
            // checks still run and log.
            if ( newCodingValue == null || codingValue.length != newCodingValue.length )
            {
               LOG.error("Codierwert wurde beim Schreiben der langen Codierung nicht \u00fcbernommen (Laenge d. Codierwerte ungleich).");
               setJobStatusCode(75);
               setJobStatus();
            }

            // The null guard and both bounds keep the compare inside both arrays even after a
            // length mismatch. One log line is written per differing byte.
            for (int i = 0; newCodingValue != null && i < codingValue.length && i < newCodingValue.length; i++)
            {
               if (codingValue[i] != newCodingValue[i])
               {
                  LOG.error("Codierwert wurde beim Schreiben der langen Codierung nicht \u00fcbernommen (Codierwerte ungleich).");
                  setJobStatusCode(75);
                  setJobStatus();
               }
            }

            if ( codingType != readConfigLong.getCodingType(t) )
            {
               LOG.error("CodingType wurde beim Schreiben der langen Codierung nicht \u00fcbernommen.");
               setJobStatusCode(75);
               setJobStatus();
            }

            // compare fingerprint from application with fingerprint from ECU
            byte[] fingerPrintFromAppl = fingerprint.getAsBytes();
            byte[] fingerPrintFromEcu = null;
            if ( readConfigLong.getFingerprint(t) != null )
            {
               fingerPrintFromEcu = readConfigLong.getFingerprint(t).getAsBytes();
            }
            // Skipped when either side is missing; only the length of the shorter array is
            // compared.
            if ( !(fingerPrintFromAppl == null || fingerPrintFromEcu == null) )
            {
               for (int i = 0; i < fingerPrintFromAppl.length && i < fingerPrintFromEcu.length; i++)
               {
                  if (fingerPrintFromAppl[i] != fingerPrintFromEcu[i])
                  {
                     LOG.error("Fingerprint wurde beim Schreiben der langen Codierung nicht \u00fcbernommen.");
                     setJobStatusCode(75);
                     setJobStatus();
                  }
               }
            }

            // The ECU must report the same program version that was written at bytes 6-9.
            if ( !readConfigLong.getProgramVersion(t).equals(softwareVersion) )
            {
               LOG.error("SoftwareVersion wurde beim Schreiben der langen Codierung nicht \u00fcbernommen.");
               setJobStatusCode(75);
               setJobStatus();
            }
         }
      }
   }

   /**
    * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValueLong#getCodingValueNew()
    */
   public byte[] getCodingValueNew()
   {
      // Reset to null at the start of each write, and set only by the check back read.
      return newCodingValue;
   }
}
