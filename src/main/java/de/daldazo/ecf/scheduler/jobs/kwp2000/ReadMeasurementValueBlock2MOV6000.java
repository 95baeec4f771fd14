/*
 * Reads a measurement value block from every context in the list by creating and synchronously
 * executing a ReadMeasurementValueBlock2 Ecucom job with the stored block number and control
 * value. It then keeps the job whose context's first ODX variant name equals the requested
 * variant. setExecuteSyncParameter supplies these three values and must come before work, which
 * otherwise stops with status code 6. The kept job's status becomes this job's status, and
 * getResultSets and getMeasurementValue read from it.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMeasurementValueBlock2;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractMultipleSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadMeasurementValueBlock2MOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadMeasurementValueBlock2MOV6000 extends EcuComAbstractMultipleSchedulerJob<IEcuComFramework,Boolean> implements IReadMeasurementValueBlock2MOV31 {

	private static final Log LOG = LogFactory.getLog(ReadMeasurementValueBlock2MOV6000.class);

	private String jobStatus;     // Jobausgang
	private int jobStatusCode = 0; // Jobausgang

	// Messwerte
	private IReadMeasurementValueBlock2 selectedReadMeasureValue;

	// Parameter fuer die Ausfuehrung des Ecucom-Jobs
	private int blockNo;
	/**
	 * Block number and control are sent unchanged to executeSync in every context; both default to
	 * 0.
	 */
	private int control;

	// Parameter zur Auswahl des Jobergebnisses
	private String selectedVariantName;

	// Konstruktor
	public ReadMeasurementValueBlock2MOV6000() {
		// Uebernahme des initialen Jobausgangs
		jobStatus = EcuComErrors.getErrorName(jobStatusCode);

		// Initialisierung der Parameterwerte
		selectedReadMeasureValue = null;

		blockNo = 0;
		control = 0;
		selectedVariantName = "";
	}

	@Override
	public String getDescription() {
		return "KWP2000-Job zum Auslesen von Messwertegruppen fuer den Motorelektronikverbund auf TP2.0 (CAN)";
	}

	@Override
	public Boolean work(List<IEcuComJobContext<IEcuComFramework>> contextList) throws EcuComSchedulerJobException {
		// Jobausgang zuruecksetzen
		jobStatusCode = 0;
		// Clearing the kept job together with the status stops a failed run from exposing
		// measurement values of an earlier run.
		jobStatus = EcuComErrors.getErrorName(jobStatusCode);

		// Ergebnis der Selektion von Ecucom-Job-Ergebnissen zuruecksetzen
		selectedReadMeasureValue = null;

		// Pruefen, ob ein Parameter fuer die Selektion eines Ecucom-Job-Ergebnisses angegeben wurde
		if (selectedVariantName == null || selectedVariantName.length() == 0) {
			LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt");
			jobStatusCode = 6;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);

			// Job-Ausfuehrung beenden
			return false;
		}

		// With an empty list no job runs and the result is status code 19; otherwise every
		// context's job runs even after a match, and the last matching context in list order is
		// kept.
		for(IEcuComJobContext<IEcuComFramework> context : contextList) {
			IReadMeasurementValueBlock2 readMeasureValue = null;

			// Instanz des zugehoerigen EcuComJobs anfordern
			try {
				// A creation failure ends the run at once with status code 3, leaving later
				// contexts unread.
				readMeasureValue = (IReadMeasurementValueBlock2) context.createEcuComJob("ReadMeasurementValueBlock2");
			} catch (EcuComException ex) {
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

			// Only the first variant name of each context is compared; an empty name list makes
			// get(0) throw IndexOutOfBoundsException out of work.
			if (context.getOdxVariantNames().get(0).equals(selectedVariantName)) {
				// Ergebnis wird uebernommen
				selectedReadMeasureValue = readMeasureValue;
			}
		}

		if (selectedReadMeasureValue != null) {
			// Variantenauswahl wurde ausgefuehrt
			LOG.info("Ergebnisauswahl fuer Variante <" +selectedVariantName+ "> erfolgreich");

			// Uebernahme des Jobausgangs des selektierten VariantenJob
			jobStatusCode = selectedReadMeasureValue.getJobStatusCode();
			// For example, if the kept job reports code 0, work returns true; any other code from
			// it makes work return false, regardless of the other contexts' outcomes.
			jobStatus = selectedReadMeasureValue.getJobStatus();
		} else  {
			LOG.error("Ergebnisauswahl fuer Variante <" +selectedVariantName+ "> fehlgeschlagen");
			jobStatusCode = 19;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		}

		LOG.info("jobStatus <" +jobStatus+ ">");

		// Confirmation-Durchreichung
		return jobStatusCode==0;
	}

	// Uebertragung der Parameter fuer den "Execute Sync"
	@Override
	public void setExecuteSyncParameter(int myBlockNo, int myControl, String mySelectedVariantName) {
		this.blockNo = myBlockNo;
		this.control = myControl;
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
		// Reports 0 instead of throwing, so a caller looping up to getResultSets reads nothing
		// before a successful selection.
		if (selectedReadMeasureValue != null) {
			return selectedReadMeasureValue.getResultSets();
		} else {
			return 0;
		}
	}

	@Override
	public IMeasurementValue getMeasurementValue(int _index) {
		if(selectedReadMeasureValue != null) {
			return selectedReadMeasureValue.getMeasurementValue(_index);
		} else {
			// Without a kept job every index is rejected, including indices that would be valid
			// after a successful run.
			throw new IndexOutOfBoundsException("Datensatz <"+_index+"> nicht vorhanden.");
		}
	}
}
