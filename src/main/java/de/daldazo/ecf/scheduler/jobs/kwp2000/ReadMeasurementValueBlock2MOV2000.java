package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMeasurementValueBlock2;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadMeasurementValueBlock2MOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Single-context job: one ReadMeasurementValueBlock2 job is executed, and that job itself picks
 * the result of the selected variant by name.
 */
public class ReadMeasurementValueBlock2MOV2000 extends EcuComAbstractSchedulerJob<IEcuComFramework,Boolean> implements IReadMeasurementValueBlock2MOV31 {

	private static final Log LOG = LogFactory.getLog(ReadMeasurementValueBlock2MOV2000.class);

	private String jobStatus;     // Jobausgang
	private int jobStatusCode = 0; // Jobausgang

	// Ecucom-Job
	private IReadMeasurementValueBlock2 readMeasureValue;

	// Parameter fuer die Ausfuehrung des Ecucom-Jobs
	private int blockNo;
	private int control;

	// Parameter zur Auswahl des Jobergebnisses
	private String selectedVariantName;

	// Konstruktor
	public ReadMeasurementValueBlock2MOV2000() {
		// Uebernahme des initialen Jobausgangs
		jobStatus = EcuComErrors.getErrorName(jobStatusCode);

		// Initialisierung der Parameterwerte
		readMeasureValue = null;
		blockNo = 0;
		control = 0;
		// With this empty default, work refuses to run until setExecuteSyncParameter supplies a
		// variant name.
		selectedVariantName = "";
	}

	// Jobbeschreibung
	@Override
	public String getDescription() {
		return "KWP2000-Job zum Loeschen des Fehlerspeichers fuer den Motorelektronikverbund auf der K-Leitung";
	}

	// Implementation des Eintrittspunkts
	@Override
	public Boolean work(IEcuComJobContext<IEcuComFramework> context) throws EcuComSchedulerJobException {
		// Jobausgang zuruecksetzen
		jobStatusCode = 0;
		jobStatus = EcuComErrors.getErrorName(jobStatusCode);

		// Pruefen, ob ein Parameter fuer die Selektion eines Ecucom-Job-Ergebnisses angegeben wurde
		if (selectedVariantName == null || selectedVariantName.length() == 0) {
			// A null or empty variant name ends the run with status code 7, before any job is
			// created.
			LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt");
			jobStatusCode = 7;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);

			// Job-Ausfuehrung beenden
			return false;
		}

		// Instanz des zugehoerigen Ecucom-Jobs an fordern
		try {
			// If creation fails, the status is code 3 and readMeasureValue is cleared so no
			// earlier run's results remain.
			readMeasureValue = (IReadMeasurementValueBlock2) context.createEcuComJob("ReadMeasurementValueBlock2");
		} catch (EcuComException ex) {
			readMeasureValue = null;
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			LOG.error("createEcuComJobReadMeasurementValueBlock2failed");

			// Interne Fehlercodes der ECUCOM-Schicht auf EXECUTE Codes abbilden
			jobStatusCode = 3;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);

			// Job-Ausfuehrung beenden
			return false;
		}

		// EcuComJob synchron ausfuehren
		readMeasureValue.executeSync(blockNo, control);

		// Variantenauswahl vornehmen
		if (readMeasureValue.selectEcuComJobResultByName(selectedVariantName)) {
			// Variantenauswahl wurde ausgefuehrt
			LOG.info("Ergebnisauswahl fuer Variante <" +selectedVariantName+ "> erfolgreich");
		} else {
			// A failed selection ends the run with status code 19.
			LOG.error("Ergebnisauswahl fuer Variante <" +selectedVariantName+ "> fehlgeschlagen");
			jobStatusCode = 19;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);
			return false;
		}

		// Uebernahme des Jobausgangs des selektierten Variantenjobs
		jobStatusCode = readMeasureValue.getJobStatusCode();
		// work returns true only if the job's status code is 0.
		jobStatus = readMeasureValue.getJobStatus();

		LOG.info("jobStatus <" +jobStatus+ ">");

		// Confirmation-Durchreichung
		return jobStatusCode==0;
	}

	// Uebertragung der Parameter fuer den "Execute Sync"
	@Override
	public void setExecuteSyncParameter(int myBlockNo, int myControl, String mySelectedVariantName) {
		blockNo = myBlockNo;
		control = myControl;
		selectedVariantName = mySelectedVariantName;
	}

	@Override
	public String getJobStatus() {
		return jobStatus;
	}

	@Override
	public int getJobStatusCode() {
		return jobStatusCode;
	}

	@Override
	public int getResultSets() {
		// Requires a prior work call that created the job, because readMeasureValue is null until
		// then.
		return readMeasureValue.getResultSets();
	}

	@Override
	public IMeasurementValue getMeasurementValue(int _index) {
		return readMeasureValue.getMeasurementValue(_index);
	}
}
