package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.LongAdaptionCheck;
import de.daldazo.ecf.services.kwp2000.LongAdaptionNext;
import de.daldazo.ecf.services.kwp2000.LongAdaptionSave;
import de.daldazo.ecf.services.kwp2000.LongAdaptionStart;
import de.daldazo.ecf.services.kwp2000.LongAdaptionStop;
import de.daldazo.ecf.utils.measurementvalue.MeasurementValues;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class supporting Volkswagen long adaption .
 */
public class LongAdaptionBase extends EcuComJobKWP2000 {

    /**
     * <code>LOG</code> - Logger for internal trace information.
     */
    private final static Log LOG = LogFactory.getLog(LongAdaptionBase.class);

    /**
     * <code>PDU_TESTER_PRESENT_LONG_ADAPTION</code> - value of Testerpresent for Lon Adaption Job
     */
    private static final byte[] PDU_TESTER_PRESENT_LONG_ADAPTION = { 0x31, (byte) 0xBA, 0x01, 0x0A };

    /**
     * <code>PDU_TESTER_PRESENT_LONG_ADAPTION2</code> - value of Testerpresent for Lon Adaption 2 Job
     */
    private static final byte[] PDU_TESTER_PRESENT_LONG_ADAPTION2 = { 0x31, (byte) 0xBA, 0x01, 0x13 };

    /**
     * <code>PDU_TESTER_PRESENT_NORMAL</code> - normal value of Testerpresent
     */
    private static final byte[] PDU_TESTER_PRESENT_NORMAL = { 0x3E };

    /**
     * <code>AdaptionType</code> - Type for Long Adaption
     */
    public final class AdaptionType {
        // Use Long Adaption Job
        public static final int USE_LONG_ADAPTION = 0x1;
        // Use Long Adaption2 Job
        public static final int USE_LONG_ADAPTION_2 = 0x2;

        /**
         * Only holds constants, so instances are never created.
         */
        private AdaptionType() {
        }
    }

    /**
     * <code>ValueType</code> - Type of Value
     */
    public final class ValueType {
        // Value Type Undefined
        public static final int UNDEFINED = -1;
        // Value Type Text
        public static final int TEXT_STRING = 1;
        // Value Type Bytestring
        public static final int BINARY_STRING = 2;

        private ValueType() {
        }
    }

    /**
     * <code>referenceNumberLongAdaption</code> - value for the long adaption
     */
    private final byte[] referenceNumberLongAdaption = new byte[] { 0x01, 0x0A };

    /**
     * <code>referenceNumberLongAdaption2</code> - value for the long adaption2
     */
    private final byte[] referenceNumberLongAdaption2 = new byte[] { 0x01, 0x13 };

    /**
     * <code>referenceNumber</code> - value for longAdaption
     */
    private byte[] referenceNumber;

    /**
     * <code>adaptionType</code> - Use LongAdaption (=1 or LongAdaption2 = 2)
     */
    private int adaptionType;

    /**
     * <code>routineStarted</code> - status of the routine
     */
    private boolean routineStarted;

    /**
     * <code>newAdaptionValue</code> - new value for getting to adaption
     */
    private byte[] newAdaptionValue;

    /**
     * <code>errorValue</code> - indicator for invalid adaption value
     */
    private boolean errorValue = false;

    /**
     * <code>adaptionChannelNumber</code> - number of channel for adaption
     */
    private int adaptionChannelNumber = -1;

    /**
     * <code>adaptionValue</code> - value for adaption
     */
    private byte[] adaptionValue;

    /**
     * <code>adaptionValueType</code> - Type of the value can be "Text" or "Bytestring"
     */
    private int adaptionValueType;

    /**
     * <code>newAdaptionValueType</code> - Next new value for getting to adaption as String or Byte
     */
    private int newAdaptionValueType;

    /**
     * <code>newAdaptionValueLength</code> - Length of next adaption value
     */
    private int newAdaptionValueLength;

    /**
     * Intermediate <code>newAdaptionValueLengthTmp</code>
     */
    private int newAdaptionValueLengthTmp;

    /**
     * <code>adaptionValueAtStart</code> - Value for adaption at start
     */
    private final int adaptionValueAtStart;

    /**
     * <code>adaptionState</code>
     */
    private int adaptionState;

    /**
     * <code>measurementValueList</code> - Measuredvalue
     */
    private final List<IMeasurementValue> measurementValueList;

    /**
     * <code>routineState</code> - State of the routine
     */
    private int routineState;

    /**
     * <code>setTesterPresent</code> - indicator if set TesterPresent
     */
    private boolean setTesterPresent;

    /**
     * Creates an instance of {@code LongAdaptionBase}.
     * 
     * @param parentLogicalLink the parent logical link
     * 
     * @throws EcuComException
     */
    protected LongAdaptionBase(final EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
        // Fixed at -1 here, and this is the only assignment, so getAdaptionValueAtStart always
        // returns -1.
        adaptionValueAtStart = -1;
        adaptionValue = null;
        adaptionState = -1;
        errorValue = false;

        measurementValueList = new ArrayList<>();

    }

    /**
     * method used to generate Valueype String for job result
     * 
     * @param valueType
     * @return name of the value type
     */
    public String getValueTypeString(final int valueType) {
        // Maps the values of ValueType to their names. UNDEFINED and any other value give
        // "UNKNOWN".
        switch (valueType) {
        case ValueType.TEXT_STRING:
            return "TEXT_STRING";
        case ValueType.BINARY_STRING:
            return "BINARY_STRING";
        default:
            return "UNKNOWN";
        }
    }

    /**
     * Method used to start readAdaptionMode
     * 
     * @param myAdaptionChannel - Channel for readAdaptionStart
     */
    private void readAdaptionModeStart(final int myAdaptionChannel) {

        LongAdaptionStart myAdaptionStart;
        LongAdaptionStop myAdaptionStop;
        LongAdaptionCheck myAdaptionCheck;
        LongAdaptionNext myAdaptionNext;
        int serviceStatusCode = 0;
        setJobStatusCode(0);

        // The channel is sent as one value in the range 0 to 255. Anything outside that range ends
        // the job with 6 before any service runs.
        if (myAdaptionChannel < 0 || myAdaptionChannel > 255) {
            setJobStatusCodeAndStatus(6);
            return;
        }

        // ******************************************************************
        // LongAdaptionSTOP
        // ******************************************************************
        if (routineStarted) {
            // If a routine is already running, it is stopped first so the new start begins from a
            // fresh routine.
            try {
                myAdaptionStop = (LongAdaptionStop) getLogicalLink().createEcuComService("LongAdaptionStop");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                setJobStatusCode(3); // DTC-Set = EC "Technischer Fehler"
                setJobStatus();
                return;
            }
            myAdaptionStop.executeSync(referenceNumber);
            routineStarted = false;
            serviceStatusCode = myAdaptionStop.getServiceStatusCode();
            if (serviceStatusCode != 0) {
                setJobStatusCodeAndStatus(1, serviceStatusCode);
                return;
            }
        }

        // ******************************************************************
        // LongAdaptionStart
        // ******************************************************************
        if (this.getJobStatusCode() == 0) {
            try {
                myAdaptionStart = (LongAdaptionStart) getLogicalLink().createEcuComService("LongAdaptionStart");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                setJobStatusCode(3); // DTC-Set = EC "Technischer Fehler"
                setJobStatus();
                return;
            }
            myAdaptionStart.executeSync(referenceNumber);
            // Set before the status check so that a failed start still reaches the stop in
            // post-processing.
            routineStarted = true;
            serviceStatusCode = myAdaptionStart.getServiceStatusCode();
            if (serviceStatusCode != 0) {
                setJobStatusCodeAndStatus(2, serviceStatusCode);
                return;
            }
        }

        // ******************************************************************
        // LongAdaptionCheck (Status "Adaptionswert bestimmt")
        // ******************************************************************
        if (getJobStatusCode() == 0) {
            try {
                myAdaptionCheck = (LongAdaptionCheck) getLogicalLink().createEcuComService("LongAdaptionCheck");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                setJobStatusCode(3); // DTC-Set = EC "Technischer Fehler"
                setJobStatus();
                return;
            }
            myAdaptionCheck.executeSync(referenceNumber);
            serviceStatusCode = myAdaptionCheck.getServiceStatusCode();
            if (serviceStatusCode != 0) {
                setJobStatusCodeAndStatus(3, serviceStatusCode);
                return;
            }
            routineState = myAdaptionCheck.getRoutineState();
            // After a start the check must report 129. A report of 4 ends the job with 71, and any
            // other report ends it with 70.
            if (routineState == 4) {
                // "Adaptionswert muss programmiert werden (AENDERN oder SPEICHERN)"
                setJobStatusCodeAndStatus(71);
                return;
            } else if (routineState != 129) { // Ansonsten "Allgemeiner Job Fehler (Adaptionswert nicht bestimmt)"
                setJobStatusCodeAndStatus(70);
                return;
            }
        }

        // ******************************************************************
        // LongAdaptionNext
        // ******************************************************************
        if (getJobStatusCode() == 0) {
            try {
                myAdaptionNext = (LongAdaptionNext) getLogicalLink().createEcuComService("LongAdaptionNext");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                setJobStatusCode(3); // DTC-Set = EC "Technischer Fehler"
                setJobStatus();
                return;
            }
            myAdaptionNext.executeSync(referenceNumber, myAdaptionChannel);
            serviceStatusCode = myAdaptionNext.getServiceStatusCode();
            if (serviceStatusCode != 0) {
                setJobStatusCodeAndStatus(4, serviceStatusCode);
                return;
            }
            // The tester-present message is switched only after a complete, successful start.
            setTesterPresent = true;
        }
    }

    /**
     * Method used to start readAdaptionModeChange
     * 
     * @param myAdaptionChannel = Channel for readAdaptionModeChange
     */
    private void readAdaptionModeChange(final int myAdaptionChannel) {

        LongAdaptionNext myAdaptionNext;

        // Check, if newAdaptionValue exists
        if (newAdaptionValue == null) {
            LOG.error("No Adaption Value given");
            setJobStatusCodeAndStatus(8);
            return;
        }
        // The converted input must have exactly the length the ECU last reported. Otherwise the
        // value is refused with 8 before anything is sent.
        if (newAdaptionValueLengthTmp != newAdaptionValue.length) {
            LOG.error("AdaptionValueLength: expected=" + newAdaptionValueLengthTmp + "  found="
                    + newAdaptionValue.length);
            setJobStatusCodeAndStatus(8);
            return;
        }

        // LongAdaptionNext
        if (getJobStatusCode() == 0) {
            try {
                myAdaptionNext = (LongAdaptionNext) getLogicalLink().createEcuComService("LongAdaptionNext");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                setJobStatusCode(3); // DTC-Set = EC "Technischer Fehler"
                setJobStatus();
                return;
            }
            myAdaptionNext.executeSync(referenceNumber, newAdaptionValue);
            int serviceStatusCode = myAdaptionNext.getServiceStatusCode();
            if (serviceStatusCode != 0) {
                // Status 4145 is not fatal. The job status is cleared and errorValue is set, so
                // processing goes on and post-processing later reports 83.
                if (serviceStatusCode == 4145) { // Adaptionswert außerhalb der Grenzen
                    // Weiterverarbeiten des Adaptionswerts "außerhalb der Grenzen"
                    setJobStatusCodeAndStatus(0);
                    errorValue = true;
                } else {
                    setJobStatusCodeAndStatus(serviceStatusCode);
                    return;
                }
            }
            evaluateRoutineState();
            if (getJobStatusCode() == 0) {
                // The ECU answers for the channel it is positioned on. If that differs from the
                // requested channel, the job ends with 82.
                if (adaptionChannelNumber != myAdaptionChannel) {
                    setJobStatusCodeAndStatus(82);
                }
            }
        }
    }

    /**
     * Method used to start readAdaptionModeSave
     * 
     * @param myFingerprint = fingerprint of the diagnosis device
     * @param myAdaptionChannel = Channel for readAdaptionModeChange
     */
    private void readAdaptionModeSave(final String myFingerprint, final int myAdaptionChannel) {

        LongAdaptionSave myAdaptionSave;
        LongAdaptionCheck myAdaptionCheck;
        int serviceStatusCode = 0;

        // Check, if newAdaptionValue exists
        if (newAdaptionValue == null) {
            setJobStatusCodeAndStatus(8);
            return;
        }
        if (newAdaptionValueLengthTmp != newAdaptionValue.length) {
            setJobStatusCodeAndStatus(8);
            return;
        }

        // The fingerprint is checked before the save service is created. An invalid fingerprint
        // ends the job with 5 and nothing is sent.
        Fingerprint2000 myCheckFingerprint = new Fingerprint2000(myFingerprint);
        // Check, if fingerprint exists
        if (!myCheckFingerprint.isValid()) {
            setJobStatusCodeAndStatus(5);
            return;
        }

        // ********************************************************************************
        // LongAdaptionSave
        // ********************************************************************************
        if (getJobStatusCode() == 0) {
            try {
                myAdaptionSave = (LongAdaptionSave) getLogicalLink().createEcuComService("LongAdaptionSave");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                setJobStatusCode(3); // DTC-Set = EC "Technischer Fehler"
                setJobStatus();
                return;
            }
            // The reference number, the converted value and the fingerprint bytes go out in one
            // save request.
            myAdaptionSave.executeSync(referenceNumber, newAdaptionValue, myCheckFingerprint.getAsBytes());
            serviceStatusCode = myAdaptionSave.getServiceStatusCode();
            if (serviceStatusCode != 0) {
                setJobStatusCodeAndStatus(1, serviceStatusCode);
                return;
            }
        }

        // ******************************************************************
        // LongAdaptionCheck (Status "Adaptionswert wurde gelernt")
        // ******************************************************************

        if (getJobStatusCode() == 0) {
            try {
                myAdaptionCheck = (LongAdaptionCheck) getLogicalLink().createEcuComService("LongAdaptionCheck");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                setJobStatusCode(3); // DTC-Set = EC "Technischer Fehler"
                setJobStatus();
                return;
            }
            myAdaptionCheck.executeSync(referenceNumber);
            serviceStatusCode = myAdaptionCheck.getServiceStatusCode();
            if (serviceStatusCode != 0) {
                setJobStatusCodeAndStatus(serviceStatusCode);
                return;
            }
            adaptionChannelNumber = myAdaptionCheck.getAdaptionChannel();
            if (myAdaptionCheck.isExistsAdaptionValue()) {
                newAdaptionValueLengthTmp = myAdaptionCheck.getAdaptionValueLength();
                adaptionValue = myAdaptionCheck.getAdaptionValue();
                if (myAdaptionCheck.isExistsMeasurementValue()) {
                    evaluateMeasurementBuffer(myAdaptionCheck.getMeasurementValueBuffer());
                }
            } else {
                adaptionValue = null;
            }
            adaptionValueType = ValueType.BINARY_STRING;
            newAdaptionValueLength = -1;
            newAdaptionValueType = ValueType.UNDEFINED;

            routineState = myAdaptionCheck.getRoutineState();
            // After a save, only state 5 counts as success. State 4 means the value still has to
            // be changed or saved.
            if (routineState == 4) { // Adaptionswert gelernt
                adaptionState = 4;
                setJobStatusCodeAndStatus(71); // Adaptionswert ändern oder Speichern notwendig
            } else if (routineState == 5) { // Adaptionswert gespeichert
                adaptionState = 5;
            } else { // Ansonsten "Allgemeiner Job Fehler (Adaptionswert nicht richtig gelernt)"
                setJobStatusCodeAndStatus(70);
            }
        }
    }

    /**
     * Method used to finisch readLongAdaption
     * 
     * @param myEndRoutine - Boolean for end routine
     */
    private void readLongAdaptionPostProcessing(final boolean myEndRoutine) {

        LongAdaptionStop myAdaptionStop;
        int serviceStatusCode;

        // ---------------------------------------
        // Abschlussverarbeitung
        // ---------------------------------------
        // LongAdaptionSTOP
        if (getJobStatusCode() != 0 || myEndRoutine) {
            // The stop service runs on any error or on STOP, and only if a routine was started.
            // routineStarted is cleared even when the stop reports an error.
            if (routineStarted) {
                try {
                    myAdaptionStop = (LongAdaptionStop) getLogicalLink().createEcuComService("LongAdaptionStop");
                } catch (EcuComException e) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                    LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                            + ">");
                    setJobStatusCode(3); // DTC-Set = EC "Technischer Fehler"
                    setJobStatus();
                    return;
                }
                myAdaptionStop.executeSync(referenceNumber);
                routineStarted = false;
                serviceStatusCode = myAdaptionStop.getServiceStatusCode();
                if (serviceStatusCode != 0) {
                    setJobStatusCodeAndStatus(serviceStatusCode);
                    return;
                }
            }
        }

        // Falls Adaptionswert außerhlabn der Grenzen -> Warning-Code "Adaptionswert außerhalb der Grenzen"
        if (errorValue) {
            // Overwrites any status set before, including an earlier error, with 83.
            setJobStatusCodeAndStatus(83);
        }
    }

    /**
     * Method used to check inputs
     * 
     * @param myNewAdaptionValue - new adaption value
     * @param myNewAdaptionValueType - new adaption valuetyp (text or binary)
     * @return returnValue - newAdaptionValue in Byte
     */
    private byte[] checkInputs(final byte[] myNewAdaptionValue, final int myNewAdaptionValueType) {

        byte[] myMeasurementValueBuffer = null;

        // Check, if value exists and set Value
        if (myNewAdaptionValue == null) {
            setJobStatusCodeAndStatus(8); // "Adaptionswert fehlerhaft"
            return null;
        } else if (myNewAdaptionValueType == ValueType.TEXT_STRING) {
            // Text input is passed on byte for byte. Its length is checked later against the
            // length the ECU reported.
            myMeasurementValueBuffer = FrameworkUtils.datacopy(myNewAdaptionValue, 0, myNewAdaptionValue.length);
        } else if (myNewAdaptionValueType == ValueType.BINARY_STRING) {
            int myValueLength = myNewAdaptionValue.length;
            // A binary input of at most 1022 characters converts to at most 511 bytes.
            if (myValueLength > 1022) {
                setJobStatusCodeAndStatus(8); // "Adaptionswert fehlerhaft"
                return null;
            }
            // check for correct InputLength
            if (myValueLength / 2 * 2 != myValueLength) {
                setJobStatusCodeAndStatus(8); // „Adaptionswert falsch"
                return null;
            }
            // convert byte-chars to byte
            myMeasurementValueBuffer = new byte[myValueLength / 2];
            for (int i = 0; i < myMeasurementValueBuffer.length; i++) {
                // Packs two hex digit characters into one byte. For example, 'A' and 'B' become 0xAB.
                int myHighDigit = Character.digit(myNewAdaptionValue[i * 2], 16);
                int myLowDigit = Character.digit(myNewAdaptionValue[i * 2 + 1], 16);
                if (myHighDigit < 0 || myLowDigit < 0) {
                    setJobStatusCodeAndStatus(8); // "Adaptionswert fehlerhaft"
                    return null;
                }
                myMeasurementValueBuffer[i] = (byte) (myHighDigit << 4 | myLowDigit);
            }
        } else {
            setJobStatusCodeAndStatus(9); // "Adaptionswerttyp nicht korrekt"
            return null;
        }
        return myMeasurementValueBuffer;
    }

    /**
     * Method used to get channelValues
     * 
     * @param myMeasurementValueBuffer = buffer
     */
    private void evaluateMeasurementBuffer(final byte[] myMeasurementValueBuffer) {

        // Cleared before parsing so results from an earlier check never mix with the new ones,
        // even when the buffer turns out empty.
        measurementValueList.clear(); // Empty important if using getResultXxx

        if (myMeasurementValueBuffer == null || myMeasurementValueBuffer.length == 0) {
            LOG.warn("Empty Measurement Value Buffer !");
            return;
        }

        // store each Value of the new values
        int pos = 0;
        int myLength = FrameworkUtils.unsignedByteToInt(myMeasurementValueBuffer[pos]);

        // no valid measurement value buffer present,if no values
        if ((pos + 0x01) >= (myLength - 1)) {
            LOG.warn("Empty Measurement Value Buffer...");
            return;
        }

        // Walks length-prefixed blocks: each block's first byte is its total length including that
        // byte, so the payload is length - 1 bytes. A length of 0x00 or 0xFF ends the walk. The
        // walk also ends when the next length byte would lie outside the buffer. Example: {0x04,
        // a, b, c, 0xFF} gives one payload {a, b, c}, then stops at 0xFF.
        while (myLength != 0xFF && myLength != 0x00 && (pos + myLength) < myMeasurementValueBuffer.length) {

            byte[] myValue = FrameworkUtils.datacopy(myMeasurementValueBuffer, pos + 0x01, myLength - 0x01);

            // only for LongAdaption1 the number of values depends on the block length
            int myScale = 0; // number of values in the block
            // For LongAdaption the block length gives the number of values: 0x04, 0x07, 0x0A and
            // 0x0D map to 1 to 4 values, so each extra value adds 3 bytes. Blocks whose payload
            // starts with '_' or 'v', and unlisted lengths, count as one value. LongAdaption2
            // always uses one value per block.
            if (adaptionType == AdaptionType.USE_LONG_ADAPTION) {
                if (myValue[0] == '_' || myValue[0] == 'v') {
                    myScale = 1;
                } else {
                    switch (myLength) {
                    case 0x04:
                        myScale = 1;
                        break;
                    case 0x07:
                        myScale = 2;
                        break;
                    case 0x0A:
                        myScale = 3;
                        break;
                    case 0x0D:
                        myScale = 4;
                        break;
                    default:
                        myScale = 1; // standard is a 1x4Byte
                        break;
                    }
                }
            } else { // UseLongAdaption2
                myScale = 1;
            }

            MeasurementValues myValues = new MeasurementValues();
            List<IMeasurementValue> myMeasurementValueList = myValues.computeMeasurementValues(3, myScale, myValue);
            for (int i = 0; i < myMeasurementValueList.size(); i++) {
                measurementValueList.add(myMeasurementValueList.get(i));
            }

            pos = pos + myLength;
            myLength = FrameworkUtils.unsignedByteToInt(myMeasurementValueBuffer[pos]);
        }
    }

    /**
     * Method used to evaluate RoutineState
     * 
     * @return true if processing has to continue with saving the adaption value
     */
    private boolean evaluateRoutineState() {

        boolean returnValue = false;

        LongAdaptionCheck myAdaptionCheck;
        int serviceStatusCode;

        // LongAdaptionCheck
        if (getJobStatusCode() == 0) {
            try {
                myAdaptionCheck = (LongAdaptionCheck) getLogicalLink().createEcuComService("LongAdaptionCheck");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                setJobStatusCode(3); // DTC-Set = EC "Technischer Fehler"
                // Returning false keeps executeSync from saving after the check service could not
                // be created.
                return false;
            }
            myAdaptionCheck.executeSync(referenceNumber);
            serviceStatusCode = myAdaptionCheck.getServiceStatusCode();
            if (serviceStatusCode != 0) {
                setJobStatusCodeAndStatus(serviceStatusCode);
                return false;
            }
            // Every successful check refreshes the channel, the current value and the measurement
            // list. Type and new length are set back to -1 unless the routine state below sets
            // them.
            adaptionChannelNumber = myAdaptionCheck.getAdaptionChannel();
            if (myAdaptionCheck.isExistsAdaptionValue()) {
                // Change and save compare the converted input length against this value. That is
                // why this check has to run before them.
                newAdaptionValueLengthTmp = myAdaptionCheck.getAdaptionValueLength();
                adaptionValue = myAdaptionCheck.getAdaptionValue();
                if (myAdaptionCheck.isExistsMeasurementValue()) {
                    evaluateMeasurementBuffer(myAdaptionCheck.getMeasurementValueBuffer());
                }
            } else {
                adaptionValue = null;
            }
            adaptionValueType = ValueType.BINARY_STRING;
            newAdaptionValueLength = -1;
            newAdaptionValueType = ValueType.UNDEFINED;

            // The equality checks for 1, 2 and 9 come before the mask tests. State 9 replaces
            // newAdaptionValue with the value the ECU reports and returns true, so executeSync
            // goes on to save even when no new value was given.
            routineState = myAdaptionCheck.getRoutineState();
            if (routineState == 1) { // Adaptionswert nicht bestimmt
                adaptionState = 1;
            } else if (routineState == 2) { // Adaptionswert wird bestimmt
                adaptionState = 2;
                // In state 2 the expected length is taken from the last length the ECU reported.
                newAdaptionValueLength = newAdaptionValueLengthTmp;
                newAdaptionValueType = ValueType.BINARY_STRING;
            } else if (routineState == 9) { // Write-Befehl zurückhalten
                // Adaptionswert wurde gelernt -> weitermachen mit Schritt "SPEICHERN"
                newAdaptionValue = myAdaptionCheck.getAdaptionValue();
                returnValue = true;
            } else if ((routineState & 0xC0) == 0x80) { // Adaptionswert-Format: HEX-Werte
                newAdaptionValueLengthTmp = routineState & 0x3f;
                newAdaptionValueLength = routineState & 0x3f;
                newAdaptionValueType = ValueType.BINARY_STRING;
                adaptionState = 3;
            } else if ((routineState & 0xC0) == 0xC0) { // Adaptionswert-Format: Zeichenreihe
                newAdaptionValueLengthTmp = routineState & 0x3f;
                newAdaptionValueLength = routineState & 0x3f;
                newAdaptionValueType = ValueType.TEXT_STRING;
                adaptionState = 3;
            } else if (routineState == 4) { // Adaptionswert gelernt
                adaptionState = 4;
                setJobStatusCodeAndStatus(71); // Adaptionswert ändern oder Speichern notwendig
            } else if (routineState == 5) { // Adaptionswert gespeichert
                adaptionState = 5;
            } else { // Ansonsten "Allgemeiner Job Fehler (Adaptionswert nicht richtig gelernt)"
                setJobStatusCodeAndStatus(70);
            }
        }
        return returnValue;
    }

    /**
     * method used to generate adaptionMode String for joboutput
     * 
     * @param adaptionMode - adaption mode
     * @return name of the adaption mode
     */
    public String getAdaptionModeString(final int adaptionMode) {
        // Maps the function codes taken by executeSync to their mode names.
        switch (adaptionMode) {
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

    /*****
     * Method for executeSync
     * 
     * @param myAdaptionType - Type of adaption (Long Adaption or Long Adaption 2)
     * @param myFingerprint - fingerprint of deviec in hex-string ,eg „FF888888FF"
     * @param myAdaptionChannel - number of channel, range: 0…255
     * @param myFunctionCode - CT function code (2=Start, 3=Read, 4=Change, 5=Store, 6=Stop)
     * 
     * @param myNewAdaptionValue - new value for adaption (may have to be convertet in an intermediate store)
     * @param myNewAdaptionValueType - new adaption value type (this value is the way the value shall be interpreted)
     */
    public void executeSync(final int myAdaptionType, final String myFingerprint, final int myAdaptionChannel,
            final int myFunctionCode, final byte[] myNewAdaptionValue, final int myNewAdaptionValueType) {

        boolean endRoutine = false;
        boolean executeSave = false;

        // All result fields are reset on each call so getters never return values from a previous
        // call. routineStarted keeps its value across calls on the same instance.
        adaptionType = myAdaptionType;

        errorValue = false;
        adaptionChannelNumber = -1;
        adaptionValue = null;
        newAdaptionValue = myNewAdaptionValue;
        newAdaptionValueLength = 0;
        adaptionState = -1;
        measurementValueList.clear(); // Empty important if using getResultXxx

        routineState = 0;

        setTesterPresent = false;

        setJobStatusCode(0);

        if (!routineStarted) {
            // While no routine is running, only START (2) is accepted. Every other function code
            // ends the job with 7.
            if (myFunctionCode != 2) {
                setJobStatusCodeAndStatus(7);
                LOG.error("Job nicht gestartet => erst im Modus START ausführen.");
                return;
            }
        }

        // The reference number must be chosen before any service runs, because every service call
        // sends it.
        switch (adaptionType) {
        case AdaptionType.USE_LONG_ADAPTION:
            referenceNumber = referenceNumberLongAdaption;
            break;
        case AdaptionType.USE_LONG_ADAPTION_2:
            referenceNumber = referenceNumberLongAdaption2;
            break;
        default:
            LOG.error("AdaptionType not supported!");
            setJobStatusCodeAndStatus(5);
            return;
        }
        switch (myFunctionCode) {
        case 2: // START
            readAdaptionModeStart(myAdaptionChannel);
            break;
        case 3: // LESEN
            break;
        case 4: // AENDERN
        case 5: // SPEICHERN
            // checkInputs returns null on bad input and sets the job status. The later check is
            // then skipped, and change or save refuses the null value.
            newAdaptionValue = checkInputs(myNewAdaptionValue, myNewAdaptionValueType);
            break;
        case 6: // STOP
            // Protocols 3 and 4 get the normal tester-present message back before the routine is
            // stopped.
            switch (getLogicalLink().getLogicalLinkProtocol()) {
            case 3:
            case 4:
                getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage",
                        PDU_TESTER_PRESENT_NORMAL);
                break;
            default:
                break;
            }

            // Cleared so that the check and the post-processing stop below still run for STOP.
            setJobStatusCode(0);

            endRoutine = true;
            break;
        default:
            setJobStatusCodeAndStatus(7);
            return;
        }

        // Evaluation of the routine state
        executeSave = evaluateRoutineState(); // Messages are processed in this method !

        // evaluateRoutineState has already run for every function code at this point. AENDERN
        // always runs change; every other code runs save only for SPEICHERN, or when the check
        // asked for a save.
        if (myFunctionCode == 4) {
            readAdaptionModeChange(myAdaptionChannel); // If AENDERN
        } else {
            if (myFunctionCode == 5 || executeSave) {
                readAdaptionModeSave(myFingerprint, myAdaptionChannel); // IF SPEICHERN
            }
        }
        // Postprocessing
        readLongAdaptionPostProcessing(endRoutine); // If Routine has been started - stop routine,
                                                    // if function code=STOP

        if (getJobStatusCode() == 0 && setTesterPresent) {
            // The routine-specific tester-present message is chosen by adaption type, and only for
            // protocols 3 and 4.
            switch (getLogicalLink().getLogicalLinkProtocol()) {
            case 3:
            case 4:
                if (adaptionType == AdaptionType.USE_LONG_ADAPTION) {
                    getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage",
                            PDU_TESTER_PRESENT_LONG_ADAPTION);
                } else {
                    getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage",
                            PDU_TESTER_PRESENT_LONG_ADAPTION2);
                }
                break;
            default:
                break;
            }
        }
        // Publishes whatever status code the steps above left.
        setJobStatus();
    }

    /**
     * Getter for <code>getAdaptionChannelNumber</code>.
     * 
     * return adaption channel number
     */
    public int getAdaptionChannelNumber() {
        return adaptionChannelNumber;
    }

    /**
     * Getter for <code>getAdaptionValue</code>.
     * 
     * @return adaption value
     */
    public byte[] getAdaptionValue() {
        return adaptionValue;
    }

    /**
     * Getter for <code>getAdaptionValueAtStart</code>.
     * 
     * @return adaption value at start
     */
    public int getAdaptionValueAtStart() {
        return adaptionValueAtStart;
    }

    /**
     * Getter for <code>isRoutineStarted</code>.
     * 
     * @return start routine
     */
    public boolean isRoutineStarted() {
        return routineStarted;
    }

    /**
     * Getter for <code>getAdaptionState</code>.
     * 
     * @return adaption state
     */
    public int getAdaptionState() {
        return adaptionState;
    }

    /**
     * Getter for <code>AdaptionValueType</code>.
     * 
     * @return adaption value type
     */
    public int getAdaptionValueType() {
        return adaptionValueType;
    }

    /**
     * Getter for <code>getMeasurementValueList</code>.
     * 
     * @return measurement value list
     */
    public List<IMeasurementValue> getMeasurementValueList() {
        // Returns the internal list itself, so its contents change with the next executeSync.
        return measurementValueList;
    }

    /**
     * Getter for <code>getNewAdaptionValueLength</code>.
     * 
     * @return new adaption value length
     */
    public int getNewAdaptionValueLength() {
        return newAdaptionValueLength;
    }

    /**
     * Getter for <code>getNewAdaptionValueType</code>.
     * 
     * @return new adaption value type
     */
    public int getNewAdaptionValueType() {
        return newAdaptionValueType;
    }

    /**
     * Getter for <code>getRoutineState</code>.
     * 
     * @return routine state
     */
    public int getRoutineState() {
        return routineState;
    }

    /**
     * Getter for <code>getNewAdaptionValue</code>.
     * 
     * @return new adaption value
     */
    public byte[] getNewAdaptionValue() {
        return newAdaptionValue;
    }

    /**
     * Getter for <code>getMeasurementValue</code>.
     * 
     * @param index the index
     * @return the Measurement Value
     */
    @JobResult
    public IMeasurementValue getMeasurementValue(final int index) {
        // An index outside 0 to getResultSets() - 1 throws IndexOutOfBoundsException.
        return measurementValueList.get(index);
    }

    /**
     * Returns whether measured values are available.
     * 
     * @return true if at least one measured value exists
     */
    @JobResult
    public boolean isMeasurementValuesAvailable() {
        return getResultSets() > 0 ? true : false;
    }

    /**
     * Gets the number of measured values.
     * 
     * @return the number of measured values
     */
    public int getResultSets() {
        return measurementValueList.size();
    }
}
