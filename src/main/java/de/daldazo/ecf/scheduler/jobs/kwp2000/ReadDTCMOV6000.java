/*
 * Reads the fault memory over KWP2000 on every job context and exposes the entries of the context
 * whose first ODX variant name matches the configured variant. Callers set the control string and
 * variant name with setExecuteSyncParameter, then call work, then read results. work creates and
 * executes a "ReadDTC" sub-job per context, keeps the matching one in selectedReadDtcJob, and
 * adopts its status code and text. Each result getter delegates to that sub-job and, when none was
 * selected, either returns 0 or throws IndexOutOfBoundsException.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadDTCBase;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractMultipleSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadDTCMOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadDTCMOV6000
		extends EcuComAbstractMultipleSchedulerJob<IEcuComFramework, Boolean>
		implements IReadDTCMOV31 {

	private static final Log LOG = LogFactory.getLog(ReadDTCMOV6000.class);

	private String jobStatus;
    private int jobStatusCode = 0;
	
	
	/**
	 * Holds the matching sub-job from the last run of work; null before any run, after a failed
	 * selection, or after a run that ended before any context matched.
	 */
	private IReadDTCBase selectedReadDtcJob;
	/**
	 * Passed unchanged to executeSync of each context's sub-job.
	 */
	private String control;
	private String selectedVariantName;

	
	public ReadDTCMOV6000() {
		super();
	    // The status text is derived from the initial code 0, so a fresh job already reports a
	    // consistent status.
	    jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		selectedReadDtcJob = null;
		control = ""; //$NON-NLS-1$
		selectedVariantName = ""; //$NON-NLS-1$
	}
	

	@Override
	public String getDescription() {
		return "KWP2000-Job zum Auslesen des Fehlerspeicherinhalts fuer den Motorelektronikverbund auf TP2.0 (CAN)"; //$NON-NLS-1$
	}



	@Override
	public Boolean work( final List<IEcuComJobContext<IEcuComFramework>> contextList ) throws EcuComSchedulerJobException {
		boolean bOk = false;
		jobStatusCode = 0;
		jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		// Clearing the selection first makes the getters fall back to 0 or an exception if this
		// run fails.
		selectedReadDtcJob = null;
		
		// Without a variant name no sub-job is created; the run ends with status 6 and false.
		if ((selectedVariantName != null) && (selectedVariantName.length() != 0)) {
			for (final IEcuComJobContext<IEcuComFramework> context : contextList) {
				IReadDTCBase readDtcJob = null;
				
				try {
					readDtcJob = (IReadDTCBase) context.createEcuComJob("ReadDTC"); //$NON-NLS-1$
				} catch (final EcuComException ex) {
					LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage()); //$NON-NLS-1$
					LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ ex.getEcfErrorCodeDescription() + ">"); //$NON-NLS-1$
					LOG.error("createEcuComJobReadDTCfailed"); //$NON-NLS-1$
					// Code 3 aborts the whole run; contexts after the failing one are not
					// executed, and a sub-job selected from an earlier context is kept.
					jobStatusCode = 3;
					jobStatus = EcuComErrors.getErrorName(jobStatusCode);
					return Boolean.valueOf(bOk);
				}
	
				// Executed for each context, even ones whose variant will not match.
				readDtcJob.executeSync(control);
				
				// nur fuer passende Variante
				if ( context.getOdxVariantNames().get( 0 ).equals(selectedVariantName) )
				{
					// Only the context's first ODX variant name decides; with several matches the
					// last context in the list wins.
					selectedReadDtcJob = readDtcJob;
				}
			}
			

			// Auswahl des Jobergebnisses
			if (null == selectedReadDtcJob) {
				LOG.error("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> fehlgeschlagen"); //$NON-NLS-1$ //$NON-NLS-2$
				// Also reached when the context list is empty.
				jobStatusCode = 19;
				jobStatus = EcuComErrors.getErrorName(jobStatusCode);
			}
			else {
				LOG.info("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> erfolgreich"); //$NON-NLS-1$ //$NON-NLS-2$
				// The code and text are taken from the selected sub-job, so work returns true only
				// if that sub-job reports code 0.
				jobStatusCode = selectedReadDtcJob.getJobStatusCode();
				jobStatus = selectedReadDtcJob.getJobStatus();
			}
			
			LOG.info("jobStatus <" +jobStatus + ">"); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Example: a matching sub-job with code 0 gives true; a non-zero sub-job code or
			// status 19 gives false.
			bOk = (0 == jobStatusCode);			
		}
		else {
			// |M| Eintrag ins Log zur spaeteren Fehleranalyse
			LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt"); //$NON-NLS-1$

			jobStatusCode = 6;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		}

	    return Boolean.valueOf(bOk);
	}





	@Override
	public void setExecuteSyncParameter(final String myControl, final String mySelectedVariantName) {
		// Stored for the next run of work; nothing is executed here.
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
		// 0 result sets is the fallback when no sub-job is selected.
		return selectedReadDtcJob != null ? selectedReadDtcJob.getResultSets() : 0;
	}


	@Override
	public int getCode(final int index) {
		if (selectedReadDtcJob != null) {
			return selectedReadDtcJob.getCode(index);
		}
		// Without a selected sub-job no entry exists, so any index is rejected.
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden."); //$NON-NLS-1$ //$NON-NLS-2$
	}


	@Override
	public int getType1Value(final int index) {
		if (selectedReadDtcJob != null) {
			return selectedReadDtcJob.getType1Value(index);
		}
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden."); //$NON-NLS-1$ //$NON-NLS-2$
	}


	@Override
	public int getType2Value(final int index) {
		if (selectedReadDtcJob != null) {
			return selectedReadDtcJob.getType2Value(index);
		}
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden."); //$NON-NLS-1$ //$NON-NLS-2$
	}


	@Override
	public List<IMeasurementValue> getMeasurementValueList(final int index) {
		if (selectedReadDtcJob != null) {
			return selectedReadDtcJob.getMeasurementValueList(index);
		}
		// Same rule as the other per-entry getters: no selected sub-job means no list for any
		// index.
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden."); //$NON-NLS-1$ //$NON-NLS-2$
	}

 
	@Override
	public int getResultSets(final int index) { 
		if (selectedReadDtcJob != null) {
			return selectedReadDtcJob.getResultSets(index);
		}
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden."); //$NON-NLS-1$ //$NON-NLS-2$
	}


	@Override
	public IMeasurementValue getMeasurementValue(final int indexDTC, final int indexMeasurementValue) {
		if (selectedReadDtcJob != null) {
			return selectedReadDtcJob.getMeasurementValue(indexDTC, indexMeasurementValue);
		}
		// The exception message names only indexDTC, not indexMeasurementValue.
		throw new IndexOutOfBoundsException("Datensatz <" + indexDTC + "> nicht vorhanden."); //$NON-NLS-1$ //$NON-NLS-2$
	}


}
