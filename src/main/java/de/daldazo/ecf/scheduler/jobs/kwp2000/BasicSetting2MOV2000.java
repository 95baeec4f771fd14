/*
 * Runs the BasicSetting2 ECU job for one job context and exposes its results through
 * IBasicSetting2MOV31. A caller first stores channel number, control value and variant name with
 * setExecuteSyncParameter, then calls work. work creates the underlying job once, runs it
 * synchronously, selects the result for the named variant and takes over its status code and text.
 * The result getters then delegate to that underlying job.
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
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IBasicSetting2MOV31;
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
public class BasicSetting2MOV2000 extends EcuComAbstractSchedulerJob<IEcuComFramework, java.lang.Boolean> implements
		IBasicSetting2MOV31
   {
	
	private static final Log LOG = LogFactory.getLog( BasicSetting2MOV2000.class );

	/**
	 * Status text paired with jobStatusCode: taken from EcuComErrors.getErrorName for codes work
	 * sets itself, or copied from the underlying job after a successful selection.
	 */
	private String jobStatus;

	/**
	 * 0 is the only value work treats as success; it is reset at each call, then set to 7, 3 or 19
	 * for work's own failures or copied from the underlying job.
	 */
	private int jobStatusCode = 0;

	// erzeugte MOV
	private IBasicSettingBase basicSetting;

	// Aufrufparameter
	private int channelNumber;

	private int control;

	/**
	 * Must be non-null and non-empty for work to run anything, so the constructor's empty default
	 * makes work fail with code 7 until setExecuteSyncParameter is called.
	 */
	private String selectedVariantName;

	public BasicSetting2MOV2000() {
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
		// Reset per call so a failure from an earlier run does not carry over into this run's
		// status.
		this.jobStatusCode = 0;
		this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);

		boolean jobOK = false;
		if ( (this.selectedVariantName == null)
				|| (this.selectedVariantName.length() == 0) ) {
			LOG.error( "Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt" );
			this.jobStatusCode = 7;
			this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
		} else {

			// Only the first call that gets here creates the job, and later calls reuse it; if
			// creation fails, basicSetting stays null and the next call tries again.
			if ( this.basicSetting == null ) {
				try {
					this.basicSetting = (IBasicSettingBase) context.createEcuComJob("BasicSetting2");
				} catch (EcuComException ex) {	    	
					LOG.error( "ECF-Laufzeitfehler (Exception) erkannt: "
							+ ex.getMessage() );
					LOG.error( "Code = <" + ex.getEcfErrorCode()
							+ "> Beschreibung = <"
							+ ex.getEcfErrorCodeDescription() + ">" );
					LOG.error( "createEcuComJobBasicSetting2failed" );
					this.jobStatusCode = 3;
					this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
					return false;
				}
			}

			// Blocks until the underlying job has run with the stored channel number and control
			// value; the result is selected only afterwards.
			this.basicSetting.executeSync(this.channelNumber, this.control);

			// A failed selection ends the run with code 19. Otherwise the outcome below depends
			// solely on the status of the underlying job.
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

			this.jobStatusCode = this.basicSetting.getJobStatusCode();
			this.jobStatus = this.basicSetting.getJobStatus();

			LOG.info( "jobStatus <" + this.jobStatus + ">" );

			if ( this.jobStatusCode == 0 ) {
				jobOK = true;
			} else {
				jobOK = false;
			}
		} // if selectedVariantName

		return jobOK;
	}

	/**
	 * Only stores the inputs for the next work call; nothing is sent here.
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
		return this.jobStatusCode ;
	}

	/**
	 * Delegates without a null check, so calling it before work has created the job throws
	 * NullPointerException; the same holds for the other result getters below.
	 */
	public int getBasicSettingsGroupNumber() {
		return this.basicSetting.getBasicSettingsGroupNumber();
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

	public IMeasurementValue getMeasurementValue(int index) {
		return this.basicSetting.getMeasurementValue(index);
	}

	/**
	 * Constant answers that do not depend on any work call.
	 */
	public boolean isStateDependend() {
		return true;
	}

	public int getControlParameterIndex() {
		return 1;
	}

	/**
	 * Builds a new map on each call: 0x02 maps to START, both 0x03 and 0x04 to INTERMEDIATE, and
	 * 0x05 to STOP; any other control value has no entry, so a lookup returns null.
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
