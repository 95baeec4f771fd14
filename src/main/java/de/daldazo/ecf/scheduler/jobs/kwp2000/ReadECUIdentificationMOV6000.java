/*
 * Runs the ReadECUIdentification Ecucom job once for each context in the list it gets, executing
 * each one synchronously with the same control string. It keeps only the job whose context's first
 * ODX variant name equals the requested variant. setExecuteSyncParameter must be called before
 * work, because work stops with status code 6 while the variant name is null or empty. The kept
 * job's status becomes this job's status, and every per-index accessor delegates to that kept job.
 * Until a job is kept, those accessors throw IndexOutOfBoundsException and getResultSets returns
 * 0.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractMultipleSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadECUIdentificationMOV31;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadECUIdentificationMOV6000 extends EcuComAbstractMultipleSchedulerJob<IEcuComFramework,Boolean> implements IReadECUIdentificationMOV31 {

    private static final Log LOG = LogFactory.getLog(ReadECUIdentificationMOV6000.class);

    /**
     * Status name and code start as the name for code 0; work resets them on every run, then
     * overwrites them with a local error code or with the kept job's own status.
     */
    private String jobStatus;     // Jobausgang
    private int jobStatusCode = 0; // Jobausgang

    // Parameter zur Auswahl des Jobergebnisses
    private IReadECUIdentification selectedReadEcuIdent;
    /**
     * Passed unchanged to executeSync of every created job; stays empty unless
     * setExecuteSyncParameter sets it.
     */
    private String control;
    /**
     * Compared with equals against only the first entry of each context's ODX variant names.
     */
    private String selectedVariantName;

    // Konstruktor
    public ReadECUIdentificationMOV6000() {
        // Uebernahme des initialen Jobausgangs
        jobStatus = EcuComErrors.getErrorName(jobStatusCode);

        // Initialisierung der Parameterwerte
        selectedReadEcuIdent = null;
        control = "";
        selectedVariantName = "";
    }

    // Jobbeschreibung
    public String getDescription() {
        return "KWP2000-Job zum Lesen der Systemidentifikation fuer den Motorelektronikverbund auf TP2.0 (CAN)";
    }

    // Implementation des Eintrittspunkts
    @Override
    public Boolean work(List<IEcuComJobContext<IEcuComFramework>> contextList) throws EcuComSchedulerJobException {
        // Jobausgang zuruecksetzen
        jobStatusCode = 0;
        // Reset here so a status from an earlier run does not survive; the kept job is also
        // cleared just below, so the getters cannot return an earlier run's data.
        jobStatus = EcuComErrors.getErrorName(jobStatusCode);

        // Selektionsergebnis der Ecucom-Job-Ergebnisse zuruecksetzen
        selectedReadEcuIdent = null;

        // Pruefen, ob ein Parameter fuer die Selektion eines Ecucom-Job-Ergebnisses angegeben wurde
        if ((selectedVariantName==null) || selectedVariantName.length()==0) {
            LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt");
            // Returning before the loop means no Ecucom job is created or executed when the
            // selection parameter is missing.
            jobStatusCode = 6;
            jobStatus = EcuComErrors.getErrorName(jobStatusCode);

            // Job-Ausfuehrung beenden
            return false;
        }

        // Every context's job is created and executed, even after a match, and if several contexts
        // match, the last one in list order is kept. For example, variant names [A] and [B] with
        // selected name B run both jobs and keep the second. A context whose variant name list is
        // empty makes get(0) throw IndexOutOfBoundsException out of work.
        for(IEcuComJobContext<IEcuComFramework> context : contextList) {
            IReadECUIdentification readEcuIdent = null;

            // Instanz des zugehoerigen EcuComJobs anfordern
            try {
                // A creation failure in any context ends the whole run with status code 3 and
                // skips the remaining contexts.
                readEcuIdent = (IReadECUIdentification) context.createEcuComJob("ReadECUIdentification");
            } catch (EcuComException ex) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
                LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");

                LOG.error("createEcuComJobReadECUIdentificationfailed");
                // Interne Fehlercodes der ECUCOM-Schicht auf EXECUTE Codes abbilden
                jobStatusCode = 3;
                jobStatus = EcuComErrors.getErrorName(jobStatusCode);

                // Job-Ausfuehrung beenden
                return false;
            }

            // EcuComJob synchron ausfuehren
            readEcuIdent.executeSync(control);

            // Pruefen, ob das Ergebnis dieser Variante selektiert werden soll
            if (context.getOdxVariantNames().get(0).equals(selectedVariantName)) {
                // Only a reference is kept; every getter later reads the selected job's results
                // through it.
                selectedReadEcuIdent = readEcuIdent;
            }
        }

        // Auswertung ob eine Selektion vorgenommen wurde
        if (selectedReadEcuIdent == null) {
            LOG.error("Ergebnisauswahl fuer Variante <" +selectedVariantName+ "> fehlgeschlagen");
            // Code 19 covers both an empty context list and a list where no context's first
            // variant name matches.
            jobStatusCode = 19;
            jobStatus = EcuComErrors.getErrorName(jobStatusCode);
        } else {
            // Variantenauswahl wurde ausgefuehrt
            LOG.info("Ergebnisauswahl fuer Variante <" +selectedVariantName+ "> erfolgreich");

            // Uebernahme des Jobausgangs des selektierten VariantenJob
            jobStatusCode = selectedReadEcuIdent.getJobStatusCode();
            // The status is taken from the kept job, so work returns true only when that job
            // reports code 0, whatever the other contexts reported.
            jobStatus = selectedReadEcuIdent.getJobStatus();
        }


        LOG.info("jobStatus <" +jobStatus+ ">");

        // Confirmation-Durchreichung
        return jobStatusCode==0;
    }

    // Uebertragung der Parameter fuer den "Execute Sync"
    public void setExecuteSyncParameter(String myControl, String mySelectedVariantName) {
        // Only stores the values; nothing is validated until work runs, where a null or empty
        // variant name yields code 6.
        this.control = myControl;
        selectedVariantName = mySelectedVariantName;
    }

    public int getCodingTable(int _index) {
        if (selectedReadEcuIdent!=null) {
            return selectedReadEcuIdent.getCodingTable(_index);
        } else {
            // Without a kept job every index is rejected, so a valid index exists only after work
            // has kept a job; the same holds for the other per-index getters below.
            throw new IndexOutOfBoundsException("Datensatz <"+_index+"> nicht vorhanden.");
        }
    }

    public String getCodingValue(int _index) {
        if (selectedReadEcuIdent!=null) {
            return selectedReadEcuIdent.getCodingValue(_index);
        } else {
            throw new IndexOutOfBoundsException("Datensatz <"+_index+"> nicht vorhanden.");
        }
    }

    public int getCodingValueMax(int _index) {
        if (selectedReadEcuIdent!=null) {
            return selectedReadEcuIdent.getCodingValueMax(_index);
        } else {
            throw new IndexOutOfBoundsException("Datensatz <"+_index+"> nicht vorhanden.");
        }
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public int getJobStatusCode() {
        return jobStatusCode;
    }

    public String getPartNumber(int _index) {
        if (selectedReadEcuIdent!=null) {
            // Delegates to the software part number getter of the kept job.
            return selectedReadEcuIdent.getPartNumberSW(_index);
        } else {
            throw new IndexOutOfBoundsException("Datensatz <"+_index+"> nicht vorhanden.");
        }
    }

    public int getResultSets() {
        if (selectedReadEcuIdent!=null) {
            return selectedReadEcuIdent.getResultSets();
        } else {
            // Returns zero instead of throwing, so a loop bounded by getResultSets runs no
            // iterations before a successful selection.
            return 0;
        }
    }

    public String getSystemIdentification(int _index) {
        if (selectedReadEcuIdent!=null) {
            return selectedReadEcuIdent.getSystemIdentification(_index);
        } else {
            throw new IndexOutOfBoundsException("Datensatz <"+_index+"> nicht vorhanden.");
        }
    }
    
    public IFingerprint getFingerprint(int _index) {
    	if(selectedReadEcuIdent != null) {
    		return selectedReadEcuIdent.getFingerprint(_index);
    	} else {
    		throw new IndexOutOfBoundsException("Datensatz <"+_index+"> nicht vorhanden.");
    	}
    }

    public boolean isFlashable(int _index){
        if(selectedReadEcuIdent != null) {
            return selectedReadEcuIdent.isFlashable(_index);
        } else {
            throw new IndexOutOfBoundsException("Datensatz <"+_index+"> nicht vorhanden.");
        }
    }

    public boolean isInCompound(int _index){
        if(selectedReadEcuIdent != null) {
            return selectedReadEcuIdent.isInCompound(_index);
        } else {
            throw new IndexOutOfBoundsException("Datensatz <"+_index+"> nicht vorhanden.");
        }
    }

}
