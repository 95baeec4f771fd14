/*
 * Reads the hardware part number data from every job context and exposes the result of the context
 * whose first variant name equals the variant set through setExecuteSyncParameter. work creates a
 * ReadVehicleManufacturerECUHardwareNumber job per context in list order, runs it synchronously,
 * remembers the matching one and takes over its status code and name. The result getters forward
 * to that remembered job by index and throw IndexOutOfBoundsException when no job was chosen. They
 * therefore only give data after a work call that reached the selection.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadVehicleManufacturerECUHardwareNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractMultipleSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadVehicleManufacturerECUHardwareNumberMOV31;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadVehicleManufacturerECUHardwareNumberMOV6000
extends EcuComAbstractMultipleSchedulerJob<IEcuComFramework, Boolean>
implements IReadVehicleManufacturerECUHardwareNumberMOV31 {

    private final static Log LOG = LogFactory.getLog(ReadVehicleManufacturerECUHardwareNumberMOV6000.class);

    private String         jobStatus;
    private int            jobStatusCode;

    /**
     * Job chosen by the latest work call; null until then, after an early stop, or when no context
     * matched.
     */
    private IReadVehicleManufacturerECUHardwareNumber selectedReadHWNumber;

    /**
     * Aufrufparameter zur Auswahl des Variantenjobs
     */
    private String selectedVariantName;

    /**
     * Default-Konstruktor
     */
    public ReadVehicleManufacturerECUHardwareNumberMOV6000()
    {
        this.jobStatusCode = 0;
        this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);

        this.selectedReadHWNumber = null;

        // An empty name makes work stop with code 6, so setExecuteSyncParameter must come first.
        this.selectedVariantName = "";
    }

    public String getDescription() {
        return "KWP2000-Job zum Lesen der urspruengliche Teilenummer eines programmierbaren" +
        " Steuergeraetes fuer den Motorelektronikverbund auf TP2.0 (CAN)";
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
    public Boolean work(List<IEcuComJobContext<IEcuComFramework>> contextList)
    throws EcuComSchedulerJobException {

        //Reset Jobstatus
        this.jobStatusCode = 0;
        this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
        // Reset before the parameter check, so a failing run never leaves the previous run's job
        // for the getters.
        this.selectedReadHWNumber = null;

        // A null name is rejected the same way as an empty one, and no context is touched then.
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
            IReadVehicleManufacturerECUHardwareNumber readHWNumber = null;

            // createEcuComJob may throw EcuComException. Its message, ECF error code and
            // description are logged, and the run returns false with code 3 without visiting the
            // remaining contexts.
            try {
                readHWNumber = (IReadVehicleManufacturerECUHardwareNumber) context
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
                this.jobStatusCode = 3;
                this.jobStatus = EcuComErrors
                .getErrorName(this.jobStatusCode);
                return false;
            }
            // synchrone Ausfuehrung des Diagnosejobs
            readHWNumber.executeSync();

            //Prüfen ob Variante = AufrufVariante
            if ((context.getOdxVariantNames().get(0)).equals(this.selectedVariantName)) {
                // The comparison uses only the first entry of getOdxVariantNames and is
                // case-sensitive through String.equals; the last matching context in the list
                // wins.
                this.selectedReadHWNumber = readHWNumber;
            }
        }

        // No match, including an empty context list, yields code 19; otherwise the chosen job's
        // own status decides. Example: the chosen job reports code 0, so work returns true; any
        // other code returns false.
        if (this.selectedReadHWNumber == null) {
            LOG.error("Ergebnisauswahl fuer Variante <" + this.selectedVariantName + "> fehlgeschlagen");
            // Fehlercode: Ergebnisauswahl fehlgeschlagen
            this.jobStatusCode = 19;
            this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
        } else {
            LOG.info("Ergebnisauswahl fuer Variante <" + this.selectedVariantName + "> erfolgreich");
            this.jobStatusCode = this.selectedReadHWNumber.getJobStatusCode();
            this.jobStatus = this.selectedReadHWNumber.getJobStatus();
        }
        LOG.info("jobStatus <" + this.jobStatus + ">");

        return (this.jobStatusCode == 0);
    }

    //*************************************************************************
    // Implementierung der Methoden des Interface IReadVehicleManufacturerECUHardwareNumberMOV31
    //*************************************************************************
    public void setExecuteSyncParameter(String mySelectedVariantName) {
        // Only stores the name; it takes effect on the next work call.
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
    // Zero without a chosen job, so callers looping from 0 to getResultSets() skip the index
    // getters.
    if (this.selectedReadHWNumber != null) {
        return this.selectedReadHWNumber.getResultSets();
    } else {
        return 0;
    }
}

/**
 * Vom Steuergeraet gelieferte Komponenten-Codes der Hardware
 */
public String getComponentCodeHW(int index) {
    if (this.selectedReadHWNumber != null) {
        return this.selectedReadHWNumber.getComponentCodeHW(index);
    } else {
        // All three index getters use the same guard: no chosen job means no data set, reported as
        // IndexOutOfBoundsException with the index in the message.
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }
}

/**
 * Vom Steuergeraet geliefert Teilenummer = Ersatzteilnummer
 */
public String getPartNumber(int index) {
    if (this.selectedReadHWNumber != null) {
        // Index handling beyond the null guard is left to the chosen job.
        return this.selectedReadHWNumber.getPartNumber(
            index);
    } else {
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }
}

/**
 * Vom Steuergeraet gelieferte HW-Variantenschluessel-Kennung (nur Kennung)
 */
public String getVarietyKeyHW(int index) {
    if (this.selectedReadHWNumber != null) {
        return this.selectedReadHWNumber.getVarietyKeyHW(
            index);
    } else {
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }
}
}
