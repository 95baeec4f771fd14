/*
 * Clears the fault memory on each context of a multi-context run and keeps the job of the context
 * whose first ODX variant name equals a preset variant name. Unlike a cached approach, a fresh
 * "ClearDiagnosticInformation" job is created and executed for every context on every call. The
 * status ends as 6 for a missing name, 3 when a creation fails, 19 when no context matched, and
 * otherwise as the selected job's own status. isSuccessful then delegates to the selected job.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IClearDiagnosticInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractMultipleSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IClearDiagnosticInformationMOV31;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClearDiagnosticInformationMOV6000 extends EcuComAbstractMultipleSchedulerJob<IEcuComFramework, Boolean>
        implements IClearDiagnosticInformationMOV31 {

    private static final Log LOG = LogFactory.getLog(ClearDiagnosticInformationMOV6000.class);

    private String jobStatus;
    private int jobStatusCode = 0;
    /**
     * Job of the matching context from the last work call; null before a run, after an early
     * return, or when nothing matched.
     */
    private IClearDiagnosticInformation selectedClearDtcJob;
    private String selectedVariantName;

    /**
     * contructor
     */
    public ClearDiagnosticInformationMOV6000() {
        // Starts with the name of code 0 so getJobStatus returns a value before any run.
        this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
        this.selectedClearDtcJob = null;
        this.selectedVariantName = "";
    }

    @Override
    public String getDescription() {
        return "KWP2000-Job zum Loeschen des Fehlerspeichers fuer den Motorelektronikverbund auf TP2.0 (CAN)";
    }

    @Override
    public Boolean work(final List<IEcuComJobContext<IEcuComFramework>> jobContextList)
            throws EcuComSchedulerJobException {
        IClearDiagnosticInformation clearDtcJob;

        jobStatusCode = 0;
        this.jobStatus = EcuComErrors.getErrorName(jobStatusCode);
        // Reset first, so a run that finds no match cannot report the previous run's job.
        selectedClearDtcJob = null;
        // A null or empty variant name gives status 6 before any context is touched.
        if (selectedVariantName == null || selectedVariantName.length() == 0) {
            LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt");
            jobStatusCode = 6;
            jobStatus = EcuComErrors.getErrorName(jobStatusCode);
            return false;
        }
        for (final IEcuComJobContext<IEcuComFramework> jobContext : jobContextList) {
            clearDtcJob = null;
            try {
                // A failure stops the loop with status 3; jobs for earlier contexts have already
                // executed, and selectedClearDtcJob keeps any match found among them.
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

            // Every context's job executes, whether or not its variant matches, so the clear runs
            // on all contexts.
            clearDtcJob.executeSync();

            // If several contexts match, the later assignment overwrites the earlier one, so the
            // last match wins.
            if (jobContext.getOdxVariantNames().get(0).equals(selectedVariantName)) {
                selectedClearDtcJob = clearDtcJob;
            }
        }

        if (selectedClearDtcJob == null) {
            LOG.error("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> fehlgeschlagen");
            // No matching context gives status 19, and work returns false because 19 is not 0.
            jobStatusCode = 19;
            jobStatus = EcuComErrors.getErrorName(jobStatusCode);
        } else {
            LOG.info("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> erfolgreich");
            // With a match, work returns true only when the selected job reports code 0.
            jobStatusCode = selectedClearDtcJob.getJobStatusCode();
            jobStatus = selectedClearDtcJob.getJobStatus();
        }
        LOG.info("jobStatus <" + jobStatus + ">");
        return jobStatusCode == 0;
    }

    /**
     * Parameter fuer execute synch
     *
     * @param mySelectedVariantName
     */
    public void setExecuteSyncParameter(final String mySelectedVariantName) {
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
        // Returns false when no job was selected; otherwise the selected job's own answer is
        // passed through.
        if (selectedClearDtcJob != null) {
            return selectedClearDtcJob.isSuccessful();
        } else {
            return false;
        }
    }
}
