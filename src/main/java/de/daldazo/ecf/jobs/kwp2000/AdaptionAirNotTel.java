/*
 * Runs an ECU adaptation job over a KWP2000 logical link as a chain of ECU services selected by a
 * mode argument. Mode 2 stops any running routine, starts a new one and selects a channel. Mode 4
 * writes a new value, mode 5 writes and saves it with a fingerprint, mode 3 only reads, and mode 6
 * stops. executeSync dispatches to the matching private method, then runs post-processing, which
 * either rereads state and measurement values or sends AdaptionStop and resets the stored fields.
 * Several base-class fields carry state between successive calls: the routine-started flag,
 * channel number, start value, current value and routine state. Each step records a job status
 * code, and later steps run only while that code stays 0.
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
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdaptionAirNotTel extends Adaption implements IAdaption {
	private static final Log LOG = LogFactory.getLog(AdaptionAirNotTel.class);

	/** TesterPresent-Nachricht während einer laufenden Adaptation */
	private static final byte[] PDU_TESTER_PRESENT_ADAPTION = { 0x31, (byte)0xBA, 0x01, 0x03 };

	/** TesterPresent-Nachricht im Normalbetrieb */
	private static final byte[] PDU_TESTER_PRESENT_NORMAL = { 0x3E };


	/**
	 * Konstruktor
	 * 
	 * @param parentLogicalLink
	 * @throws EcuComException 
	 */
	protected AdaptionAirNotTel(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
		// The constructor marks all four adaptation fields with -1, meaning no adaptation is
		// active. Post-processing restores exactly the same -1 values after a successful stop.
		setAdaptionChannelNumber(-1);
		setAdaptionValueAtStart(-1);
		setAdaptionValue(-1);
		setRoutineState(-1);
	}


	/**
	 * Auswertung von Service AdaptionCheck
	 * <p>
	 * Messwertliste wird geleert, ausgelesene Messwerte (in den Ergebnissätzen der AdaptionCheck-Antwort) 
	 * hinzugefügt.
	 * 
	 * @param adaptionCheck: Komponente des Services AdaptionCheck
	 * @return vorhandensein von Messwerten
	 */
	private boolean evaluateAdaptionCheckMeasurementValues(AdaptionCheck adaptionCheck) {
		// The list is cleared even when the check failed, so a nonzero service status leaves an
		// empty list and a false result. The result is true only when the status is 0 and at least
		// one result set is present. Each set's value buffer is decoded separately, and its values
		// are appended in the order the sets are numbered.
		boolean myReadMeasurementValues = false;
		clearMeasurementValueList();
		if(adaptionCheck.getServiceStatusCode() == 0) {
			int count = adaptionCheck.getResultSets();
			myReadMeasurementValues = count > 0;
			for (int t = 0; t < count; t++) {
				MeasurementValues measurementValues = new MeasurementValues();
				List<IMeasurementValue> myMeasurementValueList;
				myMeasurementValueList = measurementValues.computeMeasurementValues(3, 1, adaptionCheck.getValueBuffer(t));
				for (int n = 0; n < myMeasurementValueList.size(); n++) {
					getMeasurementValueList().add(myMeasurementValueList.get(n));
				}
			}
		}
		return myReadMeasurementValues;
	}


	/**
	 * Ausführung von AdaptationMode 2  START
	 * 
	 * @param channelNumber: Kanalnummer
	 */
	private void readAdaptionModeStart(int channelNumber) {
		int statusCode = 0;
		setJobStatusCode(0);

		// I. Argumente prüfen
		if( channelNumber > 0x00FF ) {
			setJobStatusCodeAndStatus(6);
			return;
		}
		
		// II. AdaptionStop
        if( isRoutineStarted() ) {
			AdaptionStop adaptionStop = null;
            try {
            	// If the service object cannot be created, the error is logged and the job ends
            	// with status 3. No service status code is attached in that case. Every later
            	// create-service block in this class handles the failure the same way.
            	adaptionStop = (AdaptionStop) getLogicalLink().createEcuComService("AdaptionStop");
    		} catch (EcuComException exc) {
    			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
    			LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription() +">");

                setJobStatusCode(3);
                setJobStatus();
                return;
    		}
            adaptionStop.executeSync();
            setRoutineStarted(false);
            statusCode = adaptionStop.getServiceStatusCode();
            if( statusCode != 0 ) {
                setJobStatusCodeAndStatus(1, statusCode);
                return;
            }
        }
        
		// III. AdaptionStart
        if( getJobStatusCode() == 0 ) {
			AdaptionStart adaptionStart = null;
            try {
    			adaptionStart = (AdaptionStart) getLogicalLink().createEcuComService("AdaptionStart");
    		} catch (EcuComException exc) {
    			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
    			LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription() +">");

                setJobStatusCode(3);
                setJobStatus();
                return;
    		}
            adaptionStart.executeSync();
            // The routine is marked started before the start's status is checked. A failed start
            // therefore still counts as started, and the next START or STOP will send
            // AdaptionStop.
            setRoutineStarted(true);
            statusCode = adaptionStart.getServiceStatusCode();
            if( statusCode != 0 ) {
                setJobStatusCodeAndStatus(2, statusCode);
                return;
            }
        }

        // IV. AdaptionCheck
        if( getJobStatusCode() == 0 ) {
            AdaptionCheck adaptionCheck = null;
            try {
    			adaptionCheck = (AdaptionCheck) getLogicalLink().createEcuComService("AdaptionCheck");
    		} catch (EcuComException exc) {
    			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
    			LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription() +">");

                setJobStatusCode(3);
                setJobStatus();
                return;
    		}
            adaptionCheck.executeSync();
            statusCode = adaptionCheck.getServiceStatusCode();
            if( statusCode != 0 ) {
                setJobStatusCodeAndStatus(3, statusCode);
                return;
            }
            setRoutineState(adaptionCheck.getRoutineState());
            // The routine state reported right after starting decides whether the channel is
            // selected. 0x04 ends the job with 71, any value other than 0x81 ends it with 70, and
            // only 0x81 continues.
            if( getRoutineState() == 0x04 ) {
            	setJobStatusCodeAndStatus(71);
                return;
            }
            else if (getRoutineState() != 0x81) {
            	setJobStatusCodeAndStatus(70);
            	return;
            }
            
        }
        
        // V. AdaptionNext
        if( getJobStatusCode() == 0 ) {
			AdaptionNext adaptionNext = null;
            try {
    			adaptionNext = (AdaptionNext) getLogicalLink().createEcuComService("AdaptionNext");
    		} catch (EcuComException exc) {
    			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
    			LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription() +">");

                setJobStatusCode(3);
                setJobStatus();
                return;
    		}
            // START passes IS_NEXT_CHANNEL with the channel number; change and save pass
            // IS_NEXT_VALUE with the new value.
            adaptionNext.executeSync(AdaptionNext.Mode.IS_NEXT_CHANNEL, channelNumber);
            statusCode = adaptionNext.getServiceStatusCode();
            if( statusCode != 0 ) {
                setJobStatusCodeAndStatus(4, statusCode);
                return;
            }
        }

  	  	// VI. AdaptionCheck
        if( getJobStatusCode() == 0 ) {
        	AdaptionCheck adaptionCheck  = null;
            try {
    			adaptionCheck = (AdaptionCheck) getLogicalLink().createEcuComService("AdaptionCheck");
    		} catch (EcuComException exc) {
    			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
    			LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription() +">");

                setJobStatusCode(3);
                setJobStatus();
                return;
    		}
            adaptionCheck.executeSync();
            statusCode = adaptionCheck.getServiceStatusCode();
            if( statusCode != 0 ) {
                setJobStatusCodeAndStatus(5, statusCode);
                return;
            }
            setRoutineState(adaptionCheck.getRoutineState());
            byte[] fullResponse = adaptionCheck.getCollectedResponseMessageBytes();
            // After channel selection, state 0x04 still gives 71. Otherwise the sixth byte of the
            // collected response must be 0x03, or the job ends with 70. A response of five bytes
            // or fewer skips that byte check and is accepted.
            if( getRoutineState() == 0x04 ) {
            	setJobStatusCodeAndStatus(71);
                return;
            }
            else if( fullResponse.length > 5 && fullResponse[5] != 0x03) {
            	setJobStatusCodeAndStatus(70);
                return;
            }
            // The start value and the current value both take the value the ECU now reports. The
            // channel is recorded only here, so a START that fails earlier leaves the previous
            // channel number in place.
            setAdaptionValueAtStart(adaptionCheck.getAdaptionValue());
            setAdaptionValue(getAdaptionValueAtStart());
            setAdaptionChannelNumber(channelNumber);
            // This flag is read by executeSync to switch the cyclic tester-present message. Only a
            // START that reaches this point sets it.
            setSetTesterPresent(true);
        }
        
        return;
    }


	/**
	 * Ausführung von AdaptationMode 5 SPEICHERN
	 * 
	 * @param fingerprintString: Fingerabdruck
	 * @param channelNumber: Kanalnummer
	 * @param newAdaptionValue: neuer Adaptationswert
	 */
	private void readAdaptionModeSave(String fingerprintString, int channelNumber, int newAdaptionValue) {
		int statusCode = 0;
		setJobStatusCode(0);

		// I. Argumente prüfen 
		if( newAdaptionValue > 0xFFFF ) {
			setJobStatusCodeAndStatus(8);
			return;
		}
        Fingerprint2000 fingerprint = new Fingerprint2000(fingerprintString); 
        // An invalid fingerprint sets status 5 without publishing it, and every later step here is
        // skipped. executeSync publishes the code at its end.
        setJobStatusCode(fingerprint.isValid() ? 0 : 5);
		
        // II. AdaptionCheck
        if( getJobStatusCode() == 0 ) {
        	AdaptionCheck adaptionCheck  = null;
            try {
    			adaptionCheck = (AdaptionCheck) getLogicalLink().createEcuComService("AdaptionCheck");
    		} catch (EcuComException exc) {
    			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
    			LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription() +">");

                setJobStatusCode(3);
                setJobStatus();
                return;
    		}
            adaptionCheck.executeSync();
            statusCode = adaptionCheck.getServiceStatusCode();
            if( statusCode != 0 ) {
                setJobStatusCodeAndStatus(1, statusCode);
                return;
            }
            setRoutineState(adaptionCheck.getRoutineState());
            // This check runs before the write, to refresh the measurement values and record the
            // value currently held by the ECU.
            setReadMeasurementValues(evaluateAdaptionCheckMeasurementValues(adaptionCheck));
            byte[] fullResponse = adaptionCheck.getCollectedResponseMessageBytes();
            if( getRoutineState() == 0x04 ) {
            	setJobStatusCodeAndStatus(71);
                return;
            }
            else if( fullResponse.length > 5 && fullResponse[5] != 0x03) {
            	setJobStatusCodeAndStatus(70);
                return;
            }
            setAdaptionValue(adaptionCheck.getAdaptionValue());
        }

        // III. AdaptionNext set adaption value
        if( getJobStatusCode() == 0 ) {
			AdaptionNext adaptionNext = null;
            try {
    			adaptionNext = (AdaptionNext) getLogicalLink().createEcuComService("AdaptionNext");
    		} catch (EcuComException exc) {
    			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
    			LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription() +">");

                setJobStatusCode(3);
                setJobStatus();
                return;
    		}
            adaptionNext.executeSync(AdaptionNext.Mode.IS_NEXT_VALUE, newAdaptionValue);
	        statusCode = adaptionNext.getServiceStatusCode();
	        if( statusCode != 0 ) {
	        	// Service code 0x1031 is not treated as a failure. The job status is reset to 0
	        	// and the error-value flag is set, which skips the remaining check and the save in
	        	// this method. Post-processing still runs because the status is 0, and executeSync
	        	// then reports 77.
	        	if(adaptionNext.getServiceStatusCode() == 0x1031) {
					// Fehlerprüfung
					setJobStatusCodeAndStatus(0);
					setErrorValue(true);
	        	} else {
					setJobStatusCodeAndStatus(2, statusCode);
				}
	        }
        }
        
  	  	// IV. AdaptionCheck 
        if( (getJobStatusCode() == 0) && !isErrorValue() ) {
        	AdaptionCheck adaptionCheck  = null;
            try {
    			adaptionCheck = (AdaptionCheck) getLogicalLink().createEcuComService("AdaptionCheck");
    		} catch (EcuComException exc) {
    			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
    			LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription() +">");

                setJobStatusCode(3);
                setJobStatus();
                return;
    		}
            adaptionCheck.executeSync();
            statusCode = adaptionCheck.getServiceStatusCode();
            if( statusCode != 0 ) {
                setJobStatusCodeAndStatus(3, statusCode);
                return;
            }
            setRoutineState(adaptionCheck.getRoutineState());
            setReadMeasurementValues(evaluateAdaptionCheckMeasurementValues(adaptionCheck));
            byte[] fullResponse = adaptionCheck.getCollectedResponseMessageBytes();
	        if( getRoutineState() == 0x04 ) {
	        	setJobStatusCodeAndStatus(71);
	            return;
	        }
	        else if( fullResponse.length > 5 && fullResponse[5] != 0x03) {
	        	setJobStatusCodeAndStatus(70);
	            return;
	        }
	        setAdaptionValue(adaptionCheck.getAdaptionValue());
        }

        // V. AdaptionSave 
        if( (getJobStatusCode() == 0) && !isErrorValue() ) {
        	AdaptionSave adaptionSave = null;
	        try {
				adaptionSave = (AdaptionSave) getLogicalLink().createEcuComService("AdaptionSave");
			} catch (EcuComException exc) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
				LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription() +">");
		
		        setJobStatusCode(3);
		        setJobStatus();
		        return;
			}
	        // The save sends the caller's newAdaptionValue, not the value read back in step IV,
	        // together with the fingerprint's byte form.
	        adaptionSave.executeSync(newAdaptionValue, fingerprint.getAsBytes());
	        statusCode = adaptionSave.getServiceStatusCode();
	        if( statusCode != 0 ) {
	            setJobStatusCodeAndStatus(4, statusCode);
	            return;
	        }
        }
	        
        return;
    }

	/**
	 * Ausführung von AdaptationMode 4 AENDERN
	 * 
	 * @param newAdaptionValue: neuer Adaptationswert
	 */
	private void readAdaptionModeChange(int newAdaptionValue) {
		// Runs the same check-then-write sequence as saving, but with no fingerprint and no save.
		// Only the value from before the write is stored here, and post-processing reads back the
		// result. A failed check gives code 5 here, where saving gives 1.
		int statusCode = 0;
         setJobStatusCode(0);

		// I. Argumente prüfen 
		if( newAdaptionValue > 0xFFFF ) {
			setJobStatusCodeAndStatus(8);
			return;
		}

        // II. AdaptionCheck()
        if( getJobStatusCode() == 0 ) {
        	AdaptionCheck adaptionCheck  = null;
            try {
    			adaptionCheck = (AdaptionCheck) getLogicalLink().createEcuComService("AdaptionCheck");
    		} catch (EcuComException exc) {
    			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
    			LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription() +">");

                setJobStatusCode(3);
                setJobStatus();
                return;
    		}
            adaptionCheck.executeSync();
            statusCode = adaptionCheck.getServiceStatusCode();
            if( statusCode != 0 ) {
                // A failed pre-check reports code 5, attaching the service's own status code.
                setJobStatusCodeAndStatus(5, statusCode);
                return;
            }
            setRoutineState(adaptionCheck.getRoutineState());
            setReadMeasurementValues(evaluateAdaptionCheckMeasurementValues(adaptionCheck));
            byte[] fullResponse = adaptionCheck.getCollectedResponseMessageBytes();
	        if( getRoutineState() == 0x04 ) {
	        	setJobStatusCodeAndStatus(71);
	            return;
	        }
	        else if( fullResponse.length > 5 && fullResponse[5] != 0x03) {
	        	setJobStatusCodeAndStatus(70);
	            return;
	        }
            setAdaptionValue(adaptionCheck.getAdaptionValue());
        }
        
        // III. AdaptionNext()
        if( getJobStatusCode() == 0 ) {
			AdaptionNext adaptionNext = null;
            try {
    			adaptionNext = (AdaptionNext) getLogicalLink().createEcuComService("AdaptionNext");
    		} catch (EcuComException exc) {
    			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
    			LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription() +">");

                setJobStatusCode(3);
                setJobStatus();
                return;
    		}
            adaptionNext.executeSync(AdaptionNext.Mode.IS_NEXT_VALUE, newAdaptionValue);
            statusCode = adaptionNext.getServiceStatusCode();
            if( statusCode != 0 ) {
            	// Service code 0x1031 is handled as in saving: status 0 plus the error-value flag,
            	// which executeSync later turns into 77.
            	if(adaptionNext.getServiceStatusCode() == 0x1031) {
					// Fehlerprüfung
					setJobStatusCodeAndStatus(0);
					setErrorValue(true);
            	} else {
					setJobStatusCodeAndStatus(2, statusCode);
				}
            }
        }
        
        return;
    }	


	/**
	 * Nachbearbeitung nach jedem ausgeführten Modus.
	 * <p>
	 * Wahrheitswert 'stopAdaption' besagt, ob ein AdpationStop gefordert ist.
	 * 
	 * @param stopAdaption: Wahrheitswert 'Adaption'
	 */
	private void readAdaptionModePostProcessing(boolean stopAdaption){
		int statusCode = 0;

        // The reread happens only when the mode step left status 0 and no stop was requested. This
        // refreshes the routine state, the measurement values and, when accepted, the current
        // value.
        if(( getJobStatusCode() == 0 ) && !stopAdaption ) {
        	AdaptionCheck adaptionCheck  = null;
            try {
    			adaptionCheck = (AdaptionCheck) getLogicalLink().createEcuComService("AdaptionCheck");
    		} catch (EcuComException exc) {
    			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
    			LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription() +">");

                setJobStatusCode(3);
                setJobStatus();
                return;
    		}
            adaptionCheck.executeSync();
            statusCode = adaptionCheck.getServiceStatusCode();
            if( statusCode != 0 ) {
                setJobStatusCodeAndStatus(6, statusCode);
                return;
            }
            setRoutineState(adaptionCheck.getRoutineState());
            setReadMeasurementValues(evaluateAdaptionCheckMeasurementValues(adaptionCheck));
            byte[] fullResponse = adaptionCheck.getCollectedResponseMessageBytes();
            if( getRoutineState() == 0x04 ) {
            	setJobStatusCodeAndStatus(71);
			} else if( (fullResponse.length > 5) && (fullResponse[5] != 0x03) && (getRoutineState() != 0x05) ) {
	        	setJobStatusCodeAndStatus(70);
	        } else {
	            setAdaptionValue(adaptionCheck.getAdaptionValue());
            }
        }
        
        // This block is entered on any failure or on STOP. It clears the measurement-values flag
        // so a failed job reports none. AdaptionStop is sent only when stopping and a routine is
        // marked started, so a failure on its own leaves the routine running.
        if( getJobStatusCode() != 0 || stopAdaption) {
            setReadMeasurementValues(false);
            
            // III. AdaptionStop
            if( isRoutineStarted() && stopAdaption ) {
    			AdaptionStop adaptionStop = null;
                try {
        			adaptionStop = (AdaptionStop) getLogicalLink().createEcuComService("AdaptionStop");
        		} catch (EcuComException exc) {
        			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
        			LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription() +">");

                    setJobStatusCode(3);
                    setJobStatus();
                    return;
        		}
                adaptionStop.executeSync();
                statusCode = adaptionStop.getServiceStatusCode();
                if( statusCode != 0 ) {
                	setJobStatusCodeAndStatus(5, statusCode);
                    return;
                }
                // The fields are reset only after a successful stop. A failed stop keeps the
                // routine marked started, so a later STOP sends AdaptionStop again.
                setAdaptionChannelNumber(-1);
                setAdaptionValueAtStart(-1);
                setAdaptionValue(-1);
                setRoutineState(-1);
				setRoutineStarted(false);
            }
        }
        
        return;
    }

	/**
	 * Entschlüsselt den Argumentcode 'modus' für das Protokoll
	 * 
	 * @param mode: JOB-Argument: Modus
	 * @return Modusbezeichner als Zeichenkette
	 */
	private String decodeMode(int mode) {
		// This mapping is used only for the log line. Modes outside 2 to 6 print "UNKNOWN", and
		// executeSync returns for them before doing anything else.
		switch (mode) {
			case 2:
				return "START";
			case 3:
				return "LESEN";
			case 4:
				return "AENDERN";
			case 5:
				return "SPEICHERN";
			case 6:
				return "STOP";
			default:
				return "UNKNOWN";
		}
	}

	/** 
	 * Synchroner Aufruf des JOBs
	 * 
	 * @param fingerprintString: Fingerabdruck des Steuergeräts
	 * @param channelNumber: Kanalnummer
	 * @param modus: Modus
	 * @param newAdaptionValue: neuer Adaptationswert
	 */
	@Override
	public void executeSync(String fingerprintString, int channelNumber, int modus, int newAdaptionValue) {
		 // Log-Informationen zum JOB-Aufruf
        if( JobLogger.isActive() ) {
            LOG.info("JOB: AdaptionAirNotTel");
    		LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
    		LOG.info("   Argument 'channel' = " + channelNumber);
			LOG.info("   Argument 'modus' = " + decodeMode(modus));
			LOG.info("   Argument 'newAdaptionValue' = " + newAdaptionValue );
    	}

    	// Variableninitialisierung
        setJobStatusCode(0);
        // Both per-call flags are reset so that values left by an earlier call cannot trigger the
        // tester-present switch or code 77.
        setSetTesterPresent(false);
        setErrorValue(false);

        // Steuerschalter
        boolean stopAdaption = false;

        // Variablenrücksetzung
		clearMeasurementValueList();

		// I. Ausführung speziell Modus-Bedienung
		switch (modus) {
	        case 2:
	        	readAdaptionModeStart(channelNumber);
	            break;
			case 3:
				// LESEN: keine eigene Ausführung, nur Nachbearbeitung
				break;
	        case 4:
	        	readAdaptionModeChange(newAdaptionValue);
	            break;
			case 5:
				readAdaptionModeSave(fingerprintString, channelNumber, newAdaptionValue);
				break;
	        case 6:
				// STOP restores the normal tester-present message on link protocols 3 and 4 before
				// post-processing runs. It does this whether or not the stop then succeeds.
				switch (getLogicalLink().getLogicalLinkProtocol()) {
				case 3:
				case 4:
					getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage", PDU_TESTER_PRESENT_NORMAL);
					break;
				default:
					break;
				}
	        	stopAdaption = true;
	            break;
	        // An unknown mode returns without calling setJobStatus, leaving the code set to 0
	        // above and no ECU traffic sent.
	        default:
	        	return;
		}

		// II. Funktionalität - Prozessierung besonderer Ereignisse
		readAdaptionModePostProcessing(stopAdaption);
		// Code 77 overrides whatever code post-processing produced, whenever a write was answered
		// with 0x1031.
		if (isErrorValue()) {
			setJobStatusCode(77);
		}

		// III. Wiederaufruf der zyklischen TesterPresent
		if( (getJobStatusCode() == 0) && isSetTesterPresent() ) {
			// The adaptation-specific tester-present message is installed only when a START
			// succeeded and post-processing also kept status 0. On link protocols other than 3 and
			// 4, the flag is just cleared.
			setSetTesterPresent(false);
			switch (getLogicalLink().getLogicalLinkProtocol()) {
			case 3:
			case 4:
				getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage",PDU_TESTER_PRESENT_ADAPTION);
				break;
			default:
				break;
			}
		}

		// The final code is published here. For paths such as the invalid fingerprint (5) or code
		// 77, this is the only place it is published.
		setJobStatus();
        return;				
	}
}
