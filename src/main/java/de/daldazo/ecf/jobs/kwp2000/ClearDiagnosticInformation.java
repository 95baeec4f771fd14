/*
 * Sends the KWP2000 ClearDiagnosticInformation service once per call and turns each ECU variant's
 * response into a job result holding that variant's service status. executeSync resets status and
 * earlier results, creates the service through the logical link, runs it and stores results keyed
 * by variant name; isSuccessful then reads the status of the selected result. A failure to create
 * the service ends the call with status 3 and no results.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.EcuComJobResult;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IClearDiagnosticInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Modularer Job zur Durchführung von Service ClearDiagnosticInformation.
 * Das Loeschen von DTCs wird veranlasst.
 */

public class ClearDiagnosticInformation extends EcuComJobKWP2000Generic<Integer> implements IClearDiagnosticInformation {

  private static final Log LOG = LogFactory.getLog(ClearDiagnosticInformation.class);

  protected ClearDiagnosticInformation(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
  }

  /**
   * The status and earlier results are reset first, so a previous run leaves nothing behind.
   */
  @Override
  public void executeSync() {
    if ( JobLogger.isActive() ) {
      LOG.info("JOB: ClearDiagnosticInformation");
      LOG.info("   No Arguments");
    }
    setJobStatusCode(0);
    cleanUpJob();

    de.daldazo.ecf.services.kwp2000.ClearDiagnosticInformation clearDTC;
    try {
      clearDTC = (de.daldazo.ecf.services.kwp2000.ClearDiagnosticInformation) getLogicalLink()
          .createEcuComService("ClearDiagnosticInformation");

    } catch ( EcuComException e ) {
      LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
      LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
      setJobStatusCode(3);
	    setJobStatus();
      return;
    }

    clearDTC.executeSync();

    HashMap<String, EcuComJobResult<Integer>> ecuComJobResults = new HashMap<String, EcuComJobResult<Integer>>();
    setEcuComJobResultVariantNames(clearDTC.getEcuComServiceResultVariantNames());

    // Each entry gets only its variant name and service status; duplicate variant names keep the
    // last entry.
    for ( int i = 0; i < getEcuComJobResultCount(); i++ ) {
      EcuComJobResult<Integer> ecuComJobResult = new EcuComJobResult<Integer>();

      clearDTC.selectEcuComServiceResultByIndex(i);
      String selectedVariant = clearDTC.getSelectedVariantName();
      ecuComJobResult.setVariantName(selectedVariant);
      ecuComJobResult.setJobStatusCode(clearDTC.getServiceStatusCode());

      ecuComJobResults.put(selectedVariant, ecuComJobResult);
    }

    setEcuComJobResults(ecuComJobResults);

    // When no first result can be selected, the service's own status code becomes the job status.
    if ( !selectEcuComJobResultByIndex(0) ) {
  	  // Initialisierungsfehler
  		setJobStatusCode(clearDTC.getServiceStatusCode());
	    setJobStatus();
    }
  }

  /**
   * True only when a result is selected and its variant reported status 0; without a selection it
   * returns false.
   */
  @Override
  @JobResult
  public boolean isSuccessful() {
    EcuComJobResult<Integer> jobResult = getSelectedJobResult();
    if ( jobResult != null ) {
      return jobResult.getJobStatusCode() == 0;
    }

    return false;
  }
}
