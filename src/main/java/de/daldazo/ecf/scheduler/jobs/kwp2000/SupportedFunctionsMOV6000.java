/*
 * Asks every job context for its supported diagnostic functions and keeps the answer of the
 * context whose first variant name equals the name set via setExecuteSyncParameter. work runs a
 * SupportedFunctions job synchronously per context in list order, picks the match, and copies its
 * status code and name into this object. getResultSets and getFunctionCode forward to that chosen
 * job and report no data when none was chosen.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISupportedFunctions;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractMultipleSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.ISupportedFunctionsMOV31;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SupportedFunctionsMOV6000 extends EcuComAbstractMultipleSchedulerJob<IEcuComFramework, Boolean> implements
    ISupportedFunctionsMOV31 {

    private final static Log LOG = LogFactory.getLog(SupportedFunctionsMOV6000.class);

    private String           jobStatus;
    private int              jobStatusCode;

    /**
     * Null except after a run that found a matching context; reset at the start of every work
     * call.
     */
    private ISupportedFunctions selectedSupportedFuncJob;

    /**
     * Aufrufparameter zur Auswahl des Variantenjobs
     */
    private String selectedVariantName;

    /**
     * Default-Konstruktor
     */
    public SupportedFunctionsMOV6000() {
        this.jobStatusCode = 0;
        // Status pairs the code with its EcuComErrors name; code 0 is what work treats as success.
        this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);

        this.selectedSupportedFuncJob = null;

        // Empty by default, so work returns false with code 6 until a name is set.
        this.selectedVariantName = "";
    }

    /**
     * Beschreibung des Diagnose-Jobs
     */
    @Override
    public String getDescription() {

        return "KWP2000-Job zur Abgrage der Diagnosefunktionen fuer den Motorelektronikverbund auf TP2.0 (CAN)";
    }

    //*************************************************************************
    // AbstractSchedulerJob Methoden
    //*************************************************************************

    /**
     * Auftrag an Pool-SchedulerJob.
     *
     * @param contextList ContextUmgebungen fuer die Jobs an die Steuergeraete
     * @return Rueckgabe ob der Job Erfolg hatte
     */
    @Override
    public Boolean work(List<IEcuComJobContext<IEcuComFramework>> contextList)
        throws EcuComSchedulerJobException {

        //Reset Jobstatus
        this.jobStatusCode = 0;
        this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
        // Cleared before the checks, so a failing run never hands the getters a job from the
        // previous run.
        this.selectedSupportedFuncJob = null;

        if (this.selectedVariantName == null
            || this.selectedVariantName.length() == 0) {
            LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt");
            // Fehlercode: Aufrufparameter zur Ergebnisauswahl fehlt
            this.jobStatusCode = 6;
            this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
            return false;
        }

        //Var = Kontext
        for (IEcuComJobContext<IEcuComFramework> context : contextList) {
/**
* Das Interface für den Zugriff auf die entsprechende Diagnosejobimplementation
*/
            ISupportedFunctions supportedFunctionsJob = null;

            // A creation failure anywhere in the list ends the run with code 3. Jobs of earlier
            // contexts have already run, and a match among them stays chosen.
            try {
                supportedFunctionsJob = (ISupportedFunctions) context.createEcuComJob("SupportedFunctions");
            } catch (EcuComException ex) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
                    + ex.getMessage());
                LOG.error("Code = <" + ex.getEcfErrorCode()
                    + "> Beschreibung = <" + ex.getEcfErrorCodeDescription()
                    + ">");
                LOG
                    .error("createEcuComJobSupportedFunctionsfailed");
                // Fehlercode: Diagnosejob konnte nicht erzeugt werden
                this.jobStatusCode = 3;
                this.jobStatus = EcuComErrors
                    .getErrorName(this.jobStatusCode);
                return false;
            }

            // Each job runs before the variant check, so non-matching contexts are queried too;
            // their results are dropped when the loop moves on.
            supportedFunctionsJob.executeSync();
            //Prüfen ob Variante = AufrufVariante
            if ((context.getOdxVariantNames().get(0)).equals(this.selectedVariantName)) {
                // A later match overwrites an earlier one. Example: first names X, Y, X with
                // chosen name X keep the job of the third context.
                this.selectedSupportedFuncJob = supportedFunctionsJob;
            }
        }

        // An empty list or no match gives code 19 and false; otherwise the chosen job's code is
        // returned, true only for 0.
        if (this.selectedSupportedFuncJob == null) {
            LOG.error("Ergebnisauswahl fuer Variante <" + this.selectedVariantName + "> fehlgeschlagen");
            // Fehlercode: Ergebnisauswahl fehlgeschlagen
            this.jobStatusCode = 19;
            this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
        } else {
            LOG.info("Ergebnisauswahl fuer Variante <" + this.selectedVariantName + "> erfolgreich");
            this.jobStatusCode = this.selectedSupportedFuncJob.getJobStatusCode();
            this.jobStatus = this.selectedSupportedFuncJob.getJobStatus();
        }
        LOG.info("jobStatus <" + this.jobStatus + ">");

        return (this.jobStatusCode == 0);
    }

    //*************************************************************************
    // Implementierung der Methoden des Interface ISupportedFunctionsMOV31
    //*************************************************************************
    @Override
    public void setExecuteSyncParameter(String mySelectedVariantName) {
        // Only stores the name; the choice happens in the next work call.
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

        // Zero when no job was chosen, in line with getFunctionCode, which then has no data for
        // any index.
        if (this.selectedSupportedFuncJob != null) {
            return this.selectedSupportedFuncJob.getResultSets();
        } else {
            return 0;
        }

    }

    /**
     * Nummer der Diagnosefunktionen, die im Steuergeraet realisiert sind
     */
    @Override
    public int getFunctionCode(int index) {
        if (this.selectedSupportedFuncJob != null) {
            return this.selectedSupportedFuncJob
                .getFunctionCode(index);
        } else {
            // No chosen job means no data set, so every index throws, with the index in the
            // message.
            throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
        }
    }
}
