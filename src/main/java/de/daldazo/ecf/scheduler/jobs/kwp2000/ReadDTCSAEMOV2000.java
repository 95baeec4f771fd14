package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadDTCBase;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadDTCSAEMOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Single-context job that reads the SAE fault memory through one "ReadDTCSAE" sub-job and picks
 * the result set of the selected variant by name.
 */
public class ReadDTCSAEMOV2000 extends EcuComAbstractSchedulerJob<IEcuComFramework, Boolean> implements
		IReadDTCSAEMOV31
{
	private static final Log LOG = LogFactory.getLog(ReadDTCSAEMOV2000.class);

	private String jobStatus;
    private int jobStatusCode = 0;
	
	private IReadDTCBase readDtcJob;
	private String control;
	private String selectedVariantName;

	public ReadDTCSAEMOV2000()
	{
	    // The status name starts as the name of code 0, so getJobStatus returns a value even
	    // before work has run.
	    jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		readDtcJob = null;
		control = ""; //$NON-NLS-1$
		selectedVariantName = ""; //$NON-NLS-1$
	}

	@Override
	public String getDescription()
	{
		return "KWP2000-Job zum Lesen Auslesen des Fehlerspeichers SAE fuer den Motorelektronikverbund auf der K-Leitung"; //$NON-NLS-1$
	}

	@Override
	@SuppressWarnings("boxing")
	public Boolean work(IEcuComJobContext<IEcuComFramework> context) throws EcuComSchedulerJobException
	{
		boolean bOk = false;
		jobStatusCode = 0;
		jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		
		// A null or empty variant name means no sub-job is created, nothing is executed, and
		// status code 6 is set.
		if ((selectedVariantName != null) && (selectedVariantName.length() != 0))
		{
			try {
				// Each run creates a new sub-job, and the accessors below read whichever sub-job
				// this field holds.
				readDtcJob = (IReadDTCBase) context.createEcuComJob( "ReadDTCSAE" ); //$NON-NLS-1$
			} catch (final EcuComException ex) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage()); //$NON-NLS-1$
				LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ ex.getEcfErrorCodeDescription() + ">"); //$NON-NLS-1$
				LOG.error("createEcuComJobReadDTCSAEfailed"); //$NON-NLS-1$
				jobStatusCode = 3;
				jobStatus = EcuComErrors.getErrorName(jobStatusCode);
				readDtcJob = null;
				// Returns false with status code 3; the field holds no sub-job on this path.
				return Boolean.valueOf(bOk);
			}

			// Must run before the selection, which picks among the result sets this call produced.
			readDtcJob.executeSync(control);

			// Auswahl des Jobergebnisses
			if (readDtcJob.selectEcuComJobResultByName(selectedVariantName)) {
				LOG.info("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> erfolgreich"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				// A failed selection ends the run with status code 19.
				LOG.error("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> fehlgeschlagen"); //$NON-NLS-1$ //$NON-NLS-2$
				jobStatusCode = 19;
				jobStatus = EcuComErrors.getErrorName(jobStatusCode);
				return Boolean.valueOf(bOk);
			}
			
			jobStatusCode = readDtcJob.getJobStatusCode();
			jobStatus = readDtcJob.getJobStatus();
			LOG.info("jobStatus <" +jobStatus + ">"); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Only status code 0 counts as success.
			bOk = (0 == jobStatusCode);
		}
		else
		{
			// |M| Eintrag ins Log zur spaeteren Fehleranalyse
			LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt"); //$NON-NLS-1$

			jobStatusCode = 6;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		}

	    return Boolean.valueOf(bOk);
	}

	/**
	 * Takes effect on the next work call; an empty or null variant name makes that call fail with
	 * code 6.
	 */
	public void setExecuteSyncParameter(final String myControl, final String mySelectedVariantName)
	{
		control = myControl;
		selectedVariantName = mySelectedVariantName;
	}

	public String getJobStatus()
	{
		return jobStatus;
	}

	public int getJobStatusCode()
	{
		return jobStatusCode;
	}

	
	/**
	 * Liefert den Code des Fehlerspeichereintrags
	 * @param index
	 * @remarks   Exception: jobStatus <> Ok, index out of bounds
	 * @return
	 */
	@Override
	public int getCode(int index) {
		// These accessors delegate straight to the sub-job held in readDtcJob, with no check of
		// their own.
		return readDtcJob.getCode(index);
	}


	/** 
	 * Liefert den Umweltbedingungswert des Fehlerspeichereintrags
	 * @param indexDTC - Index des Fehlerspeichereintrags
	 * @param indexMeasurementValue - Index des Umweltbedingungswert
	 * @return
	 */
	@Override
	public IMeasurementValue getMeasurementValue(int indexDTC, int indexMeasurementValue) {
		return readDtcJob.getMeasurementValue(indexDTC, indexMeasurementValue);
	}


	/**
	 * Liefert die Werte der Umweltbedingungen des Fehlerspeichereintrags
	 * @param index - Index des Fehlerspeichereintrags
	 * @return
	 */
	@Override
	public List<IMeasurementValue> getMeasurementValueList(int index) {
		return readDtcJob.getMeasurementValueList(index);
	}

	
	/** 
	 * Liefert die Anzahl der Ergebnissaetze nach Jobausfuehrung
	 * @return
	 */
	@Override
	public int getResultSets() {
		return readDtcJob.getResultSets();
	}
	

	/**
	 * Liefert die Anzahl der Datensaetze des Fehlerspeichereintrags
	 * @param index
	 * @return
	 */
	@Override
	public int getResultSets(int index) {
		return readDtcJob.getResultSets(index);
	}


	/**
	 * Liefert den Type 1 Wert des Fehlerspeichereintrags
	 * @param index
	 * 
	 * @return
	 */
	@Override
	public int getType1Value(int index) {
		return readDtcJob.getType1Value(index);
	}


	/**
	 * Liefert den Type 2 Wert des Fehlerspeichereintrags
	 * @param index
	 * 
	 * @return
	 */
	@Override
	public int getType2Value(int index) {
		return readDtcJob.getType2Value(index);
	}



}
