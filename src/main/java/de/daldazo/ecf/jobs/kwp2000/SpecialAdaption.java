/*
 * Runs a KWP2000 adaption routine on an ECU as a stateful job, and the modus argument of
 * executeSync chooses what each call does. executeSync refuses every modus except 2 until a
 * routine has been started. It then runs the start, change or save step, and each step chains the
 * AdaptionStop, Start, Check, Next and Save services and sets a step-specific job status at the
 * first failure. Post-processing then re-reads the routine state and measurement values and, in
 * modus 6, stops the routine and resets the results. The fields carry state, channel, values and
 * the measurement list from one call to the next and are read through the JobResult getters. After
 * a successful start, the tester-present comm parameter is switched to the adaption PDU, and modus
 * 6 switches it back.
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
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISpecialAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Special adaption job (KWP2000).
 * Modus 2 starts the adaption routine on a channel (0 - 255),
 * modus 3 only reads the routine state and the measurement values,
 * modus 4 changes the adaption value via the fingerprint help code,
 * modus 5 saves the adaption value,
 * modus 6 stops the routine.
 * Every modus except 2 requires a started routine, otherwise Job Status 7 is set.
 */

public class SpecialAdaption extends EcuComJobKWP2000 implements ISpecialAdaption {
	private static final Log LOG = LogFactory.getLog(SpecialAdaption.class);

    /* Tester-Present-Nachrichten fuer CP_TesterPresentMessage: waehrend der Adaption
     * und nach dem Beenden der Routine.
     */
    private static final byte[] PDU_TESTER_PRESENT_ADAPTION = {(byte) 0x31, (byte) 0xBA, (byte) 0x01, (byte) 0x03};
    /**
     * Which of the two arrays is installed is decided in executeSync: the adaption PDU after a
     * successful start, this one in modus 6, and only on link protocols 3 and 4.
     */
    private static final byte[] PDU_TESTER_PRESENT_NORMAL = {(byte) 0x3E};

    /** Variable to control the Routine of the Job
     * if routineStarted equals true the state of the routine could be ask. 
     */
    private boolean routineStarted = false;

    /** This variable signal that the channels could be read
     * if readMeasurementValues equals true the channels are read
     */
    private boolean readMeasurementValues = false;

    /** List for the measurement values */
    private List<IMeasurementValue> measurementValueList;

    /** Variable for the adaption channel number of the current job*/
    private int adaptionChannelNumber = -1;

    /** Variable for the adaption value at routine start of the current job */
    private int adaptionValueAtStart = -1;

    /** Variable for the adaption value of the actual channel in the current job*/
    private int adaptionValue = -1;

    /** Variable for the state of the routine */
    private int routineState = -1;

    /** Error value is set to true if the ECU rejects AdaptionNext with status code 4145
     * in modus 4 or 5; the job then ends with Job Status 77.
     */
    private boolean errorValue = false;
	
    /** Parameter for the tester present*/
    private boolean setTesterPresent;
	

    protected SpecialAdaption(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
        // The list is created once and reused, and every executeSync call and every evaluation
        // clears it in place.
        measurementValueList = new ArrayList<IMeasurementValue>();
    }

    /**
     * Evaluates the measurement value results of a previous executed AdaptionCheck service
     * @param <code>adaptionCheck</code> already executed AdaptionCheck service
     * @return returns <code>true</code> if measurement values has been read
     * 
     */
    private boolean evaluateAdaptionCheckMeasurementValues(AdaptionCheck adaptionCheck) {
        // The result is true only when the check succeeded and reported at least one result set;
        // in every other case it stays false.
        boolean myReadMeasurementValues = false;

        // Cleared before the status test, so a failed check leaves the shared list empty rather
        // than holding values from an earlier call.
        measurementValueList.clear();

        if (adaptionCheck.getServiceStatusCode() == 0) {

            int count = adaptionCheck.getResultSets();

            myReadMeasurementValues = (count > 0) ? true : false;

            // Each result set t is decoded from its value count and buffer and appended in order.
            // For example, two sets yielding 3 and 2 values give one flat list of 5, with the
            // values of set 0 first.
            for (int t = 0; t < count; t++) {
                MeasurementValues measurementValues = new MeasurementValues();
                List<IMeasurementValue> myMeasurementValueList = measurementValues.computeMeasurementValues(3, adaptionCheck.getValueCount(t), adaptionCheck.getValueBuffer(t));
                LOG.info("Buffer " + t + " = " + FrameworkUtils.getBytesAsHexdump(adaptionCheck.getValueBuffer(t)));

                // Values of all sets go into the same list, so getResultSets later reports the
                // total number of values, not the number of sets.
                for (int n = 0; n < myMeasurementValueList.size(); n++) {
                    measurementValueList.add(myMeasurementValueList.get(n));
                }
            }
        }
        return myReadMeasurementValues;
    }

    /**
     * Here evaluate all data to activate the Routine. 
     * This mode will be called in modus 2
     * 
     * @param <code>channelNumber</code>
     * 
     */
    private void readAdaptionModeStart(int channelNumber) {

        int statusCode = 0;

        // Status is reset to 0 first because each later block runs only while getJobStatusCode()
        // is still 0, and every failure sets its own code and returns.
        setJobStatusCode(0);

        /* 'channelNumber' muss zwischen 0 und 255 liegen */
        if ((channelNumber < 0) || (channelNumber > 255)) {
            // Example: channel 256 or -1 gives status 6 before any service is created, so the
            // routine and the results stay as they were.
            setJobStatusCodeAndStatus(6);
            return;
        }

        /* Eine bereits gestartete Routine wird zuerst gestoppt */
        if (routineStarted == true) {
            // A routine left running by an earlier modus-2 call is stopped before a new one
            // starts.
            AdaptionStop adaptionStop;

            try {
                adaptionStop = (AdaptionStop) getLogicalLink().createEcuComService("AdaptionStop");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                // Failing to create any service gives job status 3 in every step; this path sets
                // the code with setJobStatusCode and then calls setJobStatus.
                setJobStatusCode(3);
                setJobStatus();
                return;
            }

            adaptionStop.executeSync();

            /* Diese Routine gilt ab sofort als nicht gestartet */
            routineStarted = false;

            statusCode = adaptionStop.getServiceStatusCode();
            if (statusCode != 0) {
                setJobStatusCodeAndStatus(1, statusCode);
                return;
            }
        }

        if (getJobStatusCode() == 0) {
            AdaptionStart adaptionStart;

            try {
                adaptionStart = (AdaptionStart) getLogicalLink().createEcuComService("AdaptionStart");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }

            adaptionStart.executeSync();

            /* Diese Routine gilt ab sofort als gestartet */
            routineStarted = true;

            statusCode = adaptionStart.getServiceStatusCode();
            if (statusCode != 0) {
                setJobStatusCodeAndStatus(2, statusCode);
                return;
            }

        }

        if (getJobStatusCode() == 0) {
            AdaptionCheck adaptionCheck;

            try {
                adaptionCheck = (AdaptionCheck) getLogicalLink().createEcuComService("AdaptionCheck");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }

            adaptionCheck.executeSync();

            statusCode = adaptionCheck.getServiceStatusCode();
            if (statusCode != 0) {
                setJobStatusCodeAndStatus(3, statusCode);
                return;
            }

            routineState = adaptionCheck.getRoutineState();

            // The first check after the start must report routine state 129. State 4 gives status
            // 71, and any other value gives status 70.
            if (routineState == 4) {
                setJobStatusCodeAndStatus(71);
                return;

            }

            if (!(routineState == 129)) {
                setJobStatusCodeAndStatus(70);
                return;

            }

        }

        if (getJobStatusCode() == 0) {
            AdaptionNext adaptionNext;

            try {
                adaptionNext = (AdaptionNext) getLogicalLink().createEcuComService("AdaptionNext");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }

            // The first argument IS_NEXT_CHANNEL selects the channel. Modus 4 and 5 pass
            // IS_NEXT_VALUE together with a value.
            adaptionNext.executeSync(AdaptionNext.Mode.IS_NEXT_CHANNEL, channelNumber);

            statusCode = adaptionNext.getServiceStatusCode();
            if (statusCode != 0) {
                setJobStatusCodeAndStatus(4, statusCode);
                return;
            }

        }

        // After the channel is selected the state must be 130, the same state that the change and
        // save steps require. Post-processing also accepts 5.
        if (getJobStatusCode() == 0) {
            AdaptionCheck adaptionCheck;

            try {
                adaptionCheck = (AdaptionCheck) getLogicalLink().createEcuComService("AdaptionCheck");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }

            adaptionCheck.executeSync();

            statusCode = adaptionCheck.getServiceStatusCode();
            if (statusCode != 0) {
                setJobStatusCodeAndStatus(5, statusCode);
                return;
            }

            routineState = adaptionCheck.getRoutineState();

            if (routineState == 4) {
                setJobStatusCodeAndStatus(71);
                return;
            }

            if (!(routineState == 130)) {
                setJobStatusCodeAndStatus(70);
                return;
            }

            // Only a fully successful start records the channel and the starting value.
            // adaptionValue begins equal to that value and is later updated by the checks of other
            // modi.
            adaptionValueAtStart = adaptionCheck.getAdaptionValue();
            adaptionValue = adaptionValueAtStart;
            adaptionChannelNumber = channelNumber;

            // executeSync reads this flag after post-processing to switch the tester-present
            // message, and this success path is the only place that sets it.
            setTesterPresent = true;	

            return;
        }
    }

    /**
     * This method saves the new adaption value 
     * This mode will be called in modus 5
     * @param <code>fingerprintString</code>
     * @param <code>newAdaptionValue</code>
     */
    private void readAdaptionModeSave(String fingerprintString, int newAdaptionValue) {

        int statusCode = 0;
        // This initial array never reaches AdaptionSave, because an invalid fingerprint sets
        // status 5 and that skips every later block.
        byte[] fingerprintBytes = new byte[6];

        setJobStatusCode(0);

        // The accepted range is 0 to 9999999 inclusive. For example, 10000000 gives status 8
        // without any ECU traffic.
        if ((newAdaptionValue < 0) || (newAdaptionValue > 9999999)) {
            setJobStatusCodeAndStatus(8);
            return;
        }

        Fingerprint2000 fingerprint = new Fingerprint2000(fingerprintString);
        // For a valid fingerprint the ternary resets the status to 0, so the following blocks run.
        setJobStatusCodeAndStatus((fingerprint.isValid() ? 0 : 5));

        if (getJobStatusCode() == 0) {
            fingerprintBytes = fingerprint.getAsBytes();
        }

        if (getJobStatusCode() == 0) {
            AdaptionCheck adaptionCheck;

            try {
                adaptionCheck = (AdaptionCheck) getLogicalLink().createEcuComService("AdaptionCheck");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }
            adaptionCheck.executeSync();

            statusCode = adaptionCheck.getServiceStatusCode();
            if (statusCode != 0) {
                setJobStatusCodeAndStatus(1, statusCode);
                return;
            }

            routineState = adaptionCheck.getRoutineState();

            // Measurement values are evaluated before the state is tested, so they are collected
            // even when the state then ends the step with 70 or 71.
            readMeasurementValues = evaluateAdaptionCheckMeasurementValues(adaptionCheck);			

            if (routineState == 4) {
                setJobStatusCodeAndStatus(71);
                return;
            }

            if (!(routineState == 130)) {
                setJobStatusCodeAndStatus(70);
                return;
            }

            adaptionValue = adaptionCheck.getAdaptionValue();	

        }

        if (getJobStatusCode() == 0) {
            AdaptionNext adaptionNext;

            try {
                adaptionNext = (AdaptionNext) getLogicalLink().createEcuComService("AdaptionNext");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }

            // Save sends the new value itself, while modus 4 sends the fingerprint help code
            // derived from it.
            adaptionNext.executeSync(AdaptionNext.Mode.IS_NEXT_VALUE, newAdaptionValue);

            statusCode = adaptionNext.getServiceStatusCode();
            if (statusCode != 0) {

                /* Statuscode 0x1031: kein Jobfehler, die Schleife wird mit Jobstatus 77 beendet */
                if (adaptionNext.getServiceStatusCode() == 0x1031) {

                    // Status goes back to 0 so that post-processing still reads the state and
                    // values. errorValue skips the second check and the save below, and
                    // post-processing turns the result into 77.
                    setJobStatusCodeAndStatus(0);
                    errorValue = true;

                } else {
                    setJobStatusCodeAndStatus(2, statusCode);
                    return;
                }

            }

        }

        if ((getJobStatusCode() == 0) && (errorValue == false)) {
            AdaptionCheck adaptionCheck;

            try {
                adaptionCheck = (AdaptionCheck) getLogicalLink().createEcuComService("AdaptionCheck");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }

            // Re-reads the state and values after the new value was sent, overwriting
            // adaptionValue and the list taken from the first check.
            adaptionCheck.executeSync();

            statusCode = adaptionCheck.getServiceStatusCode();
            if (statusCode != 0) {
                setJobStatusCodeAndStatus(3, statusCode);
                return;
            }

            routineState = adaptionCheck.getRoutineState();

            readMeasurementValues = evaluateAdaptionCheckMeasurementValues(adaptionCheck);			

            if (routineState == 4) {
                setJobStatusCodeAndStatus(71);
                return;
            }

            if (!(routineState == 130)) {
                setJobStatusCodeAndStatus(70);
                return;		
            }

            adaptionValue = adaptionCheck.getAdaptionValue();

        }

        if ((getJobStatusCode() == 0) && (errorValue == false)){
            AdaptionSave adaptionSave;

            try {
                adaptionSave = (AdaptionSave) getLogicalLink().createEcuComService("AdaptionSave");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }

            // The save receives both the requested value and the fingerprint bytes; a failure here
            // gives status 4, the last of the save step's codes 1 to 4.
            adaptionSave.executeSync(newAdaptionValue, fingerprintBytes);

            statusCode = adaptionSave.getServiceStatusCode();
            if (statusCode != 0) {
                setJobStatusCodeAndStatus(4, statusCode);
                return;
            }

        }

    }

    /**
     * This method changes the adaption value via the fingerprint help code 
     * This mode will be called in modus 4
     * @param <code>fingerprintString</code>
     * @param <code>newAdaptionValue</code>
     */
    private void readAdaptionModeChange(String fingerprintString, int newAdaptionValue) {

        int statusCode = 0;

        // Reset for the same reason as in the start step: each later block runs only while the
        // status is still 0.
        setJobStatusCode(0);

        if ((newAdaptionValue < 0) || (newAdaptionValue > 9999999)) {
            setJobStatusCodeAndStatus(8);
            return;
        }

        Fingerprint2000 fingerprint = new Fingerprint2000(fingerprintString);
        setJobStatusCodeAndStatus((fingerprint.isValid() ? 0 : 5));

        if (getJobStatusCode() == 0) {
            AdaptionCheck adaptionCheck;

            try {
                adaptionCheck = (AdaptionCheck) getLogicalLink().createEcuComService("AdaptionCheck");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }

            adaptionCheck.executeSync();

            statusCode = adaptionCheck.getServiceStatusCode();
            if (statusCode != 0) {
                // A failed check here gives status 5, the same code an invalid fingerprint
                // produces just above.
                setJobStatusCodeAndStatus(5, statusCode);
                return;
            }

            routineState = adaptionCheck.getRoutineState();

            if (routineState == 4) {
                setJobStatusCodeAndStatus(71);
                return;
            }

            if (!(routineState == 130)) {
                setJobStatusCodeAndStatus(70);

                return;
            }

            adaptionValue = adaptionCheck.getAdaptionValue();
        }

        if (getJobStatusCode() == 0) {
            AdaptionNext adaptionNext;

            try {
                adaptionNext = (AdaptionNext) getLogicalLink().createEcuComService("AdaptionNext");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }

            // The ECU is sent the help code that Fingerprint2000 computes from the requested
            // value, not the value itself. No AdaptionSave follows in this modus; modus 5 does the
            // saving.
            int helpCode = fingerprint.getHelpCode(newAdaptionValue); 

            adaptionNext.executeSync(AdaptionNext.Mode.IS_NEXT_VALUE, helpCode);

            statusCode = adaptionNext.getServiceStatusCode();
            if (statusCode != 0) {

                /* Statuscode 0x1031: kein Jobfehler, die Schleife wird mit Jobstatus 77 beendet */
                if (adaptionNext.getServiceStatusCode() == 0x1031) {

                    setJobStatusCodeAndStatus(0);
                    // As in the save step, the 0x1031 answer is not treated as a failure here;
                    // post-processing maps it to job status 77.
                    errorValue = true;

                } else {
                    setJobStatusCodeAndStatus(2, statusCode);
                    return;
                }
            }

        }

    }

    /**
     * This method reads the routine state and the measurement values after 
     * every modus and assigns the output variables.
     * In modus 6 it also terminates the adaption routine.
     * 
     * @param <code>stopAdaption</code>
     *            
     */
    private void readAdaptionModePostProcessing(boolean stopAdaption) {
        int statusCode = 0;

        // Runs only when the modus step left status 0, so a failed step keeps its own error code
        // and no further check is sent.
        if (getJobStatusCode() == 0) {
            AdaptionCheck adaptionCheck;

            try {
                adaptionCheck = (AdaptionCheck) getLogicalLink().createEcuComService("AdaptionCheck");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }

            adaptionCheck.executeSync();

            statusCode = adaptionCheck.getServiceStatusCode();
            if (statusCode != 0) {
                // A failed check in post-processing gives status 6, which is different from the
                // codes of every modus step.
                setJobStatusCodeAndStatus(6, statusCode);
                return;
            }

            routineState = adaptionCheck.getRoutineState();
            readMeasurementValues = evaluateAdaptionCheckMeasurementValues(adaptionCheck);			

            // State 4 gives 71, state 130 or 5 updates adaptionValue, and any other state gives
            // 70. Unlike the modus steps, this code does not return, so the stop block below still
            // runs.
            if (routineState == 4) {
                setJobStatusCodeAndStatus(71);
            }
            else if ((routineState == 130) ||
                    (routineState == 5)) {
                adaptionValue = adaptionCheck.getAdaptionValue();
            }
            else {
                setJobStatusCodeAndStatus(70);
            }
        }

        // On any error, or in modus 6, the measurement flag is cleared, while the list keeps what
        // the evaluation read.
        if ((getJobStatusCode() != 0) || (stopAdaption == true)) {
            readMeasurementValues = false;

            // The stop is sent only while the status is still 0. The results and routineStarted
            // are reset either way, unless the stop fails, which returns with status 3 or 5 and
            // keeps them.
            if ((routineStarted == true) && (stopAdaption == true)) {
                if (getJobStatusCode() == 0) {
                    AdaptionStop adaptionStop;

                    try {
                        adaptionStop = (AdaptionStop) getLogicalLink().createEcuComService("AdaptionStop");
                    } catch (EcuComException e) {
                        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                        setJobStatusCode(3);
                        setJobStatus();
                        return;
                    }

                    adaptionStop.executeSync();

                    statusCode = adaptionStop.getServiceStatusCode();
                    if (statusCode != 0) {
                        setJobStatusCodeAndStatus(5, statusCode);
                        return;
                    }
                }

                adaptionChannelNumber = -1;
                adaptionValueAtStart = -1;
                adaptionValue = -1;
                routineState = -1;
                routineStarted=false;

            }
        }

        /* Setzt den Jobstatus 77, falls AdaptionNext mit Statuscode 0x1031 beantwortet wurde */
        if (errorValue == true) {

            // The returns above, with status 3, 6 or 5, skip this line, so their codes take
            // precedence over 77.
            setJobStatusCode(77);

        }
    }

    @Override
    public boolean isStateDependend() {
        // The job keeps the routine state in fields across executeSync calls, so its result
        // depends on earlier calls.
        return true;
    }

    @Override
    public int getControlParameterIndex() {
        return 2;
    }

    @Override
    public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates() {
        // Builds a new map on each call, keyed by the same modus values the switch in executeSync
        // handles: 2 starts, 3 to 5 are intermediate, and 6 stops.
        Map<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();
        map.put(2, SpecialDiagnosticState.START);
        map.put(3, SpecialDiagnosticState.INTERMEDIATE);
        map.put(4, SpecialDiagnosticState.INTERMEDIATE);
        map.put(5, SpecialDiagnosticState.INTERMEDIATE);
        map.put(6, SpecialDiagnosticState.STOP);
        return map;
    }

    /**
     * Synchronous execution call of the job. Execution will return after 
     * job result has been determined. 
     * @param <code>fingerprintString</code>
     * @param <code>channelNumber</code>
     * @param <code>modus</code> 
     * @param <code>newAdaptionValue</code>
     * 
     */
    public void executeSync(String fingerprintString, int channelNumber, int modus, int newAdaptionValue) {

        if (JobLogger.isActive()) {

            LOG.info("JOB: Service2EGeneric");
            LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
            LOG.info("   Argument 'channelNumber' = " + channelNumber);
            LOG.info("   Argument 'modus' = " + modus);
            LOG.info("   Argument 'newAdaptionValue' = " + newAdaptionValue);

        }

        boolean stopAdaption = false;

        // Per-call results are reset here, while routineStarted, the channel and the values
        // persist from earlier calls.
        setTesterPresent = false;

        measurementValueList.clear();
        errorValue = false;			

        // Example: modus 4 on a fresh job gives status 7 and returns before post-processing, so no
        // ECU service runs.
        if (!routineStarted && modus != 2) {

			LOG.error("Illegaler Modus! Job muss erst gestartet werden (=Modus 2), bevor er in Modus " + modus +  " ausgeführt werden kann.");	
			setJobStatusCodeAndStatus(7);
			return;

        }

        switch (modus) {

        case 2:
            readAdaptionModeStart(channelNumber);
            break;

        case 3:
            /* Modus 3: nur Abfrage von Routinenstatus und Messwerten in der Nachbearbeitung */
            break;

        case 4:
            readAdaptionModeChange(fingerprintString, newAdaptionValue);
            break;

        case 5:
            readAdaptionModeSave(fingerprintString, newAdaptionValue);
            break;

        case 6:
            // Only on link protocol 3 or 4 is the tester-present message changed; other protocols
            // leave the parameter as it is.
            switch (getLogicalLink().getLogicalLinkProtocol()) {
            case 3:
            case 4:
            {                           	
                 getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage", PDU_TESTER_PRESENT_NORMAL);
            }
            break;

            default:
                break;

            }
            // Status is reset so that post-processing performs the final check and then the stop.
            setJobStatusCode(0);
            stopAdaption = true;
            break;

        default:
            setJobStatusCodeAndStatus(7);
            LOG.error("Ungültiger Wert für den Parameter Modus eingegeben: [" + modus + "]");
            return;
        }

        /* Hier werden die zyklischen Ausgangsparameter nur dann neu gesetzt,
         * wenn Jobstatus = 0 ermittelt worden ist.
         */
        readAdaptionModePostProcessing(stopAdaption);		

        // The adaption tester-present PDU is installed only after a successful modus 2 whose
        // post-processing also ended with status 0.
        if ((getJobStatusCode() == 0) && (setTesterPresent == true)) {
            setTesterPresent = false;

            switch (getLogicalLink().getLogicalLinkProtocol()) {
            case 3:
            case 4:
            {                           	
                 getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage", PDU_TESTER_PRESENT_ADAPTION);
            }
            break;

            default:
                break;

            }
        }

        // Publishes the final status code, including the 77 set by post-processing.
        setJobStatus();
    }



    @JobResult
    public int getAdaptionChannelNumber() {
        // Returns -1 until a start succeeds, and again after modus 6 has reset the results.
        return adaptionChannelNumber;
    }

    @JobResult
    public int getAdaptionValue() {
        return adaptionValue;
    }

    @JobResult
    public int getAdaptionValueAtStart() {
        return adaptionValueAtStart;
    }

    @JobResult
    public boolean isRoutineStarted() {
        return routineStarted;
    }

    @JobResult
    public int getRoutineState() {
        // Holds the state from the last check that was read, or -1 before any check and after a
        // reset.
        return routineState;
    }

    @JobResult
    public boolean isReadMeasurementValues() {
        return readMeasurementValues;
    }

    @JobResult
    public int getResultSets() {
        // Counts measurement values across all result sets, not the sets themselves.
        return measurementValueList.size();
    }

    @JobResult
    public IMeasurementValue getMeasurementValue(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getResultSets()-1 when the
        // field still holds the ArrayList from the constructor.
        return measurementValueList.get(index);
    }

    @JobResult
    public List<IMeasurementValue> getMeasurementValueList() {
        // Returns the live list, which the next executeSync call clears and refills.
        return measurementValueList;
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
        // Replaces the list used by every later call. Because executeSync and the evaluation clear
        // it, a null list would make them throw NullPointerException.
        this.measurementValueList = measurementValueList;
    }

    protected void clearMeasurementValueList() {
        // Empties the same list that getMeasurementValueList returned earlier, so callers holding
        // that reference see it empty.
        measurementValueList.clear();
    }

    @JobResult
    protected void setReadMeasurementValues(boolean readMeasurementValues) {
        this.readMeasurementValues = readMeasurementValues;
    }

    @JobResult
    protected void setRoutineStarted(boolean routineStarted) {
        // Setting this to true lets executeSync accept modi 3 to 6 without a prior modus 2.
        this.routineStarted = routineStarted;
    }

    @JobResult
    protected void setRoutineState(int routineState) {
        // The value set here is overwritten by the next check that is read, and it is reset to -1
        // when modus 6 ends the routine.
        this.routineState = routineState;
    }

    @JobResult
    public boolean isErrorValue() {
        // True after AdaptionNext answered 0x1031 during the current call; every executeSync call
        // resets it at the start.
        return errorValue;
    }
}
