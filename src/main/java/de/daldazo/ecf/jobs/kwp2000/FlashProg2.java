/*
 * Reads a flash file through SgoParser to get a short software version, an estimated flash
 * duration and up to eight precondition codes, then reads the ECU's flash state and derives
 * combined results from both. executeSync resets every result field, runs calculateSgoData (which
 * uses loadFlashFile), and only while the job status is still 0 calls doService1A and/or
 * doService22 and then calculateFlashStateValues. The link's shared S22 object keeps a flag
 * (getService22x114) across job runs that decides which read service is used, and doService1A can
 * switch it to 1 so doService22 runs in the same call. The getters return the fields as left by
 * the last executeSync.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadFlashStatusS22;
import de.daldazo.ecf.utils.flashfileparser.FlashFileConstants;
import de.daldazo.ecf.utils.flashfileparser.KwpIdent;
import de.daldazo.ecf.utils.flashfileparser.KwpSequence;
import de.daldazo.ecf.utils.flashfileparser.SgoParser;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IFlashProg2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Dieser KWP Job liest die Daten eines Flashfiles (Softwareversion, Programmierdauer, Vorbedingungen) und den
 * Flashstatus des Steuergeraets (ueber Dienst 1A oder 22).
 */
public class FlashProg2 extends EcuComJobKWP2000 implements IFlashProg2 {

    // Logging via apache commons logging
    private static final Log LOG = LogFactory.getLog(FlashProg2.class);

    // Korrekturfaktor -> fuer Programmierdauer
    private static final int KORREKTUR_FAKTOR_PROG_DAUER = 600;

    /**
     * Job factory method.
     *
     * @param parentLogicalLink the logical link that hosts this job.
     * @throws EcuComException
     */
    protected FlashProg2(final EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    // Job control flags and structures
    private String newSoftwareVersion;
    /**
     * Total data size of all flash blocks divided by KORREKTUR_FAKTOR_PROG_DAUER with integer
     * division; for example 130000 bytes / 600 gives 216.
     */
    private int flashDuration;
    /**
     * The four ECU status bytes packed into one int by calculateFlashStateValues.
     */
    private int flashStateRaw;
    private int programmingState;
    private int inconsistencyBit;
    private int programmingAttempts;
    private int successfullProgrammingAttempts;
    private int programmingPreconditions;
    /**
     * Precondition codes parsed from the first KWP sequence, indexed by bit position 0..7 of
     * programmingPreconditions.
     */
    private int[] preconditionsArrayFromSGO;
    /**
     * Compacted list of the codes whose bits are set in programmingPreconditions, read 1-based by
     * getPrecondition; slots past numberOfPreconditions stay 0.
     */
    private int[] preconditionsArray;
    private int numberOfPreconditions;
    /**
     * Stays 1 when the ECU is not queried; otherwise calculateFlashStateValues sets 3, 2 or 4.
     */
    private int updateProgramming;
    /**
     * Filled only when initializeKWP fails in loadFlashFile.
     */
    private String databaseError = "";

    /**
     * Creates, initializes and executes the service ReadFlashStatus
     */
    protected void doService1A() {
        // If the service cannot be created, the status is set to 3 and nothing is read.
        de.daldazo.ecf.services.kwp2000.ReadFlashStatus readFlashStatus;
        try {
            readFlashStatus = (de.daldazo.ecf.services.kwp2000.ReadFlashStatus) getLogicalLink().createEcuComService(
                    "ReadFlashStatus");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            setJobStatus();
            return;
        }
        readFlashStatus.executeSync();
        setJobStatusCode(readFlashStatus.getServiceStatusCode());
        if (readFlashStatus.getServiceStatusCode() == 0) {
            // A positive answer stores 0 in the shared flag, so the next run reads with 1A again.
            getLogicalLink().getS22().setService22x114(0);
            programmingState = readFlashStatus.getProgrammingState();
            programmingAttempts = readFlashStatus.getProgrammingAttempts();
            successfullProgrammingAttempts = readFlashStatus.getSuccessfullProgrammingAttempts();
            programmingPreconditions = readFlashStatus.getProgrammingPreconditions();
        } else {
            byte[] respMsgBytes = readFlashStatus.getCollectedResponseMessageBytes();
            // Only negative responses (first byte 0x7F) change the flag; the response code is
            // taken from byte 2.
            if (respMsgBytes != null && respMsgBytes.length > 0 && respMsgBytes[0] == (byte) 0x7F) {
                int respCode = FrameworkUtils.unsignedByteToInt(respMsgBytes[2]);
                // The switch to service 22 needs two consecutive negative answers: flag 0 becomes
                // -1 on the first, and only from -1 does code 0x11 or 0x90 set it to 1.
                if (getLogicalLink().getS22().getService22x114() == -1) {
                    if (respCode == 0x11 || respCode == 0x90) { // 1A not supported: switch to service 22, return OK
                        getLogicalLink().getS22().setService22x114(1);
                        // Forcing status 0 lets executeSync carry on, and because the flag is now
                        // 1, doService22 runs right after and sets the real status.
                        setJobStatusCode(0);
                    }
                } else if (getLogicalLink().getS22().getService22x114() == 0) {
                    getLogicalLink().getS22().setService22x114(-1);
                }
            }
        }
    }

    /**
     * Creates, initializes and executes the service ReadFlashStatusS22
     */
    protected void doService22() {

        ReadFlashStatusS22 readFlashStatusS22;
        try {
            readFlashStatusS22 = (ReadFlashStatusS22) getLogicalLink().createEcuComService("ReadFlashStatusS22");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            LOG.error("createEcuComService ReadECUIdentification2S22 failed");
            // Laufzeitfehler-Status setzen
            setJobStatusCode(3);
            setJobStatus();
            return;
        }
        readFlashStatusS22.executeSync();
        setJobStatusCode(readFlashStatusS22.getServiceStatusCode());
        // The state fields are copied only on success; otherwise they keep the zeros set by
        // executeSync.
        if (getJobStatusCode() == 0) {
            programmingState = readFlashStatusS22.getProgrammingState();
            programmingAttempts = readFlashStatusS22.getProgrammingAttempts();
            successfullProgrammingAttempts = readFlashStatusS22.getSuccessfullProgrammingAttempts();
            programmingPreconditions = readFlashStatusS22.getProgrammingPreconditions();
        }

    }

    /**
     * Calculates Raw-Value, inconsistencyBit, preconditions, numberOfPreconditions and updateProgramming
     */
    protected void calculateFlashStateValues() {

        // Each part is expected to be 0..255 so the parts do not overlap; for example state 0x12,
        // attempts 3, successful 2, preconditions 0x05 give 0x12030205.
        flashStateRaw = (programmingState << 24) + (programmingAttempts << 16) + (successfullProgrammingAttempts << 8)
                + programmingPreconditions;

        // Bit 7 of the programming state becomes the inconsistency flag.
        if ((programmingState & 0x80) > 0) {
            inconsistencyBit = 1;
        } else {
            inconsistencyBit = 0;
        }

        // Bit i of programmingPreconditions selects preconditionsArrayFromSGO[i]; for 0x05 (bits 0
        // and 2) the result is [code0, code2] with numberOfPreconditions 2. Both arrays must be
        // allocated before this runs.
        numberOfPreconditions = 0;
        int mask = 0x01;
        for (int i = 0; i < 8; i++) {
            if ((programmingPreconditions & mask) > 0) {
                preconditionsArray[numberOfPreconditions] = preconditionsArrayFromSGO[i];
                numberOfPreconditions++;
            }
            mask = mask << 1;
        }

        // Bits 2 or 3 of the state take priority: state 0x04 with preconditions 0x01 still gives
        // 3; without them any set precondition bit gives 2, and none gives 4.
        if ((programmingState & 0x0C) > 0) {
            updateProgramming = 3;
        } else if (programmingPreconditions > 0) {
            updateProgramming = 2;
        } else {
            updateProgramming = 4;
        }
    }

    /**
     * Loads a FlashFile into a SgoParser instance
     *
     * @param filename filename
     * @return an instance of SgoParser
     */
    protected SgoParser loadFlashFile(final String filename) {
        SgoParser myParser = null;
        LOG.info("loadFlashFile: myParser == null");
        myParser = new SgoParser();
        // On a parser error the job reports status 94 with the mapped database error text and
        // returns null.
        int res = myParser.initializeKWP(filename);
        if (res != FlashFileConstants.KWP_ERR_NO_ERROR) {
            databaseError = FlashFileConstants.getDatabaseErrorFromKwpError(res);
            setJobStatusCode(94); // Returning
            // database error
            setJobStatus();
            return null;
        }
        // Sequences and data blocks are numbered from 1.
        myParser.setCurrentKWPSequence(1);

        // Logging
        LOG.info("==============================================");
        LOG.info("SA2               = " + myParser.getKWPSA2());
        LOG.info("SA2Hex            = " + FrameworkUtils.byteArrayToHexString(myParser.getKWPSA2Hex()));
        LOG.info("KWPSequenceCount  = " + myParser.getKWPSequenceCount());
        LOG.info("KWPDataBlockCount = " + myParser.getKWPDataBlockCount());
        // Visits blocks 1 to the block count inclusive, only for logging.
        for (int i = 1; i < 1 + myParser.getKWPDataBlockCount(); i++) {
            myParser.setCurrentKWPDataBlock(i);
            // Logging
            LOG.info("==============================================");
            LOG.info("DataStartAdr      = " + myParser.getKWPDataStartAdr());
            LOG.info("DataSize          = " + myParser.getKWPDataSize());
            LOG.info("DecompDataSize    = " + myParser.getKWPDecompDataSize());
            LOG.info("CheckStartAdr     = " + myParser.getKWPCheckStartAdr());
            LOG.info("CheckEndAdr       = " + myParser.getKWPCheckEndAdr());
            LOG.info("EraseStartAdr     = " + myParser.getKWPEraseStartAdr());
            LOG.info("EraseEndAdr       = " + myParser.getKWPEraseEndAdr());
            LOG.info("Checksum          = " + myParser.getKWPChecksum());
            LOG.info("DataFormat        = " + myParser.getKWPDataFormat());
            LOG.info("DataBlockSize     = " + myParser.getKWPDataBlockSize(i));

        }
        return myParser;
    }

    /**
     * Calculates the duration of the flashing process and the preconditions
     *
     * @param filename filename
     */
    protected void calculateSgoData(final String filename) {
        SgoParser sgoParser = loadFlashFile(filename);
        if (sgoParser == null) {
            // Overrides the 94 set in loadFlashFile, so the job ends with status 5 while
            // databaseError keeps its text.
            setJobStatusCode(5);
            return;
        }

        KwpIdent firstIdent = sgoParser.getFirstKWPIdent();
        if (firstIdent == null) {
            // databaseError stays empty on this path.
            setJobStatusCode(94); // Returning
            // database error
            return;
        }
        newSoftwareVersion = firstIdent.getSwVersionShort();

        int myBytesToWriteTotal = 0;
        for (int i = 1; i < 1 + sgoParser.getKWPDataBlockCount(); i++) {
            sgoParser.setCurrentKWPDataBlock(i);
            myBytesToWriteTotal += sgoParser.getKWPDataSize();
        }
        // The loop leaves the parser on the last block, so it is set back to block 1.
        sgoParser.setCurrentKWPDataBlock(1); // reset to the first data block

        flashDuration = myBytesToWriteTotal / KORREKTUR_FAKTOR_PROG_DAUER;

        // preconditions
        KwpSequence seq = sgoParser.getFirstKWPSequence();
        // Without a sequence the zeroed array from executeSync is kept and the ECU is still
        // queried.
        if (seq == null) {
            return;
        }

        preconditionsArrayFromSGO = new int[8]; // max. 8 preconditions
        String[] reiPStatBits = seq.getReiPStatBits();
        // A null list gives no codes; at most eight strings are used and any beyond are ignored.
        int numberOfReiPStatBits = reiPStatBits == null ? 0 : Math.min(8, reiPStatBits.length);
        for (int i = 0; i < numberOfReiPStatBits; i++) {
            preconditionsArrayFromSGO[i] = FrameworkUtils.hexStringToInt(reiPStatBits[i]);
        }

    }

    public void executeSync(final String filename) {

        if (JobLogger.isActive()) {
            LOG.info("JOB: FlashProg2");
            LOG.info("   Argument 'filename' = " + filename);
        }

        // Objekte für Job-Results initialisieren
        newSoftwareVersion = "";
        // Every result is reset so nothing from a previous run leaks into this one.
        flashDuration = 0;
        flashStateRaw = 0;
        programmingState = 0;
        inconsistencyBit = 0;
        programmingAttempts = 0;
        successfullProgrammingAttempts = 0;
        programmingPreconditions = 0;
        numberOfPreconditions = 0;
        updateProgramming = 1;
        databaseError = "";

        // Allocated before calculateSgoData, which may replace preconditionsArrayFromSGO, and
        // required by calculateFlashStateValues, which writes into preconditionsArray.
        preconditionsArray = new int[8];
        preconditionsArrayFromSGO = new int[8];

        setJobStatusCode(0);

        calculateSgoData(filename);

        // The ECU is queried only when the flash file was read without error.
        if (getJobStatusCode() == 0) {

            if (getLogicalLink().getS22().getService22x114() != 1) {
                LOG.info("doService1A");
                doService1A();
            }

            // A separate check rather than else, so a switch to 1 made inside doService1A takes
            // effect in this same run.
            if (getLogicalLink().getS22().getService22x114() == 1) {
                LOG.info("doService22");
                doService22();
            }

            // Also runs after a failed service read, using the zeroed fields, which yields
            // updateProgramming 4.
            calculateFlashStateValues();
        }

        setJobStatus();

    }

    public String getNewSoftwareVersion() {
        return newSoftwareVersion;
    }

    public int getFlashDuration() {
        return flashDuration;
    }

    public int getFlashStateRaw() {
        return flashStateRaw;
    }

    public int getProgrammingState() {
        return programmingState;
    }

    public int getInconsistencyBit() {
        return inconsistencyBit;
    }

    public int getProgrammingAttempts() {
        return programmingAttempts;
    }

    public int getSuccessfullProgrammingAttempts() {
        return successfullProgrammingAttempts;
    }

    /**
     * Reports only whether any precondition bit is set: 998 for none, 999 otherwise, whichever
     * bits they are.
     */
    public int getPreconditions() {
        if (programmingPreconditions == 0) {
            return 998;
        }
        return 999;
    }

    public int getNumberOfPreconditions() {
        return numberOfPreconditions;
    }

    @Override
    public int getPrecondition1() {
        return getPrecondition(1);
    }

    @Override
    public int getPrecondition2() {
        return getPrecondition(2);
    }

    @Override
    public int getPrecondition3() {
        return getPrecondition(3);
    }

    @Override
    public int getPrecondition4() {
        return getPrecondition(4);
    }

    @Override
    public int getPrecondition5() {
        return getPrecondition(5);
    }

    @Override
    public int getPrecondition6() {
        return getPrecondition(6);
    }

    @Override
    public int getPrecondition7() {
        return getPrecondition(7);
    }

    @Override
    public int getPrecondition8() {
        return getPrecondition(8);
    }

    /**
     * Index is 1-based; indexes outside 1..array length, or a call before any executeSync (array
     * null), return 0.
     */
    private int getPrecondition(final int i) {
        if (i > 0 && preconditionsArray != null && preconditionsArray.length >= i) {
            return preconditionsArray[i - 1];
        }
        return 0;
    }

    public int getUpdateProgramming() {
        return updateProgramming;
    }

    public String getDatabaseError() {
        return databaseError;
    }

}
