/*
 * Reads the environmental conditions stored for one DTC code through a single-context
 * "ReadDTCEnvironmentalConditions" job, then selects the result for a preset variant name.
 * setExecuteSyncParameter supplies both the code and the variant name before work runs. The status
 * ends as 6 for a missing name, 3 for a failed creation, 19 for a failed selection, and otherwise
 * as the job's own status. The result getters delegate to the job kept from the latest run that
 * got past creation.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadDTCEnvironmentalConditions;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadDTCEnvironmentalConditionsMOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadDTCEnvironmentalConditionsMOV2000 extends EcuComAbstractSchedulerJob<IEcuComFramework, Boolean>
        implements IReadDTCEnvironmentalConditionsMOV31 {

    private static final Log LOG = LogFactory.getLog(ReadDTCEnvironmentalConditionsMOV2000.class);

    private String jobStatus;
    private int jobStatusCode = 0;
    /**
     * Null until a run gets past creation; the result getters call it directly, so they need such
     * a run first.
     */
    private IReadDTCEnvironmentalConditions readDtcEnvJob;
    /**
     * DTC code passed unchanged to executeSync; it stays -1 until setExecuteSyncParameter is
     * called.
     */
    private int codeOfDTC;
    private String selectedVariantName;

    /**
     * contructor
     */
    public ReadDTCEnvironmentalConditionsMOV2000() {
        this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
        // readDtcEnvJob is not assigned here, so it keeps Java's default of null.
        this.codeOfDTC = -1;
        this.selectedVariantName = "";
    }

    @Override
    public String getDescription() {
        return "KWP2000-Job zum Lesen der Umweltbedingungen zu einem Fehlerort fuer den Motorelektronikverbund auf der K-Leitung";
    }

    @Override
    public Boolean work(final IEcuComJobContext<IEcuComFramework> jobContext) throws EcuComSchedulerJobException {

        jobStatusCode = 0;
        this.jobStatus = EcuComErrors.getErrorName(jobStatusCode);
        // This run does not reset readDtcEnvJob first, so a return with status 6 leaves the
        // previous run's job in place, and the getters still read it.
        if (selectedVariantName == null || selectedVariantName.length() == 0) {
            LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt");
            jobStatusCode = 6;
            jobStatus = EcuComErrors.getErrorName(jobStatusCode);
            return false;
        }
        try {
            // A new job instance is created on every run and replaces the previous one (none if
            // creation fails), so the getters below always reflect the latest run.
            readDtcEnvJob = (IReadDTCEnvironmentalConditions) jobContext.createEcuComJob("ReadDTCEnvironmentalConditions");
        } catch (final EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode()
                    + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
            LOG.error("createEcuComJobReadDTCEnvironmentalConditionsfailed");
            readDtcEnvJob = null;
            jobStatusCode = 3;
            jobStatus = EcuComErrors.getErrorName(jobStatusCode);
            return false;
        }

        // The job executes for codeOfDTC before the selection, so the selection chooses among
        // results of this run.
        readDtcEnvJob.executeSync(codeOfDTC);

        // A failed selection ends the run with status code 19.
        if (readDtcEnvJob.selectEcuComJobResultByName(selectedVariantName)) {
            LOG.info("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> erfolgreich");
        } else {
            LOG.error("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> fehlgeschlagen");
            // After a failed selection the job is still kept, so the result getters read this
            // run's job even though the status is 19.
            jobStatusCode = 19;
            jobStatus = EcuComErrors.getErrorName(jobStatusCode);
            return false;
        }
        // Reached only after a successful selection; work returns true only when the job reports
        // code 0.
        jobStatusCode = readDtcEnvJob.getJobStatusCode();
        jobStatus = readDtcEnvJob.getJobStatus();
        LOG.info("jobStatus <" + jobStatus + ">");
        return jobStatusCode == 0;
    }

    /**
     * Parameter fuer execute synch
     *
     * @param myCodeOfDTC
     * @param mySelectedVariantName
     */
    public void setExecuteSyncParameter(final int myCodeOfDTC, final String mySelectedVariantName) {
        this.codeOfDTC = myCodeOfDTC;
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
    public int getFnrValue() {
        // Like the getters that follow, this delegates without a local fallback, so its answer
        // comes entirely from the kept job.
        return readDtcEnvJob.getFnrValue();
    }

    @Override
    public int getResultSets() {
        return readDtcEnvJob.getResultSets();
    }

    @Override
    public boolean isMeasurementValuesAvailable() {
        return readDtcEnvJob.isMeasurementValuesAvailable();
    }

    @Override
    public IMeasurementValue getMeasurementValue(final int dataRow) {
        // dataRow is passed unchanged, so any range check is left to the job.
        return readDtcEnvJob.getMeasurementValue(dataRow);
    }

}
