/*
 * Runs the BasicSetting2 ECU job over a list of job contexts and exposes the result of the context
 * whose first ODX variant name equals the requested one. setExecuteSyncParameter stores block
 * number, control value and variant name. work then creates one underlying job per context on its
 * first successful pass, runs every one of them synchronously and keeps the match as
 * selectedBasicSettingJob. Status code and text are copied from that job, or set to 19 when
 * nothing matches. Four of the result getters return a fixed default when no job is picked.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IBasicSettingBase;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractMultipleSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IBasicSetting2MOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * KWP2000-Job zur Durchfuehrung der Grundeinstellung fuer den Motorelektronikverbund
 * auf TP2.0 (CAN)
 *
 */
public class BasicSetting2MOV6000 extends
		EcuComAbstractMultipleSchedulerJob<IEcuComFramework, java.lang.Boolean> implements
		IBasicSetting2MOV31
   {
	
	private static final Log LOG = LogFactory.getLog( BasicSetting2MOV6000.class );
	
	private String jobStatus;

	private int jobStatusCode = 0;
	
	/**
	 * Job picked by the latest work call; since work resets it to null at its start, it stays null
	 * after a missing variant name, a creation failure or a failed match.
	 */
	private IBasicSettingBase selectedBasicSettingJob;

	/**
	 * One underlying job per context, in contextList order; filled once and reused by every later
	 * work call.
	 */
	private final List<IBasicSettingBase> jobInstances;
	
	// Aufrufparameter
	private int blockNo;

	private int control;

	private String selectedVariantName;

	public BasicSetting2MOV6000() {
		this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
		this.selectedBasicSettingJob = null;
		this.jobInstances = new ArrayList<IBasicSettingBase>();
		this.blockNo = 0;
		this.control = 0;
		this.selectedVariantName = "";
	}

	public String getDescription() {
		return "KWP2000-Job zur Durchfuehrung der Grundeinstellung fuer den "
				+ "Motorelektronikverbund auf TP2.0 (CAN)";
	}

	@Override
	public Boolean work(List<IEcuComJobContext<IEcuComFramework>> contextList)
			throws EcuComSchedulerJobException {
		this.jobStatusCode = 0;
		this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);

		boolean jobOK = false;

		// Cleared first so the getters cannot read a job picked by an earlier call.
		this.selectedBasicSettingJob = null;

		if ( (this.selectedVariantName == null)
				|| (this.selectedVariantName.length() == 0) ) {
			LOG.error( "Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt" );
			// A null or empty variant name stops work before any job is created or run, so work
			// returns false.
			this.jobStatusCode = 6;
			this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
		} else {
			// Instanzen erzeugen
			if ( this.jobInstances.size() == 0 ) {
				for ( IEcuComJobContext<IEcuComFramework> context : contextList ) {
					IBasicSettingBase readMeasureValue = null;
					try {
						readMeasureValue = (IBasicSettingBase) context.createEcuComJob("BasicSetting2");
						this.jobInstances.add(readMeasureValue);
					} catch (EcuComException ex) {
						LOG.error( "ECF-Laufzeitfehler (Exception) erkannt: "
								+ ex.getMessage() );
						LOG.error( "Code = <" + ex.getEcfErrorCode()
								+ "> Beschreibung = <"
								+ ex.getEcfErrorCodeDescription() + ">" );
						LOG.error( "createEcuComJobBasicSetting2failed" );
						// unvollstaendige Instanzliste verwerfen, damit beim naechsten Aufruf neu erzeugt wird
						this.jobInstances.clear();
						this.jobStatusCode = 3;
						this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
						return false;
					}
				} // for
			} // if list-size = 0

			// Pairs contexts with instances by position, so contextList must keep the length and
			// order it had when jobInstances was filled; a longer list makes get throw
			// IndexOutOfBoundsException.
			int i = 0;
			for ( IEcuComJobContext<IEcuComFramework> context : contextList ) {
				IBasicSettingBase readMeasureValue = this.jobInstances.get(i++);
				// NICHT erzeugen, aber Variantennamen auslesen:
				readMeasureValue.executeSync(this.blockNo, this.control);
				// Every instance runs whether it matches or not, and only the first variant name
				// of each context is compared, case-sensitively. When several contexts match, the
				// last one wins: with variants A, B and B and a requested B, the third instance is
				// picked.
				String variantName = context.getOdxVariantNames().get(0);
				if ( variantName.equals( this.selectedVariantName ) ) {
					this.selectedBasicSettingJob = readMeasureValue;
				}
			} // for

			// No match sets code 19 and falls through to the common logging and check below, which
			// then returns false.
			if ( this.selectedBasicSettingJob == null ) {
				LOG.error( "Ergebnisauswahl fuer Variante <"
						+ this.selectedVariantName + "> fehlgeschlagen" );
				this.jobStatusCode = 19;
				this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
			} else {
				LOG.info( "Ergebnisauswahl fuer Variante <"
						+ this.selectedVariantName + "> erfolgreich" );
				// With a match, the return value depends only on the picked job's own status code
				// being 0.
				this.jobStatusCode = this.selectedBasicSettingJob.getJobStatusCode();
				this.jobStatus = this.selectedBasicSettingJob.getJobStatus();
			}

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
	 * Only stores the inputs; work sends the same block number and control value to the job of
	 * every context.
	 */
	public void setExecuteSyncParameter(
			int myBlockNo, int myControl, String mySelectedVariantName ) {
		
		this.blockNo = myBlockNo;
		this.control = myControl;
		this.selectedVariantName = mySelectedVariantName;
	}
	
	public String getJobStatus( ) {
		return this.jobStatus;
	}

	public int getJobStatusCode() {
		return this.jobStatusCode ;
	}

	/**
	 * No null check here: it needs a work call that picked a job, or it throws
	 * NullPointerException, and getMeasurementValueList below has the same requirement.
	 */
	public int getBasicSettingsGroupNumber() {
		return this.selectedBasicSettingJob.getBasicSettingsGroupNumber();
	}

	public List<IMeasurementValue> getMeasurementValueList() {
		return this.selectedBasicSettingJob.getMeasurementValueList();
	}

	/**
	 * When no job is picked, this and the next three getters return fixed values: 0 here, -1 for
	 * routine state, 1 for state and false for measurement values.
	 */
	public int getResultSets() {
		int useCase = 0;
		if ( this.selectedBasicSettingJob != null ) {
			useCase = this.selectedBasicSettingJob.getResultSets();
		}
		return useCase;
	}

	public int getRoutineState() {
		int status = -1;
		if ( this.selectedBasicSettingJob != null ) {
			status = this.selectedBasicSettingJob.getRoutineState();
		}
		return status;
	}

	public int getState() {
		int status = 1;
		if ( this.selectedBasicSettingJob != null ) {
			status = this.selectedBasicSettingJob.getState();
		}
		return status;
	}

	public boolean isMeasurementValuesAvailable() {
		if ( this.selectedBasicSettingJob != null ) {
			return this.selectedBasicSettingJob.isMeasurementValuesAvailable();
		}
		return false;
	}

	/**
	 * Without a picked job there is no record, so any index, 0 included, throws
	 * IndexOutOfBoundsException.
	 */
	public IMeasurementValue getMeasurementValue(int index) {
		if ( this.selectedBasicSettingJob != null ) {
			return this.selectedBasicSettingJob.getMeasurementValue(index);
		}
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
	}

	public boolean isStateDependend() {
		return true;
	}

	public int getControlParameterIndex() {
		return 1;
	}

	/**
	 * New map on each call: 0x02 maps to START, 0x03 and 0x04 to INTERMEDIATE and 0x05 to STOP;
	 * control values without an entry give null on lookup.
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
