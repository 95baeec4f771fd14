/*
 * Reads an ECU's flash status: programming state, attempt counters, preconditions, and, where
 * available, a fingerprint and flash date. executeSync resets all results, then uses the
 * service22x114 flag on the logical link's S22 object to choose between doService1A, doService22
 * or both in sequence. doService1A updates that flag from the service outcome, so executeSync's
 * second check sees the new value and the next run on the same link follows the same path.
 * responseFormat records how far the reading got, from -1 (nothing read) up to 3 (fingerprint and
 * date).
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadDataById;
import de.daldazo.ecf.services.kwp2000.ReadFlashStatusS22;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadFlashStatus;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Job reads the following information: programming state, programming attempts, successful programming attempts, programming preconditions,
 * fingerprint and flash date.
 * <p>
 * Depending on the lifetime cycle flag for 2Xs114 held by the logical link, the information is read either with service 1A (ReadFlashStatus) or with
 * ReadFlashStatusS22 followed by ReadDataById requests for F1A5 and F15A.
 */
public class ReadFlashStatus extends EcuComJobKWP2000 implements IReadFlashStatus {

    private static final Log LOG = LogFactory.getLog(ReadFlashStatus.class);

    protected ReadFlashStatus(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Counters and state are copied unchanged from whichever service succeeded; executeSync resets
     * them to 0 first, so a failed run reports zeros.
     */
    private int programmingState;
    private int programmingAttempts;
    private int successfullProgrammingAttempts;
    private int programmingPreconditions;
    /**
     * In the 1A path this holds whatever the service returned, even an invalid fingerprint; in the
     * S22 path it is set only when isValid() is true.
     */
    private Fingerprint fingerprint;
    private String flashDate;
    /**
     * -1 means nothing was read; 1 means only the counters were read; 2 adds a valid fingerprint;
     * 3 adds a flash date.
     */
    private int responseFormat;

    /**
     * Reads the flash status with service 1A.
     */
    public void doService1A() {

        // Instanz Service erzeugen
        de.daldazo.ecf.services.kwp2000.ReadFlashStatus readFlashStatus;
        try {
            // The service is looked up by name on the logical link and cast to the 1A service
            // class. If creation fails, the job status becomes 3 and the flag is left unchanged,
            // so executeSync still runs doService22 unless the flag is 0.
            readFlashStatus = (de.daldazo.ecf.services.kwp2000.ReadFlashStatus) this.getLogicalLink().createEcuComService("ReadFlashStatus");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            this.setJobStatusCode(3);
            this.setJobStatus();
            return;
        }

        // Aufruf sync
        readFlashStatus.executeSync();

        // Fehlerbehandlung
        this.setJobStatusCode(readFlashStatus.getServiceStatusCode());

        // Job-Status setzen
        if (readFlashStatus.getServiceStatusCode() == 0) {
            // LifeTime Cycle set Service was executed
            this.getLogicalLink().getS22().setService22x114(0);

            // The flag was just set to 0, which makes executeSync skip doService22 in this run and
            // skip it in later runs on this link until a negative response changes the flag again.
            this.programmingState = readFlashStatus.getProgrammingState();
            this.programmingAttempts = readFlashStatus.getProgrammingAttempts();
            this.successfullProgrammingAttempts = readFlashStatus.getSuccessfullProgrammingAttempts();
            this.programmingPreconditions = readFlashStatus.getProgrammingPreconditions();
            this.responseFormat = 1;

            this.fingerprint = readFlashStatus.getFingerprint();
            // The format rises to 2 only for a non-null, valid fingerprint, and to 3 only when a
            // flash date was also returned; a date without a valid fingerprint is ignored.
            if (readFlashStatus.getFingerprint() != null && readFlashStatus.getFingerprint().isValid()) {
                this.responseFormat = 2;
                if (readFlashStatus.getFlashDate() != null) {
                    this.responseFormat = 3;
                    // Any character outside ASCII in the date is replaced by '?' before it is
                    // stored.
                    this.flashDate = FrameworkUtils.replaceNonAsciiChars(readFlashStatus.getFlashDate(), (int) '?');
                }
            }

        }
        else {
            // Failure path: the service status code is already stored in the job status, and only
            // a negative response (first byte 127) can change the flag or the status.
            byte[] respMsgBytes = readFlashStatus.getCollectedResponseMessageBytes();
            if ((respMsgBytes != null) && (respMsgBytes.length > 0)) {
                // 0x7F: negative response
                if (respMsgBytes[0] == 127) {
                    // The third response byte is read as an unsigned value, so a byte of 0x90
                    // gives 144 rather than -112.
                    int respCode = FrameworkUtils.unsignedByteToInt(respMsgBytes[2]);
                    // Check LifeTime Cycle entry of 2Xs114
                    if (this.getLogicalLink().getS22().getService22x114() == -1) {
                        // With the flag at -1, codes 17 and 144 switch the link to S22 mode (flag
                        // 1) and clear the job status to 0, so doService22 runs next. Any other
                        // code leaves the flag at -1, and doService22 still runs.
                        if (respCode == 17 || respCode == 144) {
                            this.getLogicalLink().getS22().setService22x114(1);
                            this.setJobStatusCode(0);
                        }
                    }
                    else {
                        // If 1A had worked before (flag 0), a negative response resets the flag to
                        // -1. doService22 then runs in this call, and 1A is tried again on the
                        // next run.
                        if (this.getLogicalLink().getS22().getService22x114() == 0) {
                            this.getLogicalLink().getS22().setService22x114(-1);
                        }
                    }
                }
            }
        }

        // JobStatus setzen
        this.setJobStatus();

    }

    /**
     * Reads the flash status with ReadFlashStatusS22 and the fingerprint and flash date with ReadDataById.
     */
    protected void doService22() {

        // Instanz Service erzeugen
        ReadFlashStatusS22 readFlashStatusS22;
        try {
            // Same creation pattern as in doService1A. The job status is set here only on failure;
            // after a successful creation, executeSync sets it once at the end.
            readFlashStatusS22 = (ReadFlashStatusS22) this.getLogicalLink().createEcuComService("ReadFlashStatusS22");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            LOG.error("createEcuComService ReadECUIdentification2S22 failed");
            this.setJobStatusCode(3);
            this.setJobStatus();
            return;
        }

        // Aufruf sync
        readFlashStatusS22.executeSync();

        // Fehlerbehandlung
        this.setJobStatusCode(readFlashStatusS22.getServiceStatusCode());

        // Job-Status setzen
        if (this.getJobStatusCode() == 0) {
            // The two requests are the byte pairs F1 A5 and F1 5A. The sub-ids are also compared
            // against the third response byte to confirm which identifier answered.
            int subIdVwCodingRepairShopCode = 0xa5;
            int subIdFingerprintAndProgrammingDate = 0x5a;
            byte[] rqVwCodingRepairShopCode = new byte[] {(byte) 0xf1, (byte) subIdVwCodingRepairShopCode};
            byte[] rqFingerprintAndProgrammingDate = new byte[] {(byte) 0xf1, (byte) subIdFingerprintAndProgrammingDate};

            this.programmingState = readFlashStatusS22.getProgrammingState();
            this.programmingAttempts = readFlashStatusS22.getProgrammingAttempts();
            this.successfullProgrammingAttempts = readFlashStatusS22.getSuccessfullProgrammingAttempts();
            this.programmingPreconditions = readFlashStatusS22.getProgrammingPreconditions();
            this.responseFormat = 1;

            // A single ReadDataById instance on the same logical link is reused for both requests;
            // each executeSync replaces its status and collected bytes.
            ReadDataById rdbi = new ReadDataById(this.getLogicalLink());

            // Fingerprint reading with f1a5
            rdbi.executeSync(rqVwCodingRepairShopCode);
            // A failed F1A5 read is not reflected in the job status; the job stays at status 0
            // with responseFormat 1.
            if (rdbi.getServiceStatusCode() == 0) {
                byte[] collectedBytes = rdbi.getCollectedResponseMessageBytes();
                // 9 bytes = 3 header bytes (0x62, 0xF1, sub-id) + a 6-byte fingerprint taken from
                // index 3.
                if ((collectedBytes != null) && (collectedBytes.length >= 9) && (collectedBytes[0] == (byte) 0x62) && (collectedBytes[1] == (byte) 0xf1)
                    && (collectedBytes[2] == (byte) subIdVwCodingRepairShopCode)) {
                    // Data found

                    Fingerprint fingerprintTmp = new Fingerprint(FrameworkUtils.datacopy(collectedBytes, 3, 6));
                    if (fingerprintTmp != null && fingerprintTmp.isValid()) {
                        this.fingerprint = fingerprintTmp;
                        this.responseFormat = 2;
                    }

                }
            }

            // Fingerprint and ProgrammingDate reading with f15a
            if (this.responseFormat == 2) {
                // F15A is requested only when F1A5 gave a valid fingerprint, so responseFormat 3
                // is reachable only through format 2.
                rdbi.executeSync(rqFingerprintAndProgrammingDate);
                if (rdbi.getServiceStatusCode() == 0) {
                    byte[] collectedBytes = rdbi.getCollectedResponseMessageBytes();
                    // The 18-byte minimum covers the date bytes at indexes 3 to 5 and the 6-byte
                    // fingerprint starting at index 12.
                    if ((collectedBytes != null) && (collectedBytes.length >= 18) && (collectedBytes[0] == (byte) 0x62) && (collectedBytes[1] == (byte) 0xf1)
                        && (collectedBytes[2] == (byte) subIdFingerprintAndProgrammingDate)) {

                        // Data found
                        int year = FrameworkUtils.unsignedByteToInt(collectedBytes[3]);
                        int month = FrameworkUtils.unsignedByteToInt(collectedBytes[4]);
                        int day = FrameworkUtils.unsignedByteToInt(collectedBytes[5]);
                        // Bytes are read unsigned and printed as day.month.year with at least two
                        // digits each: year 9, month 3, day 5 give "05.03.09", and a byte of 0xFF
                        // prints as 255.
                        flashDate = String.format("%02d.%02d.%02d", day, month, year);

                        // Format 3 follows from the date alone. The F15A fingerprint replaces the
                        // F1A5 one only if it is valid; otherwise the earlier fingerprint is kept.
                        this.responseFormat = 3;

                        Fingerprint fingerprintTmp = new Fingerprint(FrameworkUtils.datacopy(collectedBytes, 12, 6));
                        if (fingerprintTmp != null && fingerprintTmp.isValid()) {
                            this.fingerprint = fingerprintTmp;
                            this.responseFormat = 3;
                        }
                    }

                }
            }

        }

    }

    @Override
    public void executeSync() {

        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadFlashStatus");
            LOG.info("   No Arguments");
        }

        // Job-Status init. start
        this.programmingState = 0;
        // Results are cleared before every run so that values from a previous execution never
        // appear in this one.
        this.programmingAttempts = 0;
        this.successfullProgrammingAttempts = 0;
        this.programmingPreconditions = 0;

        this.fingerprint = null;
        this.flashDate = null;
        this.responseFormat = -1;
        this.setJobStatusCode(0);

        // Dispatch on the flag: 1 runs only doService22. 0 runs doService1A, and doService22
        // follows only if 1A changed the flag. Any other value, such as -1, tries 1A and then 22
        // unless 1A set the flag to 0.
        if (this.getLogicalLink().getS22().getService22x114() != 1) {
            LOG.info("doService1A");
            this.doService1A();
        }

        // This reads the flag again after doService1A may have changed it, so a successful 1A
        // (flag now 0) prevents the S22 path.
        if (this.getLogicalLink().getS22().getService22x114() != 0) {
            LOG.info("doService22");
            this.doService22();
        }

        // JobStatus setzen
        this.setJobStatus();

    }

    @JobResult
    @Override
    public String getFlashDate() {
        // Null unless responseFormat reached 3.
        return this.flashDate;
    }

    @JobResult
    @Override
    public int getProgrammingAttempts() {
        return this.programmingAttempts;
    }

    @JobResult
    @Override
    public int getProgrammingPreconditions() {
        return this.programmingPreconditions;
    }

    @JobResult
    @Override
    public int getProgrammingState() {
        return this.programmingState;
    }

    @JobResult
    @Override
    public int getResponseFormat() {
        return this.responseFormat;
    }

    @JobResult
    @Override
    public int getSuccessfullProgrammingAttempts() {
        return this.successfullProgrammingAttempts;
    }

    @JobResult
    @Override
    public IFingerprint getFingerprint() {
        // Null after a run unless a fingerprint was read; see the field comment for when an
        // invalid one can be returned.
        return this.fingerprint;
    }

}
