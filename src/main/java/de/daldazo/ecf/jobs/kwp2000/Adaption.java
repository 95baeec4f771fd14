/*
 * Drives an adaption routine on a control unit over a KWP2000 logical link, with one step per
 * executeSync call chosen by modus: start with a channel, read, change the value, save it with a
 * fingerprint, or stop. Each step builds the AdaptionStart, AdaptionCheck, AdaptionNext,
 * AdaptionSave or AdaptionStop services from the logical link and runs them synchronously. It
 * stops at the first nonzero service status and records a job status code that names the failed
 * step. The instance keeps state between calls: whether the routine runs, the channel, the start
 * and current value, the last routine state and the measurement values of the last evaluated
 * check. Change and save expect the check to report routine state 130, which the start sequence
 * also requires at its end, so a successful start comes before them. A stop call, or any failed
 * step, sends AdaptionStop and resets that state.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.AdaptionCheck;
import de.daldazo.ecf.services.kwp2000.AdaptionNext;
import de.daldazo.ecf.services.kwp2000.AdaptionSave;
import de.daldazo.ecf.services.kwp2000.AdaptionStart;
import de.daldazo.ecf.services.kwp2000.AdaptionStop;
import de.daldazo.ecf.utils.measurementvalue.MeasurementValues;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Die Klasse realisiert den KWP 2000 Job Adaption.
 */
public class Adaption extends EcuComJobKWP2000 implements IAdaption {
	
	private static final Log LOG = LogFactory.getLog(Adaption.class);
	
	/** TesterPresentTelegramm-Inhalte : waehrend der Adaption **/
	private static final byte[] PDU_TESTER_PRESENT_ADAPTION = new byte[] {0x31, (byte) 0xBA, 0x01 ,0x03};
	/** TesterPresentTelegramm-Inhalte : zyk. */
	private static final byte[] PDU_TESTER_PRESENT_NORMAL   = new byte[] { 0x3E };	

	/**
	 * Kept across executeSync calls. It is set right after AdaptionStart is sent and before its
	 * status is checked, so a start that the ECU rejects still gets an AdaptionStop from
	 * terminateRoutineOnErrors.
	 */
	private boolean routineStarted = false;
	
	/**
	 * True only when the last evaluated AdaptionCheck returned at least one result set; cleared
	 * whenever the job fails or stops.
	 */
	private boolean readMeasurementValues = false; 
	/** Liste der gelesenen Messwerte */
	private List<IMeasurementValue> measurementValueList;
	/**
	 * -1 means no channel; it is set only at the end of a successful start and reset to -1 when a
	 * started routine is stopped.
	 */
	private int adaptionChannelNumber = -1;
	/**
	 * Value the ECU reported right after the channel was selected; change and save leave it alone.
	 */
	private int adaptionValueAtStart  = -1;
	/**
	 * Updated from each AdaptionCheck that reports an accepted state, so after a change it holds
	 * what the ECU reports rather than the requested value.
	 */
	private int adaptionValue = -1;
	/**
	 * Last state reported by AdaptionCheck, compared against 129, 130, 5 and 4 by the steps; -1
	 * before any check and after a stop.
	 */
	private int routineState = -1;
	
	/** Hilfs-Flag fuer internes Job-Handling */
	private boolean errorValue;
	
	/**
	 * Set only by a fully successful start sequence and cleared at the beginning of each
	 * executeSync, so the adaption tester-present message is installed once, right after that
	 * start.
	 */
	private boolean setTesterPresent;

	
	/**
	 * Konstruktor
	 * @param parentLogicalLink parentLogicalLink 
	 * @throws EcuComException ECF Exception
	 */
	protected Adaption(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
		// Created here so the clear() calls in executeSync and
		// evaluateAdaptionCheckMeasurementValues meet a list, unless setMeasurementValueList later
		// replaces it.
		this.measurementValueList = new ArrayList<IMeasurementValue>();
	}

	
	/**
	 * @param adaptionCheck adaptionCheck
	 * @return flag, ob ein Messwertevektor gelesen wurde
	 */
	private boolean evaluateAdaptionCheckMeasurementValues(AdaptionCheck adaptionCheck) {

		boolean myReadMeasurementValues = false;
		// Cleared before the status test, so a failed check also drops the values of an earlier
		// one.
		this.measurementValueList.clear();
		
		if (adaptionCheck.getServiceStatusCode() == 0) {
			/** Messwerte retournieren, z.T. mehrere Datensaetze moeglich */
			int count = adaptionCheck.getResultSets();  
			// The flag depends on the result-set count alone; a set that converts to no values
			// still makes it true.
			myReadMeasurementValues = count > 0;
			for (int t = 0; t < count; t++) {
				MeasurementValues measurementValues = new MeasurementValues();

				/** Daten in Messwertefeld abspeichern (Datentyp 3) */
				List<IMeasurementValue> myMeasurementValueList = measurementValues.computeMeasurementValues
					  (3, 
					   adaptionCheck.getValueCount(t),  
					   adaptionCheck.getValueBuffer(t)
					  );
				// Values of all sets go into one flat list: sets with 3 and 2 values give five
				// entries and a return of true.
				for (int n = 0; n < myMeasurementValueList.size(); n++) {
					this.measurementValueList.add(myMeasurementValueList.get(n));
				}
			}
		}
		return myReadMeasurementValues;
	}
	
	
	/**
	 * Ablauf MODE_START mit Kanalnummer-Vorbelegung
	 * @param channelNumber 0 bis 255
	 */
	private void readAdaptionModeStart(int channelNumber) {
		
		int statusCode = 0;
		AdaptionCheck adaptionCheck;
		AdaptionStart adaptionStart;
		AdaptionStop  adaptionStop;
		AdaptionNext  adaptionNext;
		/** Ablauf nicht-dialogorientiert ==> Job-Statuscode explizit setzen */
		this.setJobStatusCode(0);
		
		/** Pruefen, ob die Kanalnummer in einem gueltigen Bereich vorliegt */
		if (channelNumber > 255) {
			// Only the upper bound is tested; channel 256 ends the job with status 6 before any
			// service is sent.
			this.setJobStatusCodeAndStatus(6);
			return;
		}

		// A routine left running by an earlier start is stopped first, so that AdaptionStart
		// begins a fresh routine; a failed stop ends with status 1.
		if (this.routineStarted) {
			try {
				adaptionStop = (AdaptionStop)this.getLogicalLink().createEcuComService("AdaptionStop");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				// In this class every failure to create a service maps to job status 3, logged
				// with the ECF error code and its description.
				this.setJobStatusCode(3);
				this.setJobStatus();
				return;
			}
			adaptionStop.executeSync();
			this.routineStarted = false;
			
			/** Pruefen, ob der Service-Aufruf ordnungsgemaess ausgefuehrt wurde */
			statusCode = adaptionStop.getServiceStatusCode();
			if (statusCode != 0) {
				this.setJobStatusCodeAndStatus(1, statusCode);
				return;
			}
		}

		if (this.getJobStatusCode() == 0) {
			try {
				adaptionStart = (AdaptionStart)this.getLogicalLink().createEcuComService("AdaptionStart");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				this.setJobStatusCode(3);
				this.setJobStatus();
				return;
			}
			adaptionStart.executeSync();
			this.routineStarted = true;
			
			/** Pruefen, ob der Service-Aufruf ordnungsgemaess ausgefuehrt wurde */
			statusCode = adaptionStart.getServiceStatusCode();
			if (statusCode != 0) {
				this.setJobStatusCodeAndStatus(2, statusCode);
				return;
			}
		}

		if (this.getJobStatusCode() == 0) {
			try {
				adaptionCheck = (AdaptionCheck)this.getLogicalLink().createEcuComService("AdaptionCheck");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				this.setJobStatusCode(3);
				this.setJobStatus();
				return;
			}
			adaptionCheck.executeSync();

			/** Pruefen, ob der Service-Aufruf ordnungsgemaess ausgefuehrt wurde */
			statusCode = adaptionCheck.getServiceStatusCode();
			if (statusCode != 0) {
				this.setJobStatusCodeAndStatus(3, statusCode);
				return;
			}

			/** Routinenstatus pruefen */
			this.routineState = adaptionCheck.getRoutineState();
			// Right after AdaptionStart the check must report 129; state 4 gives status 71 and any
			// other value gives 70.
			if (this.routineState == 4) {
				this.setJobStatusCodeAndStatus(71);
				return;
			} else {
				if (this.routineState != 129) {
					this.setJobStatusCodeAndStatus(70);
					return;
				}
			}
		}

		if (this.getJobStatusCode() == 0) {
			try {
				adaptionNext = (AdaptionNext)this.getLogicalLink().createEcuComService("AdaptionNext");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				this.setJobStatusCode(3);
				this.setJobStatus();
				return;
			}
			// The first argument is IS_NEXT_CHANNEL here, with the channel; the change and save steps
			// pass IS_NEXT_VALUE with the new value.
			adaptionNext.executeSync(AdaptionNext.Mode.IS_NEXT_CHANNEL, channelNumber);

			/** Pruefen, ob der Service-Aufruf ordnungsgemaess ausgefuehrt wurde */
			statusCode = adaptionNext.getServiceStatusCode();
			// A rejected channel selection ends with status 4, and the routine counts as started,
			// so post-processing is skipped and terminateRoutineOnErrors stops it.
			if (statusCode != 0) {
				this.setJobStatusCodeAndStatus(4, statusCode);
				return;
			}
		}

		if (this.getJobStatusCode() == 0) {
			try {
				adaptionCheck = (AdaptionCheck)this.getLogicalLink().createEcuComService("AdaptionCheck");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				this.setJobStatusCode(3);
				this.setJobStatus();
				return;
			}
			adaptionCheck.executeSync();

			/** Pruefen, ob der Service-Aufruf ordnungsgemaess ausgefuehrt wurde */
			statusCode = adaptionCheck.getServiceStatusCode();
			if (statusCode != 0) {
				this.setJobStatusCodeAndStatus(5, statusCode);
				return;
			}

			/** Routinenstatus pruefen */
			this.routineState = adaptionCheck.getRoutineState();
			if (this.routineState == 4) {
				this.setJobStatusCodeAndStatus(71);
				return;
			} else {
				// Once the channel is selected the state must have moved to 130.
				if (this.routineState != 130) {
					this.setJobStatusCodeAndStatus(70);
					return;
				}
			}
			
			// Start value and current value begin equal, and the channel is recorded only after
			// both checks have passed.
			this.adaptionValueAtStart = adaptionCheck.getAdaptionValue();
			this.adaptionValue = this.adaptionValueAtStart;
			this.adaptionChannelNumber = channelNumber;

			// Picked up at the end of executeSync to switch the tester-present message, and only
			// if no later step set a nonzero status.
			this.setTesterPresent = true;
		}
	}
	
	
	/**
	 * Ablauf MODE_SAVE mit Kanalnummer- und Anpassungswert-Vorgabe
	 * @param fingerprintString Fingerprint
	 * @param channelNumber 0 bis 255
	 * @param newAdaptionValue 0 bis 65535
	 */
	private void readAdaptionModeSave(String fingerprintString, int channelNumber, int newAdaptionValue) {
		
		int statusCode = 0;
		AdaptionCheck adaptionCheck;
		AdaptionSave  adaptionSave;
		AdaptionNext  adaptionNext;
		
		/** Ablauf nicht-dialogorientiert ==> Job-Statuscode explizit setzen */
		this.setJobStatusCode(0);

		/** Pruefen, ob der Anpassungswert in einem gueltigen Bereich vorliegt */
		if (newAdaptionValue > 65535) {
			// Only the upper bound is tested; value 65536 gives status 8.
			this.setJobStatusCodeAndStatus(8);
			return;
		}

		/** Pruefen, ob der Fingerprint gueltig ist */
		Fingerprint2000 fingerprint = new Fingerprint2000(fingerprintString); 
		// An invalid fingerprint gives status 5 and skips every service call below, since each
		// block requires status 0.
		this.setJobStatusCode(fingerprint.isValid() ? 0 : 5);

		
		if (this.getJobStatusCode() == 0) {
			try {
				adaptionCheck = (AdaptionCheck)this.getLogicalLink().createEcuComService("AdaptionCheck");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				this.setJobStatusCodeAndStatus(3);
				return;
			}
			adaptionCheck.executeSync();

			/** Pruefen, ob der Service-Aufruf ordnungsgemaess ausgefuehrt wurde */
			statusCode = adaptionCheck.getServiceStatusCode();
			if (statusCode != 0) {
				this.setJobStatusCodeAndStatus(1, statusCode);
				return;
			}
			
			/** Routinenstatus pruefen */
			this.routineState = adaptionCheck.getRoutineState();
			
			/** Pruefen, ob Messwerte gelesen wurden, und konvertieren */
			this.readMeasurementValues = this.evaluateAdaptionCheckMeasurementValues(adaptionCheck); 
			
			// Measurement values are converted before the state test, so they stay in the list
			// even when the state leads to 70 or 71; terminateRoutineOnErrors later clears only
			// the flag.
			if (this.routineState == 4) {
				this.setJobStatusCodeAndStatus(71);
				return;
			} else {
				if (this.routineState != 130) {
					this.setJobStatusCodeAndStatus(70);
					return;
				}
			}
			
			this.adaptionValue = adaptionCheck.getAdaptionValue();
		}

		
		if (this.getJobStatusCode() == 0) {
			try {
				adaptionNext = (AdaptionNext)this.getLogicalLink().createEcuComService("AdaptionNext");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				this.setJobStatusCode(3);
				this.setJobStatus();
				return;
			}
			// The new value is sent by AdaptionNext before anything is saved; the second check and
			// AdaptionSave follow only when this call succeeds.
			adaptionNext.executeSync(AdaptionNext.Mode.IS_NEXT_VALUE, newAdaptionValue);
			
			/** Pruefen, ob der Service-Aufruf ordnungsgemaess ausgefuehrt wurde */
			statusCode = adaptionNext.getServiceStatusCode();
			if (statusCode != 0) {
				
				/** ungueltiger Anpassungswert: kein Abbruch, sondern Kennzeichnung ueber errorValue */
				if (adaptionNext.getServiceStatusCode() == 0x1031) {
					// Status 0x1031 resets the job status to 0 and sets errorValue, which skips
					// the check and save below. executeSync turns errorValue into status 77 only
					// after terminateRoutineOnErrors has run with status 0, so the routine keeps
					// running.
					this.setJobStatusCodeAndStatus(0);
					this.errorValue = true;
				} else
					this.setJobStatusCodeAndStatus(2, statusCode);
			}
		}
		
		
		if (this.getJobStatusCode() == 0 && !this.errorValue) {
			try {
				adaptionCheck = (AdaptionCheck)this.getLogicalLink().createEcuComService("AdaptionCheck");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				this.setJobStatusCode(3);
				this.setJobStatus();
				return;
			}
			adaptionCheck.executeSync();

			/** Pruefen, ob der Service-Aufruf ordnungsgemaess ausgefuehrt wurde */
			statusCode = adaptionCheck.getServiceStatusCode();
			if (statusCode != 0) {
				this.setJobStatusCodeAndStatus(3, statusCode);
				return;
			}

			/** Routinenstatus pruefen */
			this.routineState = adaptionCheck.getRoutineState();
			
			/** Pruefen, ob Messwerte gelesen wurden, und konvertieren */
			this.readMeasurementValues = this.evaluateAdaptionCheckMeasurementValues(adaptionCheck);
			
			if (this.routineState == 4) {
				this.setJobStatusCodeAndStatus(71);
				return;
			} else {
				if (this.routineState != 130) {
					this.setJobStatusCodeAndStatus(70);
					return;
				}
			}
			
			// Read back before saving; this is the value post-processing will compare against the
			// routine state again.
			this.adaptionValue = adaptionCheck.getAdaptionValue();
		}

	

		if (this.getJobStatusCode() == 0 && !this.errorValue) {
			try {
				adaptionSave = (AdaptionSave)this.getLogicalLink().createEcuComService("AdaptionSave");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				this.setJobStatusCode(3);
				this.setJobStatus();
				return;
			}
			// Saves the requested value together with the fingerprint bytes, not the value read
			// back in the check above.
			adaptionSave.executeSync(newAdaptionValue, fingerprint.getAsBytes());

			/** Pruefen, ob der Anpassungswert tatsaechlich gespeichert wurde */
			statusCode = adaptionSave.getServiceStatusCode();
			if (statusCode != 0) {
				this.setJobStatusCodeAndStatus(4, statusCode);
				return;
			}
		}
	}

	
	/**
	 * Ablauf MODE_CHANGE mit Anpassungswert-Vorgabe
	 * @param newAdaptionValue 0 bis 65535
	 */
	private void readAdaptionModeChange(int newAdaptionValue) {
		
		int statusCode = 0;
		AdaptionCheck adaptionCheck;
		AdaptionNext  adaptionNext;
		/** Ablauf nicht-dialogorientiert ==> Job-Statuscode explizit setzen */
		this.setJobStatusCode(0);

		
		/** Pruefen, ob der Anpassungswert in einem gueltigen Bereich vorliegt */
		if (newAdaptionValue > 65535) {
			this.setJobStatusCodeAndStatus(8);
			return;
		}
		
		if (this.getJobStatusCode() == 0) {
			try {
				adaptionCheck = (AdaptionCheck)this.getLogicalLink().createEcuComService("AdaptionCheck");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				this.setJobStatusCode(3);
				this.setJobStatus();
				return;
			}
			adaptionCheck.executeSync();

			/** Pruefen, ob der Service-Aufruf ordnungsgemaess ausgefuehrt wurde */
			statusCode = adaptionCheck.getServiceStatusCode();
			if (statusCode != 0) {
				// A failed check here gives status 5, whereas the first failed check of the save
				// sequence gives 1; the codes identify the step within each mode.
				this.setJobStatusCodeAndStatus(5, statusCode);
				return;
			}
			
			/** Routinenstatus pruefen */
			this.routineState = adaptionCheck.getRoutineState();
			if (this.routineState == 4) {
				this.setJobStatusCodeAndStatus(71);
				return;
			} else {
				if (this.routineState != 130) {
					this.setJobStatusCodeAndStatus(70);
					return;
				}
			}
			
			// Read before AdaptionNext, so this is the old value until post-processing reads it
			// again.
			this.adaptionValue = adaptionCheck.getAdaptionValue();
		}
		
		
		if (this.getJobStatusCode() == 0) {
			try {
				adaptionNext = (AdaptionNext)this.getLogicalLink().createEcuComService("AdaptionNext");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				this.setJobStatusCode(3);
				this.setJobStatus();
				return;
			}
			adaptionNext.executeSync(AdaptionNext.Mode.IS_NEXT_VALUE, newAdaptionValue);
			
			/** Pruefen, ob der Service-Aufruf ordnungsgemaess ausgefuehrt wurde */
			statusCode = adaptionNext.getServiceStatusCode();
			if (statusCode != 0) {
				
				/** ungueltiger Anpassungswert: kein Abbruch, sondern Kennzeichnung ueber errorValue */
				if (adaptionNext.getServiceStatusCode() == 0x1031) {
					// Same 0x1031 handling as in the save sequence; change mode has no further
					// step to skip, but errorValue still ends in status 77.
					this.setJobStatusCodeAndStatus(0);
					this.errorValue = true;
				} else
				this.setJobStatusCodeAndStatus(2, statusCode);
			}
		}
	}
	
	
	/**
	 * Nachbearbeitung (alle Modi ausser MODE_STOP), Adaption noch laufend?
	 */
	private void readAdaptionModePostProcessing() {
		
		int statusCode = 0;
		AdaptionCheck adaptionCheck;

		// Runs after start, change and save, and also after a rejected value, because that path
		// resets the status to 0; in read mode this check is the only service call.
		if (this.getJobStatusCode() == 0) {
			try {
				adaptionCheck = (AdaptionCheck)this.getLogicalLink().createEcuComService("AdaptionCheck");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				this.setJobStatusCode(3);
				this.setJobStatus();
				return;
			}
			adaptionCheck.executeSync();

			/** Pruefen, ob der Service-Aufruf ordnungsgemaess ausgefuehrt wurde */
			statusCode = adaptionCheck.getServiceStatusCode();
			if (statusCode != 0) {
				// A failed check in post-processing gives status 6.
				this.setJobStatusCodeAndStatus(6, statusCode);
				return;
			}
			
			/** Routinenstatus auswerten */
			this.routineState = adaptionCheck.getRoutineState();
			
			/** auf eventuell noch gelesene Messwerte pruefen */
			this.readMeasurementValues = this.evaluateAdaptionCheckMeasurementValues(adaptionCheck); 
			
			if (this.routineState == 4) {
				this.setJobStatusCodeAndStatus(71);
			} else {
				// Here state 5 is accepted besides 130, and the value is updated only for these
				// two. With state 5 the status stays 0, so the routine is not stopped, while state
				// 4 gives 71 and leads to AdaptionStop.
				if (routineState != 130 && routineState != 5) {
					this.setJobStatusCodeAndStatus(70);
				} else {
					this.adaptionValue = adaptionCheck.getAdaptionValue();
				}
			}
		}
	}
	

	/**
	 * Abbruchbedingungen abfragen und ggf. die laufende Adaption per AdaptionStop beenden
	 * @param stopAdaption true, wenn die Adaption regulaer gestoppt werden soll
	 */
	private void terminateRoutineOnErrors(boolean stopAdaption) {
		int statusCode = 0;
		AdaptionStop adaptionStop;

		// Acts on any nonzero job status or on a regular stop; with status 0 and no stop request
		// nothing happens, and the routine stays active for the next call.
		if (this.getJobStatusCode() != 0 || stopAdaption) {
			this.readMeasurementValues = false;
			
			// Without a started routine no AdaptionStop is sent, so a stop on an idle job only
			// clears the measurement flag.
			if (this.routineStarted) {
				try {
					adaptionStop = (AdaptionStop)this.getLogicalLink().createEcuComService("AdaptionStop"); 
				} catch (EcuComException e) {
					LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
					LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
					this.setJobStatusCode(3);
					this.setJobStatus();
					return;
				}
				
				adaptionStop.executeSync();
				
				/** Pruefen, ob der Service-Aufruf ordnungsgemaess ausgefuehrt wurde */
				if (stopAdaption) {
					// On the error path the stop's own status is ignored, so the job keeps the
					// code of the step that failed. On a regular stop a failure gives 5 and leaves
					// the state fields unchanged.
					statusCode = adaptionStop.getServiceStatusCode();
					if (statusCode != 0) {
						this.setJobStatusCodeAndStatus(5, statusCode);
						return;
					}
				}
				
				// Back to the -1 defaults, so the result getters no longer report the stopped
				// routine.
				this.adaptionChannelNumber = -1;
				this.adaptionValueAtStart = -1;
				this.adaptionValue = -1;
				this.routineState = -1;

				this.routineStarted = false;
			}
		}
	}

	
	/**
	 * Only used to log the modus argument; values outside 2 to 6 are logged as UNKNOWN.
	 */
	private String decodeMode(int mode) {
		switch (mode) {
			case 2:    { return "START";     }
			case 3:    { return "LESEN";     }
			case 4:    { return "AENDERN";   }
			case 5:    { return "SPEICHERN"; }
			case 6:	   { return "STOP";      }
			default:   { return "UNKNOWN";   }
		}
	}


	/*
	 ******************************************************************************************************************
	 **
	 ** Implementation derived class (internal)
	 **
	 ******************************************************************************************************************
	 */
	
	/**
	 * Interface method
	 * @return Flag isStateDependend
	 */
	@Override
	public boolean isStateDependend() {
		return true;
	}
	
	/**
	 * Interface method
	 * @return index controlParameter
	 */
	@Override
	public int getControlParameterIndex() {
		// Index 2 matches the position of modus in executeSync's parameter list, counted from
		// zero.
		return 2;
	}

	/**
	 * Interface method
	 * @return Map der SpecialDiagnosticStates
	 */
	@Override
	public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates() {
		// Keys are the modus values executeSync switches on: 2 begins, 6 ends, and 3 to 5 come in
		// between. A new map is built on each call.
		Map<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();
		map.put(2, SpecialDiagnosticState.START);
		map.put(3, SpecialDiagnosticState.INTERMEDIATE);
		map.put(4, SpecialDiagnosticState.INTERMEDIATE);
		map.put(5, SpecialDiagnosticState.INTERMEDIATE);
		map.put(6, SpecialDiagnosticState.STOP);
		return map;
	}
	
	
	/**
	 * Interface method
	 */
	public void executeSync(String fingerprintString, int channelNumber, int modus, int newAdaptionValue) {
		
		boolean stopAdaption = false;

		/** debug - Input-Parameter */
		if (JobLogger.isActive()) {
			LOG.info("JOB: Adaption");
			LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
			LOG.info("   Argument 'channel' = " + channelNumber);
			LOG.info("   Argument 'modus' = " + this.decodeMode(modus));
			LOG.info("   Argument 'newAdaptionValue' = " + newAdaptionValue);
		}
		
		// Reset before anything else, so a code left by an earlier call cannot block the steps,
		// which all require 0.
		this.setJobStatusCode(0);
		
		/** allgemeine Vorbelegungen */
		this.errorValue = false;
		// Only per-call flags and the list are cleared; routineStarted, the channel and the values
		// survive, because later modes and the stop path depend on them.
		this.setTesterPresent = false;
		this.measurementValueList.clear();
		
		
		/** Fallunterscheidung nach Routinenmodus */
		switch (modus) {
			case 2: {
				// On protocols 3 and 4, automatic tester-present handling is switched off for the
				// start sequence and switched on again at the end of this call.
				switch (this.getLogicalLink().getLogicalLinkProtocol()) {
					case 3:
					case 4: {
						/** TesterPresent ausschalten */
						LOG.info("Disable TesterPresent-Handling");
						this.getLogicalLink().getComParams().setStringComParamX("CP_TesterPresentHandling", "Disabled");
						break;
					}
					default: { /** nothing */}
				}
				this.readAdaptionModeStart(channelNumber);						
				break;
			}
			// Read mode sends nothing itself; the routine state, value and measurement values come
			// from the post-processing check.
			case 3: {
				break;
			}
			case 4: {
				this.readAdaptionModeChange(newAdaptionValue);
				break;
			}
			case 5: {
				this.readAdaptionModeSave(fingerprintString, channelNumber, newAdaptionValue);
				break;
			}
			case 6: {
				switch (this.getLogicalLink().getLogicalLinkProtocol()) {
					case 3:
					case 4: {
						/** zykl. TesterPresent Normalbetrieb */
						this.getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage", PDU_TESTER_PRESENT_NORMAL);
						break;
					}
					default: { /** nothing */}
				}
				
				/** Done (==> TesterPresent normal!) */
				this.setJobStatusCode(0);
				// Skips post-processing and makes terminateRoutineOnErrors send AdaptionStop and
				// check its status.
				stopAdaption = true;
				break;
			}
			// An unknown modus returns before setJobStatus and sends nothing; the status code
			// stays 0 from the reset above.
			default: {
				/** unbekannter Modus: Job ohne weitere Aktion verlassen */
				return;
			}
		}
		
		/** Nachbearbeitung: Adaption daraufhin noch laufend? (nicht im Betriebsmodus Stop) */
		if (!stopAdaption) {
			this.readAdaptionModePostProcessing();
		}

		/** Abbruchbedingungen abfragen */
		this.terminateRoutineOnErrors(stopAdaption);
		
		
		/** ungueltiger Anpassungswert erkannt */
		if (this.errorValue) {
			// Set after terminateRoutineOnErrors ran with status 0, so a rejected value is
			// reported as 77 without stopping the routine.
			this.setJobStatusCode(77);
		}
		
		// Only a fully successful start installs the adaption tester-present message, for example
		// modus 2 with channel 5 where both checks passed; a failed start leaves the message as it
		// was.
		if (this.getJobStatusCode() == 0 && this.setTesterPresent) {
			this.setTesterPresent = false;
			switch (this.getLogicalLink().getLogicalLinkProtocol()) {
				case 3:
				case 4: {
					/** zykl. TesterPresent waehrend der Adaption */
					this.getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage", PDU_TESTER_PRESENT_ADAPTION);
					break;
				}
				default: { /** nothing */}
			}
		}
		
		// Also runs after a failed start, since there is no return between the modus switch and
		// this point for modus 2.
		if (modus == 2) {
			switch (this.getLogicalLink().getLogicalLinkProtocol()) {
				case 3:
				case 4: {
					/** Enable TesterPresent-Handling, nachdem dieser waehrend der Adaption ausgeschaltet war */
					LOG.info("Enable TesterPresent-Handling");
					this.getLogicalLink().getComParams().setStringComParamX("CP_TesterPresentHandling", "Enabled");
					break;
				}
				default: { /** nothing */}
			}
		}
		
		// Called once at the end of every known modus, after all status codes, including 77, have
		// been settled.
		this.setJobStatus();
	}
	

	/*
	 ******************************************************************************************************************
	 **
	 **  Getter-Methoden fuer eigener Ergebniswerte
	 **
	 ******************************************************************************************************************
	 */
	/**
	 * @return Anpassungskanalnummer 0..255
	 */
	@JobResult
	public int getAdaptionChannelNumber() {
		return this.adaptionChannelNumber;
	}
	/**
	 * @return Anpassungswert der Routine 0..65535
	 */
	@JobResult
	public int getAdaptionValue() {
		return this.adaptionValue;
	}
	/**
	 * @return Anpassungswert der Routine beim Start 0..65535
	 */
	@JobResult
	public int getAdaptionValueAtStart() {
		return this.adaptionValueAtStart;
	}
	/**
	 * @return Routine gestartet?
	 */
	@JobResult
	public boolean isRoutineStarted() {
		return this.routineStarted;
	}
	/**
	 * @return Status der Anpassung
	 */
	@JobResult
	public int getRoutineState() {
		return this.routineState;
	}
	/**
	 * @return Wurden Messwerte gelesen?
	 */
	@JobResult
	public boolean isReadMeasurementValues() {
		return this.readMeasurementValues;
	}
	/**
	 * @return Mehrfach-Messwerte: Anzahl der Resultsets
	 */
	public int getResultSets() {
		// Counts the measurement values in the flat list, summed over all result sets of the last
		// evaluated check, not the number of sets themselves.
		return this.measurementValueList.size();
	}
	/**
	 * @param index index
	 * @return Messwert auf Index
	 */
	@JobResult
	public IMeasurementValue getMeasurementValue(int index) {
		// Follows List.get, so an index outside 0 to size minus 1 throws.
		return this.measurementValueList.get(index);
	}
	/**
	 * @return Ergebnisliste
	 */
	public List<IMeasurementValue> getMeasurementValueList() {
		// Returns the list held by the job itself, which the next executeSync or evaluated check
		// clears.
		return this.measurementValueList;
	}
	
	
	@JobResult
	protected void setAdaptionChannelNumber(int adaptionChannelNumber) {
		this.adaptionChannelNumber = adaptionChannelNumber;
	}
	@JobResult
	protected void setAdaptionValue(int adaptionValue) {
		this.adaptionValue = adaptionValue;
	}
	@JobResult
	protected void setAdaptionValueAtStart(int adaptionValueAtStart) {
		this.adaptionValueAtStart = adaptionValueAtStart;
	}
	@JobResult
	protected void setErrorValue(boolean errorValue) {
		this.errorValue = errorValue;
	}
	@JobResult
	protected void setMeasurementValueList(List<IMeasurementValue> measurementValueList) {
		// Replaces the list object; later clear() calls act on the list passed in here.
		this.measurementValueList = measurementValueList;
	}
	protected void clearMeasurementValueList() {
		this.measurementValueList.clear();
	}
	@JobResult
	protected void setReadMeasurementValues(boolean readMeasurementValues) {
		this.readMeasurementValues = readMeasurementValues;
	}
	@JobResult
	protected void setRoutineStarted(boolean routineStarted) {
		// Setting this to true makes the next start, and any failed step, send AdaptionStop.
		this.routineStarted = routineStarted;
	}
	@JobResult
	protected void setRoutineState(int routineState) {
		this.routineState = routineState;
	}
	@JobResult
	public boolean isErrorValue() {
		return this.errorValue;
	}
	public boolean isSetTesterPresent() {
		return this.setTesterPresent;
	}
	public void setSetTesterPresent(boolean setTesterPresent) {
		this.setTesterPresent = setTesterPresent;
	}
	

}
