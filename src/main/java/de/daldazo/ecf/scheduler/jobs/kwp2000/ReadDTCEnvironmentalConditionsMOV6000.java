/*
 * Runs one KWP2000 environmental-conditions read per job context and keeps the result of the
 * context whose first ODX variant name equals the configured variant. setExecuteSyncParameter must
 * come first; it stores the control value and variant name that work then uses. work creates a
 * sub-job for each context, executes it, picks the matching one, and copies that sub-job's status
 * into this job's status fields. The result getters then read through to the picked sub-job, or
 * return defaults when no sub-job was picked.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadDTCEnvironmentalConditions;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractMultipleSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadDTCEnvironmentalConditionsMOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadDTCEnvironmentalConditionsMOV6000
		extends EcuComAbstractMultipleSchedulerJob<IEcuComFramework, Boolean>
		implements IReadDTCEnvironmentalConditionsMOV31 {

	private static final Log LOG = LogFactory.getLog(ReadDTCEnvironmentalConditionsMOV6000.class);

	/**
	 * jobStatus is always set from jobStatusCode via EcuComErrors.getErrorName or copied together
	 * with it from the sub-job, so both fields describe the same result.
	 */
	private String jobStatus;
    private int jobStatusCode = 0;
	
	
	/**
	 * Set only inside work; stays null until a context with the matching variant has run, and the
	 * result getters test it for null.
	 */
	private IReadDTCEnvironmentalConditions selectedReadDtcEnvJob;
	private int control;
	private String selectedVariantName;

	
	/**
	 * Starts with an empty variant name, so work reports status 6 unless setExecuteSyncParameter
	 * is called first.
	 */
	public ReadDTCEnvironmentalConditionsMOV6000() {
		super();
	    jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		selectedReadDtcEnvJob = null;
		control = 0;
		selectedVariantName = ""; //$NON-NLS-1$
	}
	

	@Override
	public String getDescription() {
		return "KWP2000-Job zum Auslesen der Umweltbedingungen zu einem Fehlerort fuer den Motorelektronikverbund auf TP2.0 (CAN)"; //$NON-NLS-1$
	}



	@Override
	public Boolean work( final List<IEcuComJobContext<IEcuComFramework>> contextList ) throws EcuComSchedulerJobException {
		// Status and selection are reset on every run, so a previous run's result cannot leak into
		// this one.
		boolean bOk = false;
		jobStatusCode = 0;
		jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		selectedReadDtcEnvJob = null;
		
		// A null or empty variant name skips all ECU communication and ends with status 6 and
		// false.
		if ((selectedVariantName != null) && (selectedVariantName.length() != 0)) {
			for (final IEcuComJobContext<IEcuComFramework> context : contextList) {
				IReadDTCEnvironmentalConditions readDtcEnvJob = null;
				
				try {
					// A fresh sub-job is created for each context on every run.
					readDtcEnvJob = (IReadDTCEnvironmentalConditions) context.createEcuComJob( "ReadDTCEnvironmentalConditions" ); //$NON-NLS-1$
				} catch (final EcuComException ex) {
					LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage()); //$NON-NLS-1$
					LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ ex.getEcfErrorCodeDescription() + ">"); //$NON-NLS-1$
					LOG.error("createEcuComJobReadDTCEnvironmentalConditionsfailed"); //$NON-NLS-1$
					// A creation failure stops the loop at once, so later contexts are not
					// executed; a sub-job selected from an earlier context stays in the field.
					jobStatusCode = 3;
					jobStatus = EcuComErrors.getErrorName(jobStatusCode);
					return Boolean.valueOf(bOk);
				}
	
				// Every context's sub-job is executed, whether its variant matches or not; the
				// variant check only follows execution.
				readDtcEnvJob.executeSync(control);
				
				// nur fuer passende Variante
				if ( context.getOdxVariantNames().get( 0 ).equals(selectedVariantName) )
				{
					// Only the first ODX variant name of the context is compared; if several
					// contexts match, the last one in the list wins.
					selectedReadDtcEnvJob = readDtcEnvJob;
				}
			}
			

			// Auswahl des Jobergebnisses
			if (null == selectedReadDtcEnvJob) {
				LOG.error("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> fehlgeschlagen"); //$NON-NLS-1$ //$NON-NLS-2$
				// Status 19 also results from an empty context list, since the loop then selects
				// nothing.
				jobStatusCode = 19;
				jobStatus = EcuComErrors.getErrorName(jobStatusCode);
			}
			else {
				LOG.info("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> erfolgreich"); //$NON-NLS-1$ //$NON-NLS-2$
				jobStatusCode = selectedReadDtcEnvJob.getJobStatusCode();
				jobStatus = selectedReadDtcEnvJob.getJobStatus();
			}
			
			LOG.info("jobStatus <" +jobStatus + ">"); //$NON-NLS-1$ //$NON-NLS-2$
			
			// The return value is true only for status 0, for example a selected sub-job reporting
			// code 0; any other code, including 3, 6 or 19, gives false.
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
	public void setExecuteSyncParameter(final int myControl, final String mySelectedVariantName) {
		// Both values are only stored here; they take effect on the next call to work.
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
		// Returns 0 instead of failing when work has not selected a sub-job.
		return selectedReadDtcEnvJob != null ? selectedReadDtcEnvJob.getResultSets() : 0;
	}
	
	@Override
	public int getFnrValue() {
		return selectedReadDtcEnvJob != null ? selectedReadDtcEnvJob.getFnrValue() : 0;
	}
	
	@Override
	public boolean isMeasurementValuesAvailable() {
		return selectedReadDtcEnvJob != null && selectedReadDtcEnvJob.isMeasurementValuesAvailable();
	}


	
	@Override
	public IMeasurementValue getMeasurementValue(int index) {
		if (selectedReadDtcEnvJob != null) {
			return selectedReadDtcEnvJob.getMeasurementValue(index);
		}
		// Without a selected sub-job every index is out of range, so this throws whatever index is
		// given.
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden."); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
