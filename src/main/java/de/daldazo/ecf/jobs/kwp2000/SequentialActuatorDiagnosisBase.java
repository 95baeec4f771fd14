/*
 * Runs one step of a KWP2000 actuator sequential test or multiple test on a logical link and
 * exposes the outcome as job results. executeSync picks a subfunction from the test type and runs
 * start or next. It then runs a status check, stops the routine on any nonzero job status, and
 * finally decodes the measurement bytes from the check response. Fields carry state across calls:
 * routineStarted decides whether the routine must be stopped first, and sgtEndCode is compared
 * with the reported actuator code to detect the end of the sequence. When the check reports a
 * loaded job, sadCheck reads a memory area in chunks, rotates every byte and writes it back.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ActuatorDiagnosisCheck;
import de.daldazo.ecf.services.kwp2000.ActuatorDiagnosisNext;
import de.daldazo.ecf.services.kwp2000.ActuatorDiagnosisStart;
import de.daldazo.ecf.services.kwp2000.ActuatorDiagnosisStop;
import de.daldazo.ecf.services.kwp2000.RequestDownload;
import de.daldazo.ecf.services.kwp2000.RequestTransferExit;
import de.daldazo.ecf.services.kwp2000.RequestUpload;
import de.daldazo.ecf.services.kwp2000.TransferDataDownload;
import de.daldazo.ecf.services.kwp2000.TransferDataUpload;
import de.daldazo.ecf.utils.measurementvalue.MeasurementValues;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.SequentialActuatorDiagnosisModes2000;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basisklasse um den KWP2000-Ablauf fuer die Sequential Test bzw.
 * Multiple Test zu kapseln
 */
public class SequentialActuatorDiagnosisBase extends EcuComJobKWP2000 {

    private static final Log LOG = LogFactory.getLog(SequentialActuatorDiagnosisBase.class);
    /**
     * Caps the bytes handled per upload/download round in the memory loop of sadCheck; for
     * example, memorySize 2500 is processed in rounds of 1000, 1000 and 500.
     */
    private static final int MAX_NO_OF_CELLS = 1000; // hex 3E8

    // Konstanten fuer den gewuenschten Aktuator-Testtyp
    public static final class SADType {
        /**
         * Passed as mySADType to executeSync, which maps USE_SEQ_SAD_2 to subfunction 0x02 and
         * USE_SEQ_SAD_3 to 0x10; any other value ends the call with job status 5 before any
         * service is sent.
         */
        public static final int USE_SEQ_SAD_2 = 1; // SequentialTest
        public static final int USE_SEQ_SAD_3 = 2; // MultipleSequential

        /**
         * Private so this constants holder is never instantiated.
         */
        private SADType() {
        }
    }

    // Tester-Present-Nachrichten
    private static final byte[] PDU_TESTER_PRESENT_SEQ_ACT2 = {
            (byte) 0x31, (byte) 0xBA, (byte) 0x01, (byte) 0x02
    };
    /**
     * After a successful start on link protocols 3 and 4, executeSync writes one of these two PDUs
     * as CP_TesterPresentMessage, choosing by subFunctionPID (0x02 takes SEQ_ACT2, otherwise
     * SEQ_ACT3).
     */
    private static final byte[] PDU_TESTER_PRESENT_SEQ_ACT3 = {
            (byte) 0x31, (byte) 0xBA, (byte) 0x01, (byte) 0x10
    };
    /**
     * Written back as CP_TesterPresentMessage by sadStop on protocols 3 and 4 before the routine
     * is stopped.
     */
    private static final byte[] PDU_TESTER_PRESENT_NORMAL = {(byte) 0x3E};

    // Basis
    private byte[] transferedData = null;
    /**
     * Set by executeSync before any service call and passed to every start, check, next and stop
     * request, so the stop sent at the top of sadStart uses the subfunction of the current call.
     */
    private int subFunctionPID; // SubFunktion von Phasen 'Auswahl' bis 'Ausfuehrung abbrechen'
    /**
     * Set only when the start service succeeds and cleared whenever a stop is sent; it survives
     * between executeSync calls, so a new START or any error first stops the routine left running.
     */
    private boolean routineStarted = false;
    /**
     * Set by sadStart on a successful start and consumed at the end of executeSync, where it
     * triggers the tester-present message update.
     */
    private boolean setTesterPresent;
    /**
     * Job result; true only after evaluateMeasurementValues produced at least one value in the
     * current call.
     */
    private boolean measurementValuesAvailable;
    /**
     * Gates evaluateMeasurementValues: sadCheck sets it for the running, aborted, finished and
     * next-result states, and sadStop clears it, so nothing is decoded after a stop.
     */
    private boolean readMeasurementValue;
    /**
     * Info bytes from the latest successful check response; null after a start until a check fills
     * it.
     */
    private byte[] valueBuffer;
    // Job Results
    private int actuatorCode;
    /**
     * Values set in this class: 1 by default, 2 aborted, 3 ended through mode END/STOP, 4 selected
     * or finished, 5 running, 6 end code reached.
     */
    private int actuatorTestStatus;
    /**
     * Cleared at the start of each executeSync; the sequential-test path replaces it with the list
     * returned by the decoder, while the multiple-test path appends to it.
     */
    private List<IMeasurementValue> measurementValueList = new ArrayList<IMeasurementValue>();

    // Endcode des Stellglieddiagnose-Tests
    private int sgtEndCode = getLogicalLink().getActuatorEndCode();

    /**
     * Only hands the link to the superclass; all state starts at the field initialisers above.
     */
    protected SequentialActuatorDiagnosisBase(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Auswertung der Info-Bytes (Messwerte)
     */
    private void evaluateMeasurementValues(int mySADType) {
        // Decodes valueBuffer into measurementValueList, record by record for the multiple test or
        // as one block for the sequential test, then sets measurementValuesAvailable from the list
        // size.
        List<IMeasurementValue> myMeasurementValueList;
        byte[] tmpValueBuffer;
        int valueCount;
        int n, measValStart, tmpLen;

        // An early return keeps the false value that executeSync gave measurementValuesAvailable
        // at its start.
        if (!readMeasurementValue || valueBuffer == null || valueBuffer.length <= 0) {
            return; // Dekodierung hier nicht relevant
        }
        if (mySADType == SADType.USE_SEQ_SAD_3) {
            // Auswertung der Info-Bytes für SAD_MultipleTest
            measValStart = 0;
            // Index 0 is in range because the guard above already returned on an empty buffer.
            tmpLen = FrameworkUtils.unsignedByteToInt(valueBuffer[measValStart]);
            // Multiple-test records are laid out as a length byte followed by length-1 data bytes.
            // The length counts the length byte itself. Decoding stops at a length of 0xFF or 0,
            // at one running past the buffer end, or at the buffer end itself. For example,
            // [03 a b 02 c FF] yields the records {a b} and {c}.
            while (tmpLen != 0xFF && tmpLen != 0 && measValStart + tmpLen <= valueBuffer.length) {
                // Erstes Byte eines Satzes enthaelt dessen Laenge
                tmpValueBuffer = FrameworkUtils.datacopy(valueBuffer, measValStart + 1, tmpLen - 1);
                // A record whose length byte is 1 yields no data bytes; decoding then stops and
                // returns at once, keeping the values already appended.
                if (tmpValueBuffer == null || tmpValueBuffer.length == 0) {
                    return;
                }
                MeasurementValues measurementValues = new MeasurementValues();
                // Each record is decoded on its own and its values appended, so the list keeps the
                // record order of the buffer.
                myMeasurementValueList = measurementValues.computeMeasurementValues(3, 1, tmpValueBuffer);
                for (n = 0; n < myMeasurementValueList.size(); n++) {
                    measurementValueList.add(myMeasurementValueList.get(n));
                }
                measValStart += tmpLen;
                // Past the buffer end the next length reads as 0, which ends the loop; for
                // example, after the record [02 a] the offset equals the length 2 and tmpLen
                // becomes 0.
                tmpLen = (measValStart < valueBuffer.length) ? FrameworkUtils.unsignedByteToInt(valueBuffer[measValStart]) : 0;
            }
        } else {
            // Auswertung der Info-Bytes für SAD_SequentialTest
            valueCount = 0;
            // A first byte equal to one of these four values decodes exactly one value; otherwise
            // as many 3-byte blocks as fit, e.g. 7 bytes give 2 values and the last byte is
            // ignored.
            if (valueBuffer[0] == 0x5F || valueBuffer[0] == 0x6E || valueBuffer[0] == 0x6F || valueBuffer[0] == 0x76) {
                // Auswerten der Auswahl/Endcodes
                valueCount = 1;
            } else {
                // Auswerten der Messwerte: je Info-Baustein 3 Bytes
                valueCount = valueBuffer.length / 3; // Groesstmoegliche Anzahl
            }
            MeasurementValues measurementValues = new MeasurementValues();
            // Replaces the list object instead of appending to it.
            measurementValueList = measurementValues.computeMeasurementValues(3, valueCount, valueBuffer);
        }

        measurementValuesAvailable = measurementValueList.size() > 0;
    }

    /**
     * SG sequentiell/multisequentiell Test unabhängig vom eigtl. Testtyp
     *
     * @param mySADType Testtyp
     * @param mode      Modus (Start/Next, ...)
     */
    public void executeSync(int mySADType, int mode) {
        // Resets all job results so nothing from an earlier call leaks into this one; sadStart
        // later overrides actuatorCode and actuatorTestStatus with 0.
        actuatorCode = -1;
        setTesterPresent = false;
        actuatorTestStatus = 1;
        measurementValueList.clear();
        measurementValuesAvailable = false;
        setJobStatusCode(0); // Default-Response

        switch (mySADType) {
            case SADType.USE_SEQ_SAD_2:
                subFunctionPID = 0x02; // SADSequentialTest
                break;
            case SADType.USE_SEQ_SAD_3:
                subFunctionPID = 0x10; // SADMultipleTest
                break;
            default:
                // An unknown test type publishes status 5 and returns before any service call, so
                // no stop is sent and no values are decoded.
                setJobStatusCode(5); // Syntaxfehler
                setJobStatus();
                return;
        }

        // CHECK sends nothing here, so only sadCheck below runs. END and STOP set 901, which skips
        // sadCheck and lets sadStop turn the call into actuator status 3 with code -1.
        switch (mode) {
            case SequentialActuatorDiagnosisModes2000.START: // Start
                sadStart();
                break;
            case SequentialActuatorDiagnosisModes2000.NEXT: // Next
                sadNext();
                break;
            case SequentialActuatorDiagnosisModes2000.CHECK: // Check
                // Hier nicht relevant
                break;
            case SequentialActuatorDiagnosisModes2000.END: // SGT-Ende
                setJobStatusCode(901);
                break;
            case SequentialActuatorDiagnosisModes2000.STOP:
                setJobStatusCode(901); /* Explizit fehler ausloesen */
                break;
            default:
                LOG.error("Unbekannter Modus <" + mode + ">");
                setJobStatusCode(5); // Syntaxfehler
                break;
        }

        // The check runs only after a start or next without error, so its result describes the
        // routine just started or advanced.
        if (getJobStatusCode() == 0) {
            sadCheck();
        }

        // Any nonzero status goes through sadStop, including 900 set by sadCheck when the end code
        // is seen; sadStop resets 900 and 901 to 0 and fills the end-of-sequence results.
        if (getJobStatusCode() != 0) {
            sadStop();
        } else {
            // The tester-present message is changed only after a successful start and only on link
            // protocols 3 and 4; other protocols keep their current setting.
            if (setTesterPresent) {
                setTesterPresent = false;
                switch (getLogicalLink().getLogicalLinkProtocol()) {
                    case 3:
                    case 4:
                        // Lokale Pdu-Konstanten nutzen und direkt schreiben
                        if (subFunctionPID == 0x02) {
                            getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage", PDU_TESTER_PRESENT_SEQ_ACT2);
                        } else {
                            getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage", PDU_TESTER_PRESENT_SEQ_ACT3);
                        }
                        break;
                }
            }
        }

        // Runs after any stop; because sadStop clears readMeasurementValue, an error or
        // end-of-sequence call decodes no values.
        evaluateMeasurementValues(mySADType);
        setJobStatus();
    }

    /**
     * Modus: Auswahl
     *
     */
    private void sadStart() {
        // Stops a routine left running, resets the results, makes sure an end code is known and
        // then sends the start request.
        ActuatorDiagnosisStop stopDiag;
        ActuatorDiagnosisStart startDiag;


        // Initialisierungen, vor allem Stop der ggf. vorangegangenen Routine
        if (routineStarted) {
            // The flag is cleared before the stop request is created, so even a failed creation
            // leaves no routine marked as started.
            routineStarted = false;
            try {
                stopDiag = (ActuatorDiagnosisStop) getLogicalLink().createEcuComService("ActuatorDiagnosisStop");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCode(3); // Laufzeitfehler
                setJobStatus();
                return;
            }
            stopDiag.executeSync(subFunctionPID);
            setJobStatusCode(stopDiag.getServiceStatusCode());
        }

        // Fachliches: Auswahl des gewuenschten Tests
        measurementValueList.clear(); // Job-Result Liste der Messwerte loeschen
        measurementValuesAvailable = false;
        readMeasurementValue = false;
        valueBuffer = null;
        // Overrides the -1 and 1 set by executeSync, so a start that reaches the check reports 0/0
        // until the check sets its own values.
        actuatorCode = 0x0000;
        actuatorTestStatus = 0x0000;

        // Ggf. jobinitialisierung ausfuehren, um actuatorEndCode zu ermitteln
        sgtEndCode = getLogicalLink().getActuatorEndCode();
        if (sgtEndCode == 0x0000) {
            // Endcode nicht vorhanden
            SupportedFunctions supportedFunctions;
            try {
                supportedFunctions = (SupportedFunctions) getLogicalLink().createEcuComJob("SupportedFunctions");
                supportedFunctions.executeSync();
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                LOG.error("createEcuComJob SupportedFunctions failed");
                sgtEndCode = 0x04AB; // Hardcoded
            }
            // Re-read even after a failed job; the fallback set in the catch above is overwritten
            // here and only restored by the zero check below.
            sgtEndCode = getLogicalLink().getActuatorEndCode();
            if (sgtEndCode == 0x0000) {
                sgtEndCode = 0x04AB; // Hardcoded
            }
        }

        // 31 xx

        try {
            startDiag = (ActuatorDiagnosisStart) getLogicalLink().createEcuComService("ActuatorDiagnosisStart");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3); // Laufzeitfehler
            setJobStatus();
            return;
        }
        startDiag.executeSync(subFunctionPID);
        setJobStatusCode(2, startDiag.getServiceStatusCode()); // Am Jobstatuscode schon zu erkennen, dass Start-Service durchlaufen wurde
        // Only a successful start marks the routine as running and asks executeSync to update the
        // tester-present message.
        if (startDiag.getServiceStatusCode() == 0) {
            routineStarted = true;
            setTesterPresent = true;
        }
    }

    /**
     * Modus: Weiter
     */
    private void sadNext() {
        // Checks the routine first and sends next only when the check succeeded and the routine
        // state is not 0x01. While the routine is still running nothing is sent, and the following
        // sadCheck reports actuator status 5.
        ActuatorDiagnosisCheck checkDiag;
        ActuatorDiagnosisNext nextDiag;

        try {
            checkDiag = (ActuatorDiagnosisCheck) getLogicalLink().createEcuComService("ActuatorDiagnosisCheck");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3); // Laufzeitfehler
            setJobStatus();
            return;
        }
        checkDiag.executeSync(subFunctionPID);
        setJobStatusCode(checkDiag.getServiceStatusCode()); // Am Jobstatuscode schon zu erkennen, dass Check-Service durchlaufen wurde
        if (checkDiag.getServiceStatusCode() == 0 &&
                checkDiag.getRoutineState() != 0x01 // Routine laeuft nicht mehr
        ) {
            try {
                nextDiag = (ActuatorDiagnosisNext) getLogicalLink().createEcuComService("ActuatorDiagnosisNext");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCode(3); // Laufzeitfehler
                setJobStatus();
                return;
            }
            nextDiag.executeSync(subFunctionPID);
            setJobStatusCode(2, nextDiag.getServiceStatusCode()); // Am Jobstatuscode schon zu erkennen, dass Next-Service durchlaufen wurde
        }
    }

    /**
     * Modus: Status
     *
     */
    private void sadCheck() {
        // Reads the routine state and turns it into actuatorCode, actuatorTestStatus, the job
        // status and the readMeasurementValue flag. For state 0x09 it also sends next and checks
        // again; for state 0x08 it runs the memory read/rotate/write loop.
        ActuatorDiagnosisCheck checkDiag;
        ActuatorDiagnosisNext nextDiag;
        int dataCount;
        int memoryAddress, wValue, statusCode, routineStatus, address;
        int noOfCells, bytesPerBlock, recvCount, toCopy;
        boolean unlockData = false;
        byte[] dataToWrite;
        byte[] transferedDataBlock;
        RequestUpload requestUpload;
        TransferDataUpload upload;
        RequestTransferExit requestTransferExit;
        RequestDownload requestDownload;
        TransferDataDownload download;

        /* Aufruf des 'Check'-Services */
        try {
            checkDiag = (ActuatorDiagnosisCheck) getLogicalLink().createEcuComService("ActuatorDiagnosisCheck");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3); // Laufzeitfehler
            setJobStatus();
            return;
        }
        checkDiag.executeSync(subFunctionPID);
        setJobStatusCode(checkDiag.getServiceStatusCode()); // Am Jobstatuscode schon zu erkennen, dass Check-Service durchlaufen wurde
        if (checkDiag.getServiceStatusCode() == 0) {
            // Stored before the state is evaluated, so valueBuffer is replaced even for states
            // whose bytes will not be decoded.
            valueBuffer = checkDiag.getValueBuffer();
            routineStatus = checkDiag.getRoutineState();
            switch (routineStatus) {
                case 0x01:
                    // Status Laufend ! -> Nachricht
                    readMeasurementValue = true;
                    actuatorCode = -1;
                    actuatorTestStatus = 0x0005;
                    break;

                case 0x02:
                    // Status Abgebrochen ! -> Nachricht
                    readMeasurementValue = true;
                    actuatorCode = -1;
                    actuatorTestStatus = 0x0002;
                    break;

                case 0x03:
                    // Aktuator wurde angewählt -> Nachricht
                    readMeasurementValue = false;
                    wValue = checkDiag.getActuatorCode();
                    measurementValuesAvailable = false;
                    actuatorCode = wValue;
                    // Selecting the end code yields job status 900; executeSync then runs sadStop,
                    // which stops the routine and reports actuator status 6 with the end code.
                    if (actuatorCode == sgtEndCode) {
                        setJobStatusCode(900); // Explizit reset
                    } else {
                        actuatorTestStatus = 0x0004;
                    }
                    break;

                case 0x04:
                    // Status Test gesperrt !
                    setJobStatusCode(71);
                    break;

                case 0x05:
                    // Status Fertig-> Nachricht
                    readMeasurementValue = true;
                    actuatorCode = -1;
                    actuatorTestStatus = 0x0004;
                    break;

                case 0x08:
                    // Es wurde ein Auftrag geladen ! -> fachliches Handling
                    readMeasurementValue = false;
                    // Only marks the loaded job; the memory transfer runs after the switch and
                    // only while the job status is still 0.
                    unlockData = true;
                    measurementValuesAvailable = false;
                    LOG.info("Testroutine entschluesseln");
                    // Unten im Anschluss an das Entsperren durchlaufen lassen
                    break;

                case 0x09:
                    // Result fertig: naechsten Schritt anfordern und erneut pruefen
                    wValue = checkDiag.getActuatorCode();
                    actuatorCode = wValue;
                    if (actuatorCode == sgtEndCode) {
                        setJobStatusCode(900); // Explizit reset
                        break;
                    }

                    try {
                        nextDiag = (ActuatorDiagnosisNext) getLogicalLink().createEcuComService("ActuatorDiagnosisNext");
                    } catch (EcuComException e) {
                        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                        setJobStatusCode(3); // Laufzeitfehler
                        setJobStatus();
                        return;
                    }
                    nextDiag.executeSync(subFunctionPID);
                    setJobStatusCode(4, nextDiag.getServiceStatusCode()); // Am Jobstatuscode schon zu erkennen, dass Next-Service durchlaufen wurde

                    // The second check reuses the same service object, and only a successful one
                    // replaces valueBuffer and enables decoding.
                    if (nextDiag.getServiceStatusCode() == 0) {
                        /* Check-Service erneut aufrufen */
                        checkDiag.executeSync(subFunctionPID);
                        setJobStatusCode(5, checkDiag.getServiceStatusCode()); // Am Jobstatuscode schon zu erkennen, dass Check-Service durchlaufen wurde
                        if (checkDiag.getServiceStatusCode() == 0) {
                            valueBuffer = checkDiag.getValueBuffer();
                            readMeasurementValue = true;
                            routineStatus = checkDiag.getRoutineState();
                            switch (routineStatus) {

                                case 0x01:
                                    /* Status Laufend ! */
                                    actuatorTestStatus = 0x0005;
                                    break;

                                case 0x02:
                                    /* Status Abgebrochen ! */
                                    actuatorTestStatus = 0x0002;
                                    break;

                                case 0x04:
                                    /* Status Test gesperrt ! */
                                    setJobStatusCode(71);
                                    break;

                                case 0x05:
                                    /* Status Fertig */
                                    actuatorTestStatus = 0x0004;
                                    break;

                                default:
                                    // An unknown state after the second check yields job status
                                    // 70, which makes executeSync stop the routine.
                                    setJobStatusCode(70); // Fehler
                                    LOG.error("Unbekannter Status=" + routineStatus);
                            }
                        }
                    }
                    break;
                default:
                    // Any state not listed above, e.g. 0x06, gives job status 70 and a stop in
                    // executeSync.
                    setJobStatusCode(70);
            }
        }

        // Runs only after a check with state 0x08 and status 0. Each round reads up to
        // MAX_NO_OF_CELLS bytes at the address, closes the upload, then writes the rotated bytes
        // back to the same address and closes the download. actuatorTestStatus is set to 4 after
        // the loop whatever its outcome.
        if (getJobStatusCode() == 0 && unlockData) {
                // Daten muessen SG-kompatibel entschluesselt werden

                /* Daten */
                memoryAddress = checkDiag.getMemoryAddress();
                /* Laenge */
                int memorySize = checkDiag.getMemorySize();

                /* Einlesen, soweit noch Daten vorliegen UND die Jobstatus weiterhin OK */
                dataCount = 0;
                // Advances only after a fully successful round; any error sets a nonzero status
                // and ends the loop, and a memorySize of 0 runs no round at all.
                while (dataCount < memorySize && getJobStatusCode() == 0) {
                    address = memoryAddress + dataCount;
                    noOfCells = memorySize - dataCount;
                    bytesPerBlock = 0;
                    transferedData = null;
                    // Clamping keeps each round within MAX_NO_OF_CELLS; the last round takes the
                    // remainder.
                    if (noOfCells > MAX_NO_OF_CELLS) {
                        noOfCells = MAX_NO_OF_CELLS;
                    }

                    /* Zunaechst: RequestUpload */
                    if (getJobStatusCode() == 0) {
                        try {
                            requestUpload = (RequestUpload) getLogicalLink().createEcuComService("RequestUpload");
                        } catch (EcuComException e) {
                            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                            setJobStatusCode(3); // Laufzeitfehler
                            return;
                        }
                        requestUpload.executeSync(address, noOfCells);
                        statusCode = requestUpload.getServiceStatusCode();
                        if (statusCode != 0) {
                            setJobStatusCode(5, statusCode);
                        } else {
                            // Byteanzahl erhalten, die in 1 Block uebermittelt wird
                            bytesPerBlock = (byte) requestUpload.getBytesPerBlock();
                        }
                    }

                    /* Auslesen der noOfCells Bytes */
                    if (getJobStatusCode() == 0) {
                        // recvCount grows by at most the bytes still wanted, so the loop ends once
                        // it reaches noOfCells; e.g. noOfCells 300 with 254-byte blocks ends after
                        // adding 254 and then 46.
                        for (recvCount = 0; recvCount < noOfCells && getJobStatusCode() == 0; ) {
                            // TransferDataUpload(s) senden, bis noOfCells Bytes empfangen sind oder ein Fehler auftritt
                            transferedDataBlock = null;
                            try {
                                upload = (TransferDataUpload) getLogicalLink().createEcuComService("TransferDataUpload");
                            } catch (EcuComException e) {
                                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                                return;
                            }
                            upload.executeSync(noOfCells);
                            statusCode = upload.getServiceStatusCode();
                            if (statusCode != 0) {
                                setJobStatusCode(6, statusCode);
                            } else {
                                transferedDataBlock = upload.getTransferedData();
                                toCopy = transferedDataBlock.length;
                                if (noOfCells - recvCount < toCopy) {
                                    toCopy = noOfCells - recvCount;
                                }
                                // Teil in der Konkatenation mit raufnehmen
                                if (transferedData != null) {
                                    transferedData = FrameworkUtils.concatByteArray(transferedData, transferedDataBlock);
                                } else {
                                    transferedData = transferedDataBlock;
                                }
                                recvCount += toCopy;
                            }
                        }
                    }

                    /* RequestTransferExit */
                    if (getJobStatusCode() == 0) {
                        try {
                            requestTransferExit = (RequestTransferExit) getLogicalLink().createEcuComService("RequestTransferExit");
                        } catch (EcuComException e) {
                            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                            return;
                        }
                        // Closes the upload before a download is requested for the same address.
                        requestTransferExit.executeSync();
                        statusCode = requestTransferExit.getServiceStatusCode();
                        if (statusCode != 0) {
                            setJobStatusCode(7, statusCode);
                        }
                    }

                    /* Zunaechst: RequestDownload */
                    if (getJobStatusCode() == 0) {
                        try {
                            requestDownload = (RequestDownload) getLogicalLink().createEcuComService("RequestDownload");
                        } catch (EcuComException e) {
                            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                            return;
                        }
                        // Requests a download of the same noOfCells bytes at the address just
                        // read.
                        requestDownload.executeSync(address, 0, noOfCells);
                        statusCode = requestDownload.getServiceStatusCode();
                        if (statusCode != 0) {
                            setJobStatusCode(8, statusCode);
                        } else {
                            // Byteanzahl erhalten, die in 1 Block uebermittelt wird
                            bytesPerBlock = requestDownload.getBytesPerBlock();
                            // The block size reported by the ECU is capped at 62 bytes per
                            // transfer request.
                            if (bytesPerBlock > 62) { // Upper limit
                                bytesPerBlock = 62;
                            }
                        }
                    }

                    /* Jetzt transferedData senden (max. bytesPerBlock Bytes pro Block/Request) */
                    if (getJobStatusCode() == 0) {
                        // Vorher: jedes Byte um ein Bit nach links rotieren (Bit7 wird Bit0)
                        dataToWrite = new byte[transferedData.length];
                        // Rotates each byte left by one bit, e.g. 0x81 becomes 0x03 and 0x40
                        // becomes 0x80.
                        for (int dataPos = 0; dataPos < transferedData.length; dataPos++) {
                            int dataByteBit0 = (FrameworkUtils.unsignedByteToInt(transferedData[dataPos]) >> 7) & 0x01;
                            int dataByteBit1bis7 = (FrameworkUtils.unsignedByteToInt(transferedData[dataPos]) << 1) & 0xFE;
                            dataToWrite[dataPos] = (byte) (dataByteBit0 | dataByteBit1bis7);
                        }

                        try {
                            download = (TransferDataDownload) getLogicalLink().createEcuComService("TransferDataDownload");
                        } catch (EcuComException e) {
                            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                            return;
                        }
                        // Sends the whole rotated buffer, split by the service into blocks of at
                        // most bytesPerBlock bytes.
                        download.executeSync(dataToWrite, noOfCells, bytesPerBlock);
                        statusCode = download.getServiceStatusCode();
                        if (statusCode != 0) {
                            setJobStatusCode(3, statusCode);
                        }
                    }

                    /* RequestTransferExit */
                    if (getJobStatusCode() == 0) {
                        try {
                            requestTransferExit = (RequestTransferExit) getLogicalLink().createEcuComService("RequestTransferExit");
                        } catch (EcuComException e) {
                            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                            return;
                        }
                        requestTransferExit.executeSync();
                        statusCode = requestTransferExit.getServiceStatusCode();
                        if (statusCode != 0) {
                            setJobStatusCode(4, statusCode);
                            // The nonzero status set here ends the while loop at its condition, so
                            // dataCount is not advanced for the failed round.
                            continue;
                        }
                        // The round counts as done only after both transfer exits succeeded.
                        dataCount += noOfCells;
                    }
                }
                // Ende des (Entschluesselungs-/Daten)-Blocks

                // Status: Fertig
                actuatorTestStatus = 0x0004;
        }
    }

    /**
     * Modus: Stop
     */
    private void sadStop() {
        // Restores the normal tester-present message, stops a running routine, then turns the
        // end-of-sequence codes 900 and 901 into job status 0 with their actuator results.
        ActuatorDiagnosisStop stopDiag;

        // Cleared first so executeSync decodes no values after any stop.
        readMeasurementValue = false;
        if (routineStarted) {
            // Only protocols 3 and 4 had their tester-present message changed on start, so only
            // they get it restored here.
            switch (getLogicalLink().getLogicalLinkProtocol()) {
                case 3:
                case 4:
                    // Lokale Pdu-Konstanten nutzen und direkt schreiben
                    getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage", PDU_TESTER_PRESENT_NORMAL);
                    break;
            }
            try {
                stopDiag = (ActuatorDiagnosisStop) getLogicalLink().createEcuComService("ActuatorDiagnosisStop");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCode(3); // Laufzeitfehler
                setJobStatus();
                return;
            }
            stopDiag.executeSync(subFunctionPID);
            routineStarted = false;
            // A failing stop is recorded only when the job is not at 900 or 901, so the
            // end-of-sequence handling below still runs after a failed stop.
            if (getJobStatusCode() != 900 && getJobStatusCode() != 901 && // 'SGT-Ende', wird vorher und nachher gesetzt
                    stopDiag.getServiceStatusCode() != 0) {
                setJobStatusCode(8, stopDiag.getServiceStatusCode()); // Am Jobstatuscode schon zu erkennen, dass Stop-Service durchlaufen wurde
            }
        }
        // Applies even when no routine was running; in that case the status comes from sadCheck
        // only.
        if (getJobStatusCode() == 900) { // 'SGT-Ende'
            setJobStatusCode(0);
            measurementValuesAvailable = false;
            actuatorCode = sgtEndCode; // Test-/Aktuatorcode
            actuatorTestStatus = 0x0006;
        }
        // Also reached when mode END or STOP is used without a running routine, which reports
        // status 3 with code -1 and job status 0.
        if (getJobStatusCode() == 901) { // 'SGT-Ende', Errorfall
            setJobStatusCode(0);
            measurementValuesAvailable = false;
            actuatorCode = -1;
            actuatorTestStatus = 0x0003;
        }
    }

    /* Getter und Setter */
    @JobResult
    public int getActuatorCode() {         // ucActuatorCode
        return actuatorCode;
    }

    @JobResult
    public int getActuatorTestStatus() {    // xActuatorTestStatus
        return actuatorTestStatus;
    }

    @JobResult
    public List<IMeasurementValue> getMeasurementValueList() {
        // Returns the live list, which the next executeSync clears or replaces.
        return measurementValueList;
    }

    @JobResult
    public boolean isMeasurementValuesAvailable() {
        return measurementValuesAvailable;
    }

    /**
     * Hilfsfunktionen fuer Ecom / neue Treiber
     *
     * @param index Index des Messwerts
     * @return MeasurementValue
     */
    @JobResult
    public IMeasurementValue getMeasurementValue(int index) {
        // An index outside 0 to getResultSets() - 1 makes the list throw
        // IndexOutOfBoundsException.
        return measurementValueList.get(index);
    }

    public int getResultSets() {
        // Number of values decoded in the latest call; 0 after a start, an error or an end of
        // sequence.
        return (measurementValueList.size());
    }
}
