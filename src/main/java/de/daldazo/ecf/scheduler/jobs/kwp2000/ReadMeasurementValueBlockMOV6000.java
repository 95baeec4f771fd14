/*
 * Runs one measurement-value-block read per job context and returns the result of the context
 * whose first variant name equals the chosen variant. setExecuteSyncParameter stores the block
 * number, control value and variant name. work then creates a ReadMeasurementValueBlock job for
 * each context in list order, executes it synchronously, keeps the matching one and copies its
 * status. The status and result getters read the state that work leaves behind.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMeasurementValueBlock;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractMultipleSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadMeasurementValueBlockMOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reports status as a code plus its EcuComErrors name. Code 0 counts as success; the other codes
 * set here are 3, 6 and 19.
 */
public class ReadMeasurementValueBlockMOV6000
    extends EcuComAbstractMultipleSchedulerJob<IEcuComFramework, Boolean>
    implements IReadMeasurementValueBlockMOV31 {

    private final static Log LOG = LogFactory.getLog(ReadMeasurementValueBlockMOV6000.class);

    private String                 jobStatus;
    private int                    jobStatusCode;

    /**
     * Job of the context chosen by the latest run. It is null before any run, after a run that
     * stops before choosing, or when no context matched.
     */
    private IReadMeasurementValueBlock selectedReadMeasureValue;

    /**
     * Aufrufparameter zur Auswahl des Variantenjobs
     */
    private int blockNo;
    /**
     * Passed unchanged, together with blockNo, to executeSync of each created job; both stay 0
     * until setExecuteSyncParameter is called.
     */
    private int control;
    /**
     * Starts empty, so work fails with code 6 until a non-empty name is set.
     */
    private String selectedVariantName;

    /**
     * Default-Konstruktor
     */
    public ReadMeasurementValueBlockMOV6000() {
        this.jobStatusCode = 0;
        this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);

        this.selectedReadMeasureValue = null;

        this.blockNo = 0;
        this.control = 0;
        this.selectedVariantName = "";
    }

    @Override
    public String getDescription() {

        return "KWP2000-Job zum Auslesen von Messwertegruppen fuer den Motorelektronikverbund auf TP2.0 (CAN)";
    }

    //*************************************************************************
    // AbstractSchedulerJob Methoden
    //*************************************************************************

    @Override
    public Boolean work(List<IEcuComJobContext<IEcuComFramework>> contextList)
        throws EcuComSchedulerJobException {

        //Reset Jobstatus
        this.jobStatusCode = 0;
        this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
        // Clearing the choice first keeps the result getters from reading a job of an earlier run
        // when this one fails.
        this.selectedReadMeasureValue = null;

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
            IReadMeasurementValueBlock readMeasureValue = null;

            // A creation failure in any context ends the run at once with code 3. Later contexts
            // get no job, and a job already chosen from an earlier context stays in
            // selectedReadMeasureValue.
            try {
                readMeasureValue = (IReadMeasurementValueBlock) context
                    .createEcuComJob(
                        "ReadMeasurementValueBlock");
            } catch (EcuComException ex) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
                    + ex.getMessage());
                LOG.error("Code = <" + ex.getEcfErrorCode()
                    + "> Beschreibung = <" + ex.getEcfErrorCodeDescription()
                    + ">");
                LOG
                    .error("createEcuComJobReadMeasurementValueBlockfailed");
                // Fehlercode: Diagnosejob konnte nicht erzeugt werden
                this.jobStatusCode = 3;
                this.jobStatus = EcuComErrors
                    .getErrorName(this.jobStatusCode);
                return false;
            }
            // synchrone Ausfuehrung des Diagnosejobs
            readMeasureValue.executeSync(this.blockNo, this.control);

            //Prüfen ob Variante = AufrufVariante
            if ((context.getOdxVariantNames().get(0)).equals(this.selectedVariantName)) {
                // Every context's job runs, but only a match is kept, and a later match replaces
                // an earlier one. Example: contexts with first names A, B, A and chosen name A
                // keep the third job.
                this.selectedReadMeasureValue = readMeasureValue;
            }
        }

        // An empty context list or no match ends with code 19. Otherwise code and name come from
        // the chosen job, so success here means that job reported 0.
        if (this.selectedReadMeasureValue == null) {
            LOG.error("Ergebnisauswahl fuer Variante <" + this.selectedVariantName + "> fehlgeschlagen");
            // Fehlercode: Ergebnisauswahl fehlgeschlagen
            this.jobStatusCode = 19;
            this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
        } else {
            LOG.info("Ergebnisauswahl fuer Variante <" + this.selectedVariantName + "> erfolgreich");
            this.jobStatusCode = this.selectedReadMeasureValue.getJobStatusCode();
            this.jobStatus = this.selectedReadMeasureValue.getJobStatus();
        }
        LOG.info("jobStatus <" + this.jobStatus + ">");

        // The result is true only for status code 0, whichever branch set it.
        return (this.jobStatusCode == 0);
    }

    //*************************************************************************
    // Implementierung der Methoden des Interface IReadMeasurementValueBlockMOV31
    //*************************************************************************

    public void setExecuteSyncParameter(int myBlockNo, int myControl, String mySelectedVariantName) {
        this.blockNo = myBlockNo;
        this.control = myControl;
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
        // Before a successful choice there are no result sets, so 0.
        if (this.selectedReadMeasureValue != null) {
            return this.selectedReadMeasureValue.getResultSets();
        } else {
            return 0;
        }
    }

    /**
     * Vom Steuergeraet geliefert Messwerte
     */
    public IMeasurementValue getMeasurementValue(int index) {
        if (this.selectedReadMeasureValue != null) {
            return this.selectedReadMeasureValue.getMeasurementValue(index);
        } else {
            // Without a chosen job every index is out of range, so any index throws instead of
            // returning null.
            throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
        }
    }
}
