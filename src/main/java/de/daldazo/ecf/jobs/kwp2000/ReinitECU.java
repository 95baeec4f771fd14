/*
 * Runs a single service over the KWP2000 link, with no arguments and no result data. The job
 * status becomes 3 if the service cannot be created and otherwise the service's own status code,
 * and setJobStatus is called on both paths.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReinitECU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReinitECU extends EcuComJobKWP2000 implements IReinitECU {
    
  private static final Log LOG = LogFactory.getLog(ReinitECU.class);
  
  protected ReinitECU(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
  }

  public void executeSync() {
    if (JobLogger.isActive()) {
      LOG.info( "JOB: ReinitECU" );
      LOG.info( "   No Arguments" );
    }

    setJobStatusCode(0);

    // Create services used by this job
    de.daldazo.ecf.services.kwp2000.ReinitECU reinitECU;
    try {
      reinitECU = (de.daldazo.ecf.services.kwp2000.ReinitECU) getLogicalLink().createEcuComService("ReinitECU");
    } catch (EcuComException e) {
      LOG.error( "ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage() );
      LOG.error( "Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">" );
      // A creation failure ends the job with status 3 before any service runs.
      setJobStatusCode(3);
      setJobStatus();
      return;
    }

    // Execute services and process data
    reinitECU.executeSync();
    // The initial status 0 is overwritten by the service result; no data is read from the service.
    setJobStatusCode(reinitECU.getServiceStatusCode());

    setJobStatus();
  }
}
