/*
 * Runs the generic seed service with a fixed argument and keeps the returned seed for getSeed. The
 * job status is 3 on a creation failure and otherwise the service status, and setJobStatus follows
 * on both paths.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.RequestSeedGeneric;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IRequestSeed;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestSeed extends EcuComJobKWP2000 implements IRequestSeed {

  private static final Log LOG = LogFactory.getLog( RequestSeed.class );

  /**
   * Written only when the service status is 0, so after a failed run getSeed still returns the
   * seed of an earlier successful run, or 0 if there was none.
   */
  private long seed;

  protected RequestSeed( final EcuComDiagLogicalLinkKWP2000 parentLogicalLink ) throws EcuComException {
    super( parentLogicalLink );
  }

  public void executeSync() {
    if( JobLogger.isActive() ) {
      LOG.info( "JOB: RequestSeed" );
      LOG.info( "   No Arguments" );
    }

    setJobStatusCode( 0 );

    // Create services used by this job

    RequestSeedGeneric requestSeed;
    try {
      requestSeed = (RequestSeedGeneric) getLogicalLink().createEcuComService( "RequestSeedGeneric" );
    } catch( EcuComException e ) {
      LOG.error( "ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage() );
      LOG.error( "Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">" );
      setJobStatusCode( 3 );
      setJobStatus();
      return;
    }

    // The argument is passed unchanged to the service and is the only input of this job.
    requestSeed.executeSync( 0x0CL );

    // The service status is applied whether or not a seed is read.
    setJobStatusCode( requestSeed.getServiceStatusCode() );
    if( requestSeed.getServiceStatusCode() == 0 ) {
      seed = requestSeed.getSeed();
    }

    setJobStatus();
  }

  @JobResult
  public long getSeed() {
    return seed;
  }
}
