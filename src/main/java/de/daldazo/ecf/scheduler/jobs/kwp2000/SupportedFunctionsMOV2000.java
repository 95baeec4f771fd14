/*
 * Queries the diagnostic functions of one control unit through a single job context.
 * setExecuteSyncParameter stores a variant name that work only requires to be non-empty. work then
 * creates a SupportedFunctions job, runs it synchronously and copies its status code and name.
 * getResultSets and getFunctionCode read from the job kept in supportedFunctionsJob, so they come
 * after a work call that created one.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISupportedFunctions;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.ISupportedFunctionsMOV31;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Status starts as code 0 with its EcuComErrors name; the codes set here are 3, 5 and the created
 * job's own code.
 */
public class SupportedFunctionsMOV2000 extends EcuComAbstractSchedulerJob<IEcuComFramework, Boolean> implements
    ISupportedFunctionsMOV31 {

    private final static Log LOG = LogFactory.getLog(SupportedFunctionsMOV2000.class);

    private String         jobStatus;
    private int            jobStatusCode;

    /**
     * Kept across runs: a run stopped by the parameter check leaves the previous job in place, and
     * only a creation failure clears it.
     */
    private ISupportedFunctions supportedFunctionsJob;

    /**
     * Aufrufparameter zur Auswahl des Variantenjobs
     */
    private String selectedVariantName;

    /**
     * Default-Konstruktor
     */
    public SupportedFunctionsMOV2000()
    {
        this.jobStatusCode = 0;
        // getErrorName maps the numeric code to its name, and every assignment in this class sets
        // the pair together.
        this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);

        this.supportedFunctionsJob = null;

        this.selectedVariantName = "";
    }

    /**
     * Beschreibung des Diagnose-Jobs
     */
    public String getDescription() {
        return "KWP2000-Job zur Abfrage der Diagnosefunktionen fuer den Motorelektronikverbund auf der K-Leitung";
    }

    //*************************************************************************
    // AbstractSchedulerJob Methoden
    //*************************************************************************

    /**
     * Auftrag an Pool-SchedulerJob.
     *
     * @param context ContextUmgebung fuer einen Job an ein Steuergeraet
     * @return Rueckgabe ob der Job Erfolg hatte
     */
    @Override
    public Boolean work(IEcuComJobContext<IEcuComFramework> context)
        throws EcuComSchedulerJobException {

        //Reset Jobstatus
        this.jobStatusCode = 0;
        this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);

        // Checked before any job is created; a null or empty name gives code 5 and false.
        if (this.selectedVariantName == null
            || this.selectedVariantName.length() == 0) {
            LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt");
            // Fehlercode: Aufrufparameter zur Ergebnisauswahl fehlt
            this.jobStatusCode = 5;
            this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
            return false;
        }

        // On EcuComException the message, error code and description are logged, the field is
        // cleared and the run returns false with code 3.
        try {
            this.supportedFunctionsJob = (ISupportedFunctions) context.createEcuComJob("SupportedFunctions");
        } catch (EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
                + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode()
                + "> Beschreibung = <" + ex.getEcfErrorCodeDescription()
                + ">");
            LOG
                .error("createEcuComJobSupportedFunctionsfailed");
            // Fehlercode: Diagnosejob konnte nicht erzeugt werden
            this.supportedFunctionsJob = null;
            this.jobStatusCode = 3;
            this.jobStatus = EcuComErrors
                .getErrorName(this.jobStatusCode);
            return false;
        }

        // synchrone Ausfuehrung des Diagnosejobs
        this.supportedFunctionsJob.executeSync();

        // Status is taken over after executeSync has returned, so it describes this run's request.
        this.jobStatusCode = this.supportedFunctionsJob.getJobStatusCode();
        this.jobStatus = this.supportedFunctionsJob.getJobStatus();
        LOG.info("jobStatus <" + this.jobStatus + ">");

        // True exactly when the job reported code 0.
        return (this.jobStatusCode == 0);
    }

    //*************************************************************************
    // Implementierung der Methoden des Interface ISupportedFunctionsMOV31
    //*************************************************************************
    @Override
    public void setExecuteSyncParameter(String mySelectedVariantName) {
        // Only stores the name; nothing runs until work is called.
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

    /**
     * Anzahl Parametersaetze des Job-Ergebnisses
     */
    @Override
    public int getResultSets() {

        // Reads from the job of the latest run that got as far as creation; a failed creation
        // leaves none.
        if (this.supportedFunctionsJob == null) {
            return 0;
        }
        return this.supportedFunctionsJob.getResultSets();

    }

    /**
     * Nummer der Diagnosefunktionen, die im Steuergeraet realisiert sind
     */
    @Override
    public int getFunctionCode(int index) {

        // Forwards to the same job as getResultSets and needs one to exist, so call it only after
        // a run that created the job. The index goes through unchanged.
        return this.supportedFunctionsJob.getFunctionCode(
            index);

    }


}
