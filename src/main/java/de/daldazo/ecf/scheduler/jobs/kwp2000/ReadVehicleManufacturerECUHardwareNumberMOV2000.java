package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadVehicleManufacturerECUHardwareNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadVehicleManufacturerECUHardwareNumberMOV31;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Single-context job that reads the hardware number from one ECU. The result set is chosen by
 * variant name inside the diagnostic job, not by comparing context variant names.
 */
public class ReadVehicleManufacturerECUHardwareNumberMOV2000 extends EcuComAbstractSchedulerJob<IEcuComFramework, Boolean> implements
    IReadVehicleManufacturerECUHardwareNumberMOV31 {

    private final static Log LOG = LogFactory.getLog(ReadVehicleManufacturerECUHardwareNumberMOV2000.class);

    private String         jobStatus;
    private int            jobStatusCode;

    private IReadVehicleManufacturerECUHardwareNumber readHWNumber;

    /**
     * Aufrufparameter zur Auswahl des Variantenjobs
     */
    private String selectedVariantName;

    /**
     * Default-Konstruktor
     */
    public ReadVehicleManufacturerECUHardwareNumberMOV2000()
    {
        // Code 0 is the success value, and work returns true only for it. jobStatus always follows
        // either the current code or the job's own status text.
        this.jobStatusCode = 0;
        this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);

        this.readHWNumber = null;

        this.selectedVariantName = "";
    }

    /**
     * Beschreibung des Diagnose-Jobs
     */
    public String getDescription() {
        return "KWP2000-Job zum Lesen der urspruengliche Teilenummer eines programmierbaren" +
            " Steuergeraetes fuer den Motorelektronikverbund auf der K-Leitung";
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
    public Boolean work(IEcuComJobContext<IEcuComFramework> context)
        throws EcuComSchedulerJobException {

        //Reset Jobstatus
        this.jobStatusCode = 0;
        this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);

        // Checked before the diagnostic job is created. A null or empty name stops the run with
        // code 5, while the multi-context jobs use 6 for the same case.
        if (this.selectedVariantName == null
            || this.selectedVariantName.length() == 0) {
            LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt");
            // Fehlercode: Aufrufparameter zur Ergebnisauswahl fehlt
            this.jobStatusCode = 5;
            this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
            return false;
        }

        // Kept in a field because the result getters below read from it after work returns.
        try {
            this.readHWNumber = (IReadVehicleManufacturerECUHardwareNumber) context
                .createEcuComJob("ReadVehicleManufacturerECUHardwareNumber");
        } catch (EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
                + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode()
                + "> Beschreibung = <" + ex.getEcfErrorCodeDescription()
                + ">");
            LOG
                .error("createEcuComJobReadVehicleManufacturerECUHardwareNumberfailed");
            // Fehlercode: Diagnosejob konnte nicht erzeugt werden
            this.readHWNumber = null;
            this.jobStatusCode = 3;
            this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
            return false;
        }

        // synchrone Ausfuehrung des Diagnosejobs
        this.readHWNumber.executeSync();

        // Selection runs after executeSync, so it chooses among the results of this run. A failed
        // selection ends the run with code 19.
        if (this.readHWNumber.selectEcuComJobResultByName(this.selectedVariantName) == true) {
            LOG.info("Ergebnisauswahl fuer Variante <" + this.selectedVariantName + "> erfolgreich");
        } else {
            LOG.error("Ergebnisauswahl fuer Variante <" + this.selectedVariantName + "> fehlgeschlagen");
            // Fehlercode: Ergebnisauswahl fehlgeschlagen
            this.jobStatusCode = 19;
            this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
            return false;
        }

        // Code and text come from the same job, so getJobStatus and getJobStatusCode always
        // describe the same run.
        this.jobStatusCode = this.readHWNumber.getJobStatusCode();
        this.jobStatus = this.readHWNumber.getJobStatus();
        LOG.info("jobStatus <" + this.jobStatus + ">");

        return (this.jobStatusCode == 0);
    }



    //*************************************************************************
    // Implementierung der Methoden des Interface IReadVehicleManufacturerECUHardwareNumberMOV31
    //*************************************************************************
    public void setExecuteSyncParameter(String mySelectedVariantName) {
        // Only stored; the name is used on the next call to work.
        this.selectedVariantName = mySelectedVariantName;
    }

    public String getJobStatus() {
        return this.jobStatus;
    }

    public int getJobStatusCode() {
        return this.jobStatusCode;
    }

    /**
     * Anzahl Parametersaetze des Job-Ergebnisses
     */
    public int getResultSets() {
        // Reads from the job created by the latest run. A run that fails to create one leaves
        // none, and a later run that stops earlier leaves the previous job in place. Without any
        // job there are none.
        if (this.readHWNumber == null) {
            return 0;
        }
        return this.readHWNumber.getResultSets();
    }

    /**
     * Vom Steuergeraet gelieferte Komponenten-Codes der Hardware
     */
    public String getComponentCodeHW(int index) {
        return this.readHWNumber.getComponentCodeHW(index);
    }

    /**
     * Vom Steuergeraet geliefert Teilenummer = Ersatzteilnummer
     */
    public String getPartNumber(int index) {
        return this.readHWNumber.getPartNumber(
            index);
    }

    /**
     * Vom Steuergeraet gelieferte HW-Variantenschluessel-Kennung (nur Kennung)
     */
    public String getVarietyKeyHW(int index) {
        return this.readHWNumber.getVarietyKeyHW(
            index);
    }
}
