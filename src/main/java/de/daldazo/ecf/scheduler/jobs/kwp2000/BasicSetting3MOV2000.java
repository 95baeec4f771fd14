/*
 * Runs the BasicSetting3 ECU job for one job context and exposes its results through
 * IBasicSetting3MOV31. After setExecuteSyncParameter stores channel number, control value and
 * variant name, work creates the underlying job on first use and runs it synchronously. It then
 * selects the named variant's result and takes over that job's status. Every result getter
 * delegates to that job, so each needs a prior work call that created it.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IBasicSettingBase;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IBasicSetting3MOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * KWP2000-Job zur Durchfuehrung der Grundeinstellung fuer den Motorelektronikverbund
 * auf der K-Leitung
 *
 */
public class BasicSetting3MOV2000 extends EcuComAbstractSchedulerJob<IEcuComFramework, java.lang.Boolean> implements
		IBasicSetting3MOV31
   {

	private static final Log LOG = LogFactory.getLog( BasicSetting3MOV2000.class );

	/**
	 * Status text: taken from EcuComErrors.getErrorName for codes work sets itself, or copied from
	 * the underlying job after a successful selection.
	 */
	private String jobStatus;

	/**
	 * Reset to 0 on each work call, then set to 7, 3 or 19 for work's own failures or copied from
	 * the underlying job; only 0 makes work return true.
	 */
	private int jobStatusCode = 0;

	// erzeugte MOV
	private IBasicSettingBase basicSetting;

	// Aufrufparameter
	private int channelNumber;

	private int control;

	/**
	 * A null or empty value makes work fail with code 7 before any job is created or run, so the
	 * constructor's default blocks work until setExecuteSyncParameter is called.
	 */
	private String selectedVariantName;

	public BasicSetting3MOV2000() {
		this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
		this.basicSetting = null;
		this.channelNumber = 0;
		this.control = 0;
		this.selectedVariantName = "";
	}

	@Override
	public String getDescription() {
		return "KWP2000-Job zur Durchfuehrung der Grundeinstellung fuer den "
				+ "Motorelektronikverbund auf der K-Leitung";
	}

	@Override
	public Boolean work( IEcuComJobContext<IEcuComFramework> context )
			throws EcuComSchedulerJobException {

		// Cleared first so status from a previous run cannot survive into this one.
		this.jobStatusCode = 0;
		this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);

		boolean jobOK = false;

		if ( (this.selectedVariantName == null)
				|| (this.selectedVariantName.length() == 0) ) {
			LOG.error( "Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt" );
			this.jobStatusCode = 7;
			this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
		} else {

			// Only the first successful pass builds the job; a failed creation leaves it null, so
			// the next call tries again.
			if ( this.basicSetting == null ) {
				try {
					this.basicSetting = (IBasicSettingBase) context.createEcuComJob("BasicSetting3");
				} catch (EcuComException ex) {
					LOG.error( "ECF-Laufzeitfehler (Exception) erkannt: "
							+ ex.getMessage() );
					LOG.error( "Code = <" + ex.getEcfErrorCode()
							+ "> Beschreibung = <"
							+ ex.getEcfErrorCodeDescription() + ">" );
					LOG.error( "createEcuComJobBasicSetting3failed" );
					this.jobStatusCode = 3;
					this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
					return false;
				}
			}

			// Synchronous run with the stored channel number and control value; the result is
			// selected only after it returns.
			this.basicSetting.executeSync(this.channelNumber, this.control);

			// A failed selection ends the run with code 19.
			if ( this.basicSetting.selectEcuComJobResultByName(this.selectedVariantName) ) {
				LOG.info( "Ergebnisauswahl fuer Variante <"
						+ this.selectedVariantName + "> erfolgreich" );
			} else {
				LOG.error( "Ergebnisauswahl fuer Variante <"
						+ this.selectedVariantName + "> fehlgeschlagen" );
				this.jobStatusCode = 19;
				this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
				return false;
			}

			// Reached only after a successful selection; the job's own code decides the return
			// value, and 0 gives true.
			this.jobStatusCode = this.basicSetting.getJobStatusCode();
			this.jobStatus = this.basicSetting.getJobStatus();

			LOG.info( "jobStatus <" + this.jobStatus + ">" );

			if ( this.jobStatusCode == 0 ) {
				jobOK = true;
			} else {
				jobOK = false;
			}
		} // selected Variantname

		return jobOK;
	}

	/**
	 * Only stores the inputs; work reads them on its next call.
	 */
	public void setExecuteSyncParameter(
			int myChannelNumber, int myControl, String mySelectedVariantName ) {
		
		this.channelNumber = myChannelNumber;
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
	 * Delegates without a null check, so calling it before work has created the job throws
	 * NullPointerException, and the same applies to every result getter below.
	 */
	public int getBasicSettingsGroupNumber() {
		return this.basicSetting.getBasicSettingsGroupNumber();
	}

	public IMeasurementValue getMeasurementValue( int index ) {
		return this.basicSetting.getMeasurementValue(index);
	}

	public List<IMeasurementValue> getMeasurementValueList() {
		return this.basicSetting.getMeasurementValueList();
	}

	public int getResultSets() {
		return this.basicSetting.getResultSets();
	}

	public int getRoutineState() {
		return this.basicSetting.getRoutineState();
	}

	public int getState() {
		return this.basicSetting.getState();
	}

	public boolean isMeasurementValuesAvailable() {
		return this.basicSetting.isMeasurementValuesAvailable();
	}

	/**
	 * Constant answers, independent of any work call.
	 */
	public boolean isStateDependend() {
		return true;
	}

	public int getControlParameterIndex() {
		return 1;
	}

	/**
	 * Each call builds a new map: 0x02 maps to START, both 0x03 and 0x04 to INTERMEDIATE, 0x05 to
	 * STOP, and any other value is absent.
	 */
	public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates() {
		   Map<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();
		   // ANFANG = 0x02;
		   // WEITER = 0x03;
		   // STOP = 0x05;
		   map.put(Integer.valueOf( 0x02), SpecialDiagnosticState.START);
		   map.put(Integer.valueOf( 0x03), SpecialDiagnosticState.INTERMEDIATE);
		   map.put(Integer.valueOf( 0x04), SpecialDiagnosticState.INTERMEDIATE);
		   map.put(Integer.valueOf( 0x05), SpecialDiagnosticState.STOP);
		   return map;
	}

}
