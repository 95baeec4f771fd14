/*
 * Clears the fault memory through a single-context "ClearDiagnosticInformation" job, then picks
 * the result for a preset variant name with selectEcuComJobResultByName. The variant name must be
 * set through setExecuteSyncParameter before work runs, and a fresh job is created on each run.
 * The status ends as 5 for a missing name, 3 for a failed creation, 19 for a failed selection, and
 * otherwise as the created job's own status.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IClearDiagnosticInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IClearDiagnosticInformationMOV31;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClearDiagnosticInformationMOV2000 extends EcuComAbstractSchedulerJob<IEcuComFramework, Boolean>
        implements IClearDiagnosticInformationMOV31 {

    private static final Log LOG = LogFactory.getLog(ClearDiagnosticInformationMOV2000.class);

    private String jobStatus;
    private int jobStatusCode = 0;
    /**
     * Job created by the latest run; reset to null when each run starts, so a run that returns
     * before creation leaves nothing from an earlier run.
     */
    private IClearDiagnosticInformation clearDtcJob;
    private String selectedVariantName;

    /**
     * contructor
     */
    public ClearDiagnosticInformationMOV2000() {
        this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
        this.clearDtcJob = null;
        this.selectedVariantName = "";
    }

    @Override
    public String getDescription() {
        return "KWP2000-Job zum Loeschen des Fehlerspeichers fuer den Motorelektronikverbund auf der K-Leitung";
    }

    @Override
    public Boolean work(final IEcuComJobContext<IEcuComFramework> jobContext) throws EcuComSchedulerJobException {

        jobStatusCode = 0;
        this.jobStatus = EcuComErrors.getErrorName(jobStatusCode);
        clearDtcJob = null;

        // A null or empty variant name gives status 5 here and returns before any job is created.
        if (selectedVariantName == null || selectedVariantName.length() == 0) {
            LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt");
            jobStatusCode = 5;
            jobStatus = EcuComErrors.getErrorName(jobStatusCode);
            return false;
        }

        try {
            // On failure clearDtcJob stays null from the reset above, and the run ends with status
            // 3.
            clearDtcJob = (IClearDiagnosticInformation) jobContext.createEcuComJob("ClearDiagnosticInformation");
        } catch (final EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode()
                    + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
            LOG.error("createEcuComJobClearDiagnosticInformationfailed");
            jobStatusCode = 3;
            jobStatus = EcuComErrors.getErrorName(jobStatusCode);
            return false;
        }

        // Runs before the selection, so the selection chooses among results of this run only.
        clearDtcJob.executeSync();

        // A failed selection ends the run with status code 19.
        if (clearDtcJob.selectEcuComJobResultByName(selectedVariantName)) {
            LOG.info("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> erfolgreich");
        } else {
            LOG.error("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> fehlgeschlagen");
            jobStatusCode = 19;
            jobStatus = EcuComErrors.getErrorName(jobStatusCode);
            return false;
        }
        // Reached only after a successful selection; work returns true only when the job reports
        // code 0.
        jobStatusCode = clearDtcJob.getJobStatusCode();
        jobStatus = clearDtcJob.getJobStatus();
        LOG.info("jobStatus <" + jobStatus + ">");
        return jobStatusCode == 0;
    }

    /**
     * Parameter fuer execute synch
     *
     * @param mySelectedVariantName
     */
    public void setExecuteSyncParameter(final String mySelectedVariantName) {
        // Nothing is checked here; a null or empty name is caught by the next work call.
        this.selectedVariantName = mySelectedVariantName;
    }

    @Override
    public String getJobStatus() {
        return this.jobStatus;
    }

    @Override
    public int getJobStatusCode() {
        return this.jobStatusCode;
    }

    @Override
    public boolean isSuccessful() {
        // This needs a run that got past job creation. Until then clearDtcJob is null and false is returned.
        return clearDtcJob != null && clearDtcJob.isSuccessful();
    }

}
