/*
 * Reads a block of ECU memory over KWP2000 by running a fixed chain of services on the parent
 * logical link: an optional StartDiagnosticSession, then RequestUpload, TransferDataUpload and
 * RequestTransferExit. Each step runs only while the job status code is still 0, so the first
 * failing step decides the final code and the steps after it are skipped. A service that cannot be
 * created sets code 3, publishes the status and returns at once. The uploaded bytes are kept in a
 * field that getTransferedData exposes after the run.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.RequestTransferExit;
import de.daldazo.ecf.services.kwp2000.RequestUpload;
import de.daldazo.ecf.services.kwp2000.TransferDataUpload;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMemory;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadMemory extends EcuComJobKWP2000 implements IReadMemory
{  	
  private static final Log LOG = LogFactory.getLog(ReadMemory.class);

  
  /**
   * Holds the bytes from a TransferDataUpload step that succeeded; it is assigned only on success
   * and stays null until that happens.
   */
  private byte [] transferedData = null;
     
  /**
   * Constructor
   * 
   * @param parentLogicalLink
   * @throws EcuComException
   */
  protected ReadMemory(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException
  {
     super(parentLogicalLink);
  }
  


 
  /**
   * Implements execute of the job 'ReadMemory'.
   */
  @Override
  public void executeSync( int noOfAdressBytes, int address, int noOfCells )
  {
     if (JobLogger.isActive())
     {
        LOG.info("JOB: ReadMemory");
        LOG.info("   Argument 'noOfAdressBytes' = " + noOfAdressBytes);
        LOG.info("   Argument 'address' = " + address);
        LOG.info("   Argument 'noOfCells' = " + noOfCells);
     }
     
     // The status is reset first because every later step is gated on it being 0.
     setJobStatusCode(0);
     
     // Check arguments
     if (address > 0xFFFFFF)
     {
        // 0xFFFFFF is the largest three-byte value, so for example address 0x1000000 gives code 6,
        // and the cell count is then not checked at all.
        setJobStatusCode(6);
     }
     else
     {
        // This check is only reached with a valid address; for example address 0x123456 with
        // noOfCells 1001 gives code 7, while 1000 passes.
        if (noOfCells > 1000)
        {
              setJobStatusCode(7);
        }
     }
     
     // Start a diagnostic session if none is active
     if (getJobStatusCode() == 0)
     {
        // When the link already reports a non-zero session value, the session start is skipped and
        // the job goes straight to the upload request.
        if (getLogicalLink().getDiagnosticSession() == 0)
        {
           de.daldazo.ecf.services.kwp2000.StartDiagnosticSession startDiagnosticSession = null;
           try
           {
              startDiagnosticSession = (de.daldazo.ecf.services.kwp2000.StartDiagnosticSession)getLogicalLink().createEcuComService("StartDiagnosticSession");
           }
           catch (EcuComException ecuComException)
           {
              LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ecuComException.getMessage());
              LOG.error("Code = <" + ecuComException.getEcfErrorCode() + "> Beschreibung = <" + ecuComException.getEcfErrorCodeDescription() + ">");
              setJobStatusCode(3);
              setJobStatus();
              return;
           }
           
           startDiagnosticSession.executeSync((short)0x86);
           // The session service code becomes the job status as it is, so any non-zero code here
           // stops the whole upload chain.
           setJobStatusCode(startDiagnosticSession.getServiceStatusCode());
        }
     }  

     // Execute 'RequestUpload' service
     if (getJobStatusCode() == 0)
     {
        RequestUpload requestUpload = null;
        try
        {
           requestUpload = (RequestUpload)getLogicalLink().createEcuComService("RequestUpload");
        }
        catch (EcuComException ecuComException)
        {
           LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ecuComException.getMessage());
           LOG.error("Code = <" + ecuComException.getEcfErrorCode() + "> Beschreibung = <" + ecuComException.getEcfErrorCodeDescription() + ">");
           setJobStatusCode(3);
           setJobStatus();
           return;
        }

        requestUpload.executeSync( address, noOfCells);
        int serviceStatusCode = requestUpload.getServiceStatusCode();
        // The upload request gets the address and cell count, and a non-zero service code is
        // stored under job code 2 together with that service code.
        if (serviceStatusCode != 0)
           setJobStatusCode(2, serviceStatusCode);
     }

     // Execute 'TransferDataUpload' service
     if (getJobStatusCode() == 0)
     {
        TransferDataUpload transferDataUpload = null;
        try
        {
           transferDataUpload = (TransferDataUpload)getLogicalLink().createEcuComService("TransferDataUpload");
        }
        catch (EcuComException ecuComException)
        {
           LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ecuComException.getMessage());
           LOG.error("Code = <" + ecuComException.getEcfErrorCode() + "> Beschreibung = <" + ecuComException.getEcfErrorCodeDescription() + ">");
           setJobStatusCode(3);
           setJobStatus();
           return;
        }

        // The transfer asks for the same noOfCells as the upload request, and its failure is
        // stored as code 3 with the service code, which is the same job code used when a service
        // cannot be created.
        transferDataUpload.executeSync( noOfCells);
        int serviceStatusCode = transferDataUpload.getServiceStatusCode();
        if (serviceStatusCode != 0)
           setJobStatusCode(3, serviceStatusCode);
        else{
        	transferedData = transferDataUpload.getTransferedData();
        }
     }

     // Execute 'RequestTransferExit' service
     if (getJobStatusCode() == 0)
     {
        RequestTransferExit requestTransferExit = null;
        try
        {
           requestTransferExit = (RequestTransferExit)getLogicalLink().createEcuComService("RequestTransferExit");
        }
        catch (EcuComException ecuComException)
        {
           LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ecuComException.getMessage());
           LOG.error("Code = <" + ecuComException.getEcfErrorCode() + "> Beschreibung = <" + ecuComException.getEcfErrorCodeDescription() + ">");
           setJobStatusCode(3);
           setJobStatus();
           return;
        }

        requestTransferExit.executeSync();
        int serviceStatusCode = requestTransferExit.getServiceStatusCode();
        // A failing RequestTransferExit gives code 4, but the data already stored by the transfer
        // step is kept.
        if (serviceStatusCode != 0)
           setJobStatusCode(4,serviceStatusCode);
     }

     // The final status is published once here, whichever step set it.
     setJobStatus();
  }
  


/**
 * Returns the array from the transfer step, or null if no transfer has succeeded on this instance.
 */
@JobResult
public byte [] getTransferedData(){
		return transferedData;
 }

}
