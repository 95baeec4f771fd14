/*
 * Runs a KWP2000 parameter-container write to one ECU on a background thread. It loads a
 * data-record file and keeps the records whose diagnostic address matches the link's five-baud
 * address. It then unlocks the ECU with a seed/key exchange, switches session, writes the workshop
 * code, downloads each record block by block and verifies it with a checksum routine, and finally
 * writes control data and reinitialises the ECU. executeSync resets the per-run fields and starts
 * the worker, and every step sets the shared job status code. The first step that fails ends the
 * run through setResults, which logs the duration, releases the link's reopening flag and sends
 * the finished event to the listener that also receives progress events.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.events.EcuComKwpExtendedProgressFinishedEvent;
import de.daldazo.ecf.events.EcuComKwpExtendedProgressInfoEvent;
import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.ComParams;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.logicallinks.LogicalLinkHelper;
import de.daldazo.ecf.services.kwp2000.RequestDownload;
import de.daldazo.ecf.services.kwp2000.RequestRoutineResultsChecksumCorrect;
import de.daldazo.ecf.services.kwp2000.RequestSeedGeneric;
import de.daldazo.ecf.services.kwp2000.RequestTransferExit;
import de.daldazo.ecf.services.kwp2000.SendKeyGeneric;
import de.daldazo.ecf.services.kwp2000.TransferDataDownload;
import de.daldazo.ecf.utils.datarecordfileparser.DataRecordFileParser;
import de.daldazo.ecf.utils.datarecordfileparser.DataRecordMessage;
import de.daldazo.ecf.utils.datarecordfileparser.DataRecordParameterData;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.events.EcuComEventTextIDs;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedProgressFinishedEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedProgressInfoEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteDataRecord;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValueReadOnly;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Kontainerparametriercontainer schreiben
 * 
 */

public class WriteDataRecordRAD6000 extends WriteDataRecord implements IWriteDataRecord {
    private static final Log LOG = LogFactory.getLog(WriteDataRecordRAD6000.class);

    /**
     * Event Listener to update the Progress Bar
     */
    private IEcuComJobEventListener eventListener;

    /**
     * Initial six zero bytes; executeSync replaces the array through setFtc with the bytes of a
     * valid Fingerprint2000 before the worker starts.
     */
    private byte[] ftc = new byte[6];
    /**
     * Login value read from the parameter file by getLogin; seedAndKey adds it to the ECU seed, so
     * it must be loaded and positive before changeSession runs.
     */
    private int loginCode = 0;
    /**
     * Number of entries placed in dataRecords for this ECU; writeData uses it as the loop bound
     * and index range, so it must equal dataRecords.size().
     */
    private int numberOfParameterDataBlocks = 0;
    /**
     * Five-baud address of the logical link, read at the start of each run; only records whose
     * DIAGNOSTIC_ADDRESS equals it are written.
     */
    private int ecuAddress = 0;

    /**
     * Records selected for this ECU in file order, filled only by countParameterDataBlocks;
     * executeSync clears it first so a repeated run does not append a second copy and shift the
     * indices used by writeData.
     */
    private final List<DataRecordParameterData> dataRecords;

    /**
     * Start date of the flash process.
     */
    private Date startDate;

    /**
     * End date of the flash process.
     */
    private Date endDate;

    /**
     * These totals are touched only through the accessors below; writeData counts bytes in local
     * variables instead, except transferBlockSize, which it sets from each RequestDownload
     * response.
     */
    private int bytesWrittenTotal = 0;
    private int bytesToWriteTotal = 0;
    private int numberOfDataRecord = 0;
    private int numberOfDataRecordsTotal = 0;
    private int transferBlockSize = 0;
    /**
     * Set by writeData when the current record's checksum routine result is 0; writeControlData
     * refuses to run unless the last written record passed.
     */
    private boolean isCheckOK = false;
    /**
     * Set once any checksum service answers with status 0, even when the routine result fails;
     * reinitialize skips the ECU reset while it is false.
     */
    private boolean doReinit = false;

    /**
     * Counts TransferDataDownload requests sent; reset at the start of each executeSync.
     */
    private long messageCount = 0;
    /**
     * Scratch value in writeData: first the sum of all record lengths, then the overall percentage
     * sent with each progress event.
     */
    private int progressTotal = 0;

    /**
     * Error code string from the last file load, empty when loading succeeded or before a run;
     * callers read it through getDatabaseError.
     */
    private String databaseError = "";

    /**
     * WriteDataRecord Job for Rad6000.
     * 
     * @param parentLogicalLink
     *            der Logical-Link, der diesen Job enthält.
     * @throws EcuComException
     *             wenn die Job-Erzeugung fehlgeschlagen ist.
     */
    protected WriteDataRecordRAD6000(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
        // The list is created once per job object and reused across runs; executeSync empties it
        // before each load.
        dataRecords = new ArrayList<DataRecordParameterData>();
    }

    /**
     * Ends a worker run: logs the end time and duration, clears the reopening flag set in
     * executeSync and sends the finished event with the success flag and text. Each failing step
     * in the worker, and the final success path, calls it once.
     */
    @Override
    protected void setResults(boolean success, String text) {
        // BEGIN Endezeit protokollieren und in Logdatei schreiben
        setEndDate(new Date());
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S");
        LOG.info("EndZeit     = " + df.format(getEndDate()));

        int diffSeconds;
        int diffHours;
        int diffMinutes;
        // Duration runs from the start date to the current time, not to the stored end date. For
        // example, a diff of 3,725,500 ms gives 3725 s, so 1 h, (3725/60)%60 = 2 min and 3725%60 =
        // 5 s, logged as 01:02:05.
        long diff = System.currentTimeMillis() - getStartDate().getTime();
        diffSeconds = (int) (diff / 1000);
        diffHours = diffSeconds / 3600;
        diffMinutes = (diffSeconds / 60) % 60;
        diffSeconds = (diffSeconds % 60);

        LOG.info("Dauer Datensatz Download  = " + String.format("%02d:%02d:%02d", diffHours, diffMinutes, diffSeconds));
        if (success) {
            LOG.info("Datensatz Download erfolgreich.");
        } else {
            LOG.info("Datensatz Download fehlgeschlagen.");
            LOG.error(text);
        }

        // Releases the keep-open request made in executeSync, since no further service follows on
        // this run.
        getLogicalLink().clearReopening();

        finishedProgressInfo(success, text);
    }

    /**
     * Returns the file's parameter sets, or null with databaseError set when the file is missing
     * or the parser yields no message. A null set list also yields null but leaves databaseError
     * empty. An empty list is returned as it is and is rejected later by
     * loadAndCheckParameterFile, because no block matches.
     */
    @Override
    protected List<DataRecordParameterData> loadParameterFile(String dataRecordFileName) {
        // Cleared first so an error code from an earlier call is not reported for this one.
        databaseError = "";

        LOG.info("Download DataRecord " + dataRecordFileName);

        File f = new File(dataRecordFileName);
        if (!f.exists()) {
            databaseError = "0x80030038"; // DB_FILE_NOT_FOUND
            return null;
        }

        final DataRecordFileParser drfp = new DataRecordFileParser(dataRecordFileName);
        final DataRecordMessage message = drfp.getMessage();

        // A null message from the parser is reported as a corrupted file, unlike a missing file,
        // which was caught before parsing.
        if (message == null) {
            databaseError = "0x80030036"; // DB_CORRUPTED_FILE
            LOG.info("Message = null.");
            return null;
        }

        List<DataRecordParameterData> drpdSets = message.getParameterDataSets();

        if (drpdSets != null) {
            // Every record is logged, including records for other ECU addresses, and the list is
            // returned unchanged.
            for (int i = 0; i < drpdSets.size(); i++) {
                DataRecordParameterData drpd = drpdSets.get(i);
                LOG.info("DIAGNOSTIC_ADDRESS = " + drpd.getDIAGNOSTIC_ADDRESS() + " = " + drpd.getDIAGNOSTIC_ADDRESS_asInt());
                LOG.info("START_ADDRESS      = " + drpd.getSTART_ADDRESS() + " = " + drpd.getSTART_ADDRESS_asLong());
                LOG.info("PR_IDX             = " + drpd.getPR_IDX() + " = " + drpd.getPR_IDX_asInt());
                LOG.info("ZDC_NAME           = " + drpd.getZDC_NAME());
                LOG.info("ZDC_VERSION        = " + drpd.getZDC_VERSION());
                LOG.info("DATA (ARRAY)       = " + FrameworkUtils.byteArrayToHexString(drpd.getDataAsByteField()));
                LOG.info("--------------------------------------");
            }
        } else {
            LOG.info("ArrayList<DataRecordParameterData> = null.");
            return null;
        }
        return drpdSets;
    }

    /**
     * Appends every non-null record whose diagnostic address equals myEcuAddress to dataRecords in
     * file order and returns how many it added. For example, addresses 0x56, 0x17, 0x56 with
     * myEcuAddress 0x56 add the first and third records and return 2. Null or empty input returns
     * 0 and leaves the list unchanged.
     */
    private int countParameterDataBlocks(int myEcuAddress, List<DataRecordParameterData> drpdSets) {
        int results = 0;

        if (drpdSets != null && drpdSets.size() > 0) {
            for (int i = 0; i < drpdSets.size(); i++) {
                DataRecordParameterData drpd = drpdSets.get(i);
                if (drpd != null && drpd.getDIAGNOSTIC_ADDRESS_asInt() == myEcuAddress) {
                    dataRecords.add(drpd);
                    results++;
                }
            }
        }

        return results;
    }

    /**
     * Copies up to size bytes of the record's data starting at bytePos. With 10 data bytes,
     * bytePos 8 and size 4 it returns 2 bytes; with bytePos 10 it returns an empty array; with
     * bytePos 11 or no data it returns null. writeData treats both null and empty results as a
     * write failure.
     */
    private byte[] getParameterData(DataRecordParameterData dataRecord, int bytePos, int size) {
        // bytePos = Startadr., size = maximale Anzahl zurückzugebender Bytes

        if (dataRecord == null) {
            return null;
        }

        byte[] data = dataRecord.getDataAsByteField();

        if (data == null || data.length < bytePos) {
            return null;
        } else {
            int length = Math.min(data.length - bytePos, size);
            byte[] returnData = new byte[length];
            for (int i = 0; i < length; i++) {
                returnData[i] = data[bytePos + i];
            }
            return returnData;
        }
    }

    /**
     * Scans all records for myEcuAddress and keeps the last positive LOGIN value, so logins 5, 0,
     * 7 yield 7. Zero or negative logins are ignored, and 0 is returned when none is found, which
     * loadAndCheckParameterFile rejects.
     */
    private int getLogin(int myEcuAddress, List<DataRecordParameterData> drpdSets) {
        int myLoginCode = 0;

        if (drpdSets != null && drpdSets.size() > 0) {
            for (int i = 0; i < drpdSets.size(); i++) {
                DataRecordParameterData drpd = drpdSets.get(i);
                if (drpd != null && drpd.getDIAGNOSTIC_ADDRESS_asInt() == myEcuAddress) {
                    if (drpd.getLOGIN_asInt() > 0) {
                        myLoginCode = drpd.getLOGIN_asInt();
                    }
                }
            }
        }

        return myLoginCode;
    }

    /**
     * Loads the file and fills dataRecords, numberOfParameterDataBlocks and loginCode for this
     * ECU. On every failure it sets the job status and calls setResults itself, so the worker only
     * logs and returns. Status 2 marks a file that could not be loaded; status 100 marks a file
     * with no records or no positive login for this ECU.
     */
    private boolean loadAndCheckParameterFile(String filename) {
        updateProgressInfo(-1, -1, 0, 0, "Read Parameter File ..."); //$NON-NLS-1$

        List<DataRecordParameterData> drpdSets = loadParameterFile(filename);

        if (drpdSets == null) {
            setJobStatusCode(2); // JOB_STATE_ERROR
            setJobStatus();

            // When the file existed but held no parameter set list, this path runs with
            // databaseError still empty.
            setResults(false, "Fehler beim Laden des Parametriercontainers " + filename); //$NON-NLS-1$
            return false;
        }

        // Must run before getLogin and before writeData, because it is the only place where
        // dataRecords is filled.
        numberOfParameterDataBlocks = countParameterDataBlocks(ecuAddress, drpdSets);
        if (numberOfParameterDataBlocks <= 0) {
            databaseError = "0x80030036"; // DB_CORRUPTED_FILE - Keine Parameterdaten für angegebene ECU-Adresse gefunden.

            setJobStatusCode(100); // Parametriercontainerfehler
            setJobStatus();

            // The ECU address is printed as one hex byte, so only its low 8 bits appear in the
            // text.
            setResults(false, "Für angegebene ECU-Adresse " + FrameworkUtils.byteToHexString((byte) ecuAddress) //$NON-NLS-1$
                    + " sind keine Parameterdaten in Datei " + filename + " vorhanden."); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }

        loginCode = getLogin(ecuAddress, drpdSets);
        // A file that has records for this ECU but no positive login gets the same code and
        // message as a file with no records for it.
        if (loginCode <= 0) {
            databaseError = "0x80030036"; // DB_CORRUPTED_FILE - Keine Parameterdaten für angegebene ECU-Adresse gefunden.

            setJobStatusCode(100); // Parametriercontainerfehler
            setJobStatus();

            setResults(false, "Für angegebene ECU-Adresse " + FrameworkUtils.byteToHexString((byte) ecuAddress) //$NON-NLS-1$
                    + " sind keine Parameterdaten in Datei " + filename + " vorhanden."); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }

        return true;
    }

    /**
     * Unlocks the ECU by requesting a seed, computing key = seed + login and sending that key.
     * Returns true only when the send-key status is 0 and its response does not start with 0x7F.
     * Status codes set on failure: 3 when a service cannot be created, 76 after a service error,
     * 121 for a response starting with 0x7F, and 2 for any other non-zero status.
     */
    @Override
    protected boolean seedAndKey(int login) {

        LOG.info("===== Request Seed - Job ===== "); //$NON-NLS-1$

        updateProgressInfo(-1, -1, 0, 0, "Security Access ..."); //$NON-NLS-1$

        RequestSeedGeneric rqSeed;
        try {
            rqSeed = (RequestSeedGeneric) getLogicalLink().createEcuComService("RequestSeedGeneric"); //$NON-NLS-1$
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage()); //$NON-NLS-1$
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            setJobStatusCode(3); // ECF-Laufzeitfehler
            return false;
        }

        // The same argument value 0x22 is passed to both RequestSeedGeneric and SendKeyGeneric.
        rqSeed.executeSync(0x22L);

        setJobStatusCode(rqSeed.getServiceStatusCode());
        // A status of 0x01F5 (501 decimal) or any service error triggers one reopen of the logical
        // link and a single repeat of the seed request. A second error ends with 76, while a
        // non-zero status without an error falls through to the check below.
        if (rqSeed.getServiceStatusCode() == 0x01F5 || rqSeed.isErrorOccurred()) {
            // Versuche die Verbindung zu öffnen (reopen logical link)
            try {
                // Falls Verbindung vorher wegen 501 geschlossen wurde
                getLogicalLink().reopenLogicalLink();
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage()); //$NON-NLS-1$
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                LOG.error("Reopen Connection in seedAndKey failed !"); //$NON-NLS-1$
                setJobStatusCode(76); // Service Timeout

                return false;
            }

            // Versuche es ein zweites Mal
            rqSeed.executeSync(0x22L);
            setJobStatusCode(rqSeed.getServiceStatusCode());

            if (rqSeed.isErrorOccurred()) {
                setJobStatusCode(76); // Service Timeout
                return false;
            }
        }

        // A non-zero status is classified by the first collected response byte: 0x7F gives 121,
        // anything else gives 2.
        if (rqSeed.getServiceStatusCode() != 0x0000) {
            byte[] respMsgBytes = rqSeed.getCollectedResponseMessageBytes();

            if (respMsgBytes[0] == (byte) 0x7F) {
                setJobStatusCode(121); // Negative requestSeed-Antwort!
            } else {
                setJobStatusCode(2);
            }

            return false;
        }

        long seed = rqSeed.getSeed();
        LOG.info("Seed = 0x" + Long.toHexString(seed & 0x00FFFFFFFFL)); //$NON-NLS-1$

        // Example: seed 0x1000 and login 0x0234 give key 0x1234; the log lines show only the low
        // 32 bits of seed and key.
        long key = 0x00;
        key = seed + login;
        LOG.info("Key = 0x" + Long.toHexString(key & 0x00FFFFFFFFL)); //$NON-NLS-1$

        LOG.info("===== Send Key - " + key + " ===== "); //$NON-NLS-1$ //$NON-NLS-2$

        SendKeyGeneric sndKey;
        try {
            sndKey = (SendKeyGeneric) getLogicalLink().createEcuComService("SendKeyGeneric"); //$NON-NLS-1$
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage()); //$NON-NLS-1$
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            setJobStatusCode(3); // ECF-Laufzeitfehler
            return false;
        }

        sndKey.executeSync(0x22L, key);
        setJobStatusCode(sndKey.getServiceStatusCode());

        if (sndKey.isErrorOccurred()) {
            setJobStatusCode(76); // Service Timeout
            return false;
        }

        // The 0x7F check comes before the status check, so a negative answer is reported as 121
        // even when the status is also non-zero.
        byte[] respMsgBytes = sndKey.getCollectedResponseMessageBytes();
        if (respMsgBytes[0] == (byte) 0x7F) {
            setJobStatusCode(121); // Negative sendKey-Antwort!
            return false;
        }

        if (sndKey.getServiceStatusCode() != 0x0000) {
            setJobStatusCode(2);
            return false;
        }

        return true;
    }

    /**
     * Runs seedAndKey with the loaded login code first, then starts diagnostic session 0x83. The
     * session job's status always replaces the job status, and either 0 or 4130 counts as success,
     * so a successful run can continue with status 4130.
     */
    private boolean changeSession() {

        if (!seedAndKey(loginCode)) {
            return false;
        }

        StartDiagnosticSession diagSession;

        try {
            diagSession = (StartDiagnosticSession) getLogicalLink().createEcuComJob("StartDiagnosticSession"); //$NON-NLS-1$
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage()); //$NON-NLS-1$
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            setJobStatusCode(3); // ECF-Laufzeitfehler
            return false;
        }

        short param = (short) 0x83;

        diagSession.executeSync(param);
        int statusCode = diagSession.getJobStatusCode();
        setJobStatusCode(statusCode);

        return (statusCode == 0 || statusCode == 4130);
    }

    /**
     * Writes the fingerprint string as the repair-shop code. Success needs sub-job status 0.
     * Status 2 fails and leaves the job status as changeSession set it; any other non-zero code is
     * replaced by 122. On success the job status is not touched here.
     */
    private boolean writeWSC(String workshopIdentification) {

        WriteRepairShopCodeOrTesterSerialNumber writeRepairShopCode;

        try {
            writeRepairShopCode = (WriteRepairShopCodeOrTesterSerialNumber) getLogicalLink().createEcuComJob(
                    "WriteRepairShopCodeOrTesterSerialNumber"); //$NON-NLS-1$
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage()); //$NON-NLS-1$
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            setJobStatusCode(3); // ECF-Laufzeitfehler
            return false;
        }

        writeRepairShopCode.executeSync(workshopIdentification);

        LOG.info("JobStatusCode = " + writeRepairShopCode.getJobStatusCode() + " (" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + EcuComErrors.getErrorName(writeRepairShopCode.getJobStatusCode()) + ")"); //$NON-NLS-1$

        if (writeRepairShopCode.getJobStatusCode() != 0
                && writeRepairShopCode.getJobStatusCode() != 2) {
            setJobStatusCode(122); // Fehler WSC Es konnte nicht online scharf geschaltet werden.
            return false;
        }

        return writeRepairShopCode.getJobStatusCode() == 0;
    }

    /**
     * Downloads every selected record. A first pass sums the record lengths for the overall
     * progress. Then each record goes through RequestDownload, block-wise TransferDataDownload,
     * RequestTransferExit and the checksum routine, with up to three attempts when the routine
     * result is non-zero. Returns true only if every record passed its check and the job status
     * ends at 0. Codes set here: 103 for write failures, 104 for a failed checksum service, 76 for
     * a zero block size; 2 and 76 reported by services are kept.
     */
    private boolean writeData() {

        // Reset because earlier steps can leave a non-zero success code such as 4130, and the
        // attempt loop below only runs while the status is 0.
        setJobStatusCode(0);

        int progress = 0;

        progressTotal = 0;
        for (int i = 0; i < numberOfParameterDataBlocks; i++) {
            DataRecordParameterData dataRecord = dataRecords.get(i);

            if (dataRecord == null) {
                LOG.error("Datensatz " + (i + 1) + " : dataRecord == null"); //$NON-NLS-1$ //$NON-NLS-2$
                continue;
            }

            byte[] dataAsByteField = dataRecord.getDataAsByteField();
            if (dataAsByteField == null) {
                LOG.error("Datensatz " + (i + 1) + " : dataAsByteField == null"); //$NON-NLS-1$ //$NON-NLS-2$
                continue;
            }

            progressTotal += dataAsByteField.length;
            LOG.info("Datensatz " + (i + 1) + " : " + dataAsByteField.length + " Bytes zu schreiben"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // The overall byte total is fixed here, before any transfer; from here on progressTotal
        // holds a percentage.
        int totalNumberOfBytesToWrite = progressTotal;
        LOG.info("Insgesamt sind " + totalNumberOfBytesToWrite + " Bytes zu schreiben"); //$NON-NLS-1$ //$NON-NLS-2$
        progressTotal = 0;

        int bytesWritten = 0;
        // bytesWrittenCopy holds the count at the last passed checksum, so a failed record attempt
        // can roll bytesWritten back before it is retried.
        int bytesWrittenCopy = 0;
        for (int i = 0; i < numberOfParameterDataBlocks; i++) {
            int repeatCount = 0;
            isCheckOK = false;
            LOG.info("Schreibe Datensatz " + (i + 1) + " von " + numberOfParameterDataBlocks); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            // Up to three attempts per record. The loop also stops as soon as any service leaves a
            // non-zero status; the record then fails because isCheckOK stays false.
            while (repeatCount < 3 && !isCheckOK && getJobStatusCode() == 0) {
                DataRecordParameterData dataRecord = dataRecords.get(i);
                long paramDataAddr = dataRecord.getSTART_ADDRESS_asLong();
                // A negative start address or missing or empty data fails the record with 103
                // before any service is sent.
                if (paramDataAddr < 0) {
                    setJobStatusCode(103); // Schreiben der Daten fehlgeschlagen
                    break;
                }

                byte[] data = dataRecord.getDataAsByteField();
                if (data == null || data.length <= 0) {
                    setJobStatusCode(103); // Schreiben der Daten fehlgeschlagen
                    break;
                }
                int paramDataSize = data.length;

                LOG.info("===== requestDownload - Service ===== "); //$NON-NLS-1$
                updateProgressInfo(i + 1, numberOfParameterDataBlocks, 0, progressTotal, "Request Download ..."); //$NON-NLS-1$

                RequestDownload rqDownload;

                try {
                    rqDownload = (RequestDownload) getLogicalLink().createEcuComService("RequestDownload"); //$NON-NLS-1$
                } catch (EcuComException e) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage()); //$NON-NLS-1$
                    LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() //$NON-NLS-1$ //$NON-NLS-2$
                            + ">"); //$NON-NLS-1$

                    setJobStatusCode(3); // ECF-Laufzeitfehler
                    return false;
                }

                // ComParameter temporär für RequestDownload anpassen
                Map<String, IEcuComDiagValueReadOnly> initalCPValues = Collections.unmodifiableMap(getLogicalLink().getComParamValues());
                ComParams comParams = getLogicalLink().getComParams();
                logComparams("ComParams vor RequestDownload", initalCPValues); //$NON-NLS-1$
                Map<String, Object> requDownlComparams = new HashMap<String, Object>(4);
                requDownlComparams.put("CP_P2Max", 10000000L); //$NON-NLS-1$
                requDownlComparams.put("CPM_VWTP_T_CT", 1000000L); //$NON-NLS-1$
                requDownlComparams.put("CPM_VWTP_MNCT", 50L); //$NON-NLS-1$
                requDownlComparams.put("CPM_VWTP_MNT", 50L); //$NON-NLS-1$
                comParams.setComParams(requDownlComparams);

                try {
                    logComparams("ComParams während RequestDownload", getLogicalLink().getComParamValues()); //$NON-NLS-1$
                    // Requests a download of paramDataSize bytes at the record's start address,
                    // narrowed to int for the service call.
                    rqDownload.executeSync((int) paramDataAddr, 0x00, paramDataSize);
                    setJobStatusCode(rqDownload.getServiceStatusCode());
                } finally {
                    // ComParameter zurücksetzen
                    Map<String, Object> restoreComparams = new HashMap<String, Object>(4);
                    restoreComparams.put("CP_P2Max", initalCPValues.get("CP_P2Max").getLong()); //$NON-NLS-1$ //$NON-NLS-2$
                    restoreComparams.put("CPM_VWTP_T_CT", initalCPValues.get("CPM_VWTP_T_CT").getLong()); //$NON-NLS-1$ //$NON-NLS-2$
                    restoreComparams.put("CPM_VWTP_MNCT", initalCPValues.get("CPM_VWTP_MNCT").getLong()); //$NON-NLS-1$ //$NON-NLS-2$
                    restoreComparams.put("CPM_VWTP_MNT", initalCPValues.get("CPM_VWTP_MNT").getLong()); //$NON-NLS-1$ //$NON-NLS-2$
                    comParams.setComParams(restoreComparams);
                    logComparams("ComParams nach RequestDownload", getLogicalLink().getComParamValues()); //$NON-NLS-1$
                }

                // A non-zero RequestDownload status ends this record's attempts; status 2 is kept
                // and any other status becomes 103.
                if (rqDownload.getServiceStatusCode() != 0x0000) {
                    if (rqDownload.getServiceStatusCode() != 2) {
                        setJobStatusCode(103); // Schreiben der Daten fehlgeschlagen
                    }
                    break;
                }

                // The ECU-reported block size is stored in the field for the accessor; zero or
                // less sets 76 and ends the attempts.
                transferBlockSize = rqDownload.getBytesPerDataBlock();
                if (transferBlockSize > 0) {
                    LOG.info("transferBlockSize = " + transferBlockSize); //$NON-NLS-1$

                    int transferCount;
                    // Example: 1000 bytes with block size 256 give 1000/256 = 3 full blocks and
                    // 1000%256 = 232 bytes left, so transferCount becomes 4 and the last block
                    // carries 232 bytes.
                    transferCount = paramDataSize / transferBlockSize;

                    int myLength;
                    myLength = paramDataSize % transferBlockSize;

                    if (myLength != 0) {
                        transferCount++;
                    }

                    // data transfer after requestDownload;
                    int j = 0;
                    int byteCount = 0;
                    // Starts at 0 so the first event for each attempt shows no block progress yet.
                    progress = (int) (((j * 1.0) / (transferCount * 1.0)) * 100);

                    // progressTotal bezieht sich auf alle Datensätze, die geschrieben werden müssen
                    progressTotal = (int) (((bytesWritten * 1.0) / (totalNumberOfBytesToWrite * 1.0)) * 100);
                    updateProgressInfo(i + 1, numberOfParameterDataBlocks, progress, progressTotal, "Write Data ..."); //$NON-NLS-1$
                    while (j < transferCount) {

                        // Block j is read from offset j*transferBlockSize, because byteCount grows
                        // by one block size per block read.
                        byte[] databuff = getParameterData(dataRecord, byteCount, transferBlockSize);

                        byteCount += transferBlockSize;
                        if (databuff == null || databuff.length <= 0) {
                            setJobStatusCode(103); // Schreiben der Daten fehlgeschlagen
                            break;
                        }

                        // Transfer the data block
                        TransferDataDownload download;
                        try {
                            download = (TransferDataDownload) getLogicalLink().createEcuComService("TransferDataDownload"); //$NON-NLS-1$
                        } catch (EcuComException e) {
                            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage()); //$NON-NLS-1$
                            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() //$NON-NLS-1$ //$NON-NLS-2$
                                    + ">"); //$NON-NLS-1$

                            setJobStatusCode(3); // ECF-Laufzeitfehler
                            return false;
                        }

                        incMessageCount();
                        download.executeSync(databuff);

                        setJobStatusCode(download.getServiceStatusCode());
                        // Only an accepted block advances j and the byte counters. Per-record
                        // progress is j/transferCount, so 2 of 4 blocks gives 50.
                        if (download.getServiceStatusCode() == 0x0000) {
                            j++;
                            bytesWritten += databuff.length;
                            progress = (int) (((j * 1.0) / (transferCount * 1.0)) * 100);

                            // progressTotal bezieht sich auf alle Datensätze, die geschrieben werden müssen
                            progressTotal = (int) (((bytesWritten * 1.0) / (totalNumberOfBytesToWrite * 1.0)) * 100);
                            updateProgressInfo(i + 1, numberOfParameterDataBlocks, progress, progressTotal, "Write Data ..."); //$NON-NLS-1$
                        } else {
                            // Keine Antwort (No Response)
                            if (download.getServiceStatusCode() != 2

                            // Service Timeout
                                    && download.getServiceStatusCode() != 76) {
                                setJobStatusCode(103); // Schreiben der Daten fehlgeschlagen
                            }

                            break;
                        }
                    }

                    // requestTransferExit;
                    RequestTransferExit exit;
                    try {
                        exit = (RequestTransferExit) getLogicalLink().createEcuComService("RequestTransferExit"); //$NON-NLS-1$
                    } catch (EcuComException e) {
                        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage()); //$NON-NLS-1$
                        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() //$NON-NLS-1$ //$NON-NLS-2$
                                + ">"); //$NON-NLS-1$

                        setJobStatusCode(3); // ECF-Laufzeitfehler
                        return false;
                    }

                    // Ends the transfer for this attempt, including when the block loop stopped
                    // early; its own status then replaces the job status.
                    exit.executeSync();

                    setJobStatusCode(exit.getServiceStatusCode());
                    if (exit.getServiceStatusCode() != 0x0000) {
                        if (exit.getServiceStatusCode() != 2

                        // Service Timeout
                                && exit.getServiceStatusCode() != 76) {
                            setJobStatusCode(103); // Schreiben der Daten fehlgeschlagen
                        }

                        break;
                    }

                    // The completion timeout is raised only for the checksum routine. rc78 keeps
                    // the previous value, which is written back both when the service cannot be
                    // created and after the call.
                    long rc78 = getLogicalLink().getComParams().getUint32ComParamX("CP_RC78CompletionTimeout"); //$NON-NLS-1$
                    LOG.info("CP_RC78COMPLETIONTIMEOUT Originalwert = " + rc78); //$NON-NLS-1$
                    comParams.setUint32ComParamX("CP_RC78CompletionTimeout", 100000000L); // 100 Sekunden //$NON-NLS-1$

                    // Prüfsumme prüfen
                    RequestRoutineResultsChecksumCorrect checkChecksum;
                    try {
                        checkChecksum = (RequestRoutineResultsChecksumCorrect) getLogicalLink().createEcuComService(
                                "RequestRoutineResultsChecksumCorrect"); //$NON-NLS-1$
                    } catch (EcuComException e) {
                        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage()); //$NON-NLS-1$
                        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() //$NON-NLS-1$ //$NON-NLS-2$
                                + ">"); //$NON-NLS-1$

                        setJobStatusCode(3); // ECF-Laufzeitfehler
                        comParams.setUint32ComParamX("CP_RC78CompletionTimeout", rc78);
                        return false;
                    }

                    checkChecksum.executeSync();

                    setJobStatusCode(checkChecksum.getServiceStatusCode());
                    comParams.setUint32ComParamX("CP_RC78CompletionTimeout", rc78);

                    // Service status 0 sets doReinit even when the routine result fails. Result 0
                    // passes the record and records bytesWritten in bytesWrittenCopy; any other
                    // result rolls bytesWritten back and counts an attempt. A non-zero service
                    // status fails the whole write at once with 104.
                    if (checkChecksum.getServiceStatusCode() == 0x0000) {
                        doReinit = true;

                        if (checkChecksum.getRoutineResult() == 0x00) {
                            isCheckOK = true;
                            bytesWrittenCopy = bytesWritten;
                        } else {
                            bytesWritten = bytesWrittenCopy;
                            repeatCount++;
                        }
                    } else {
                        setJobStatusCode(104); // Prüfsummenprüfung (CRC) fehlgeschlagen
                        return false;
                    }
                } else {
                    setJobStatusCode(76); // Service Timeout
                    break;
                }
            }

            // A record that did not pass within its attempts stops the write, and later records
            // are not sent.
            if (!isCheckOK) {
                return false;
            }
        }

        return getJobStatusCode() == 0;
    }

    /**
     * Logs only the four timing parameters that writeData changes around RequestDownload.
     */
    private static final void logComparams(String header, Map<String, IEcuComDiagValueReadOnly> comparams) {
        ComParams.log(comparams, header, "CP_P2Max", "CPM_VWTP_T_CT", "CPM_VWTP_MNCT", "CPM_VWTP_MNT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Writes four items in order through sub-jobs: the ZDC name, the ZDC version, the PR index and
     * a fixed EOL configuration string. The first three come from the first selected record.
     * Sub-job status 0 or 0x1031 counts as success, and the EOL step also accepts 0x1022. On
     * failure, status 2 and 76 are kept; other codes become 105, 106, 107 or 108 according to the
     * step.
     */
    private boolean writeControlData() {
        // isCheckOK reflects the last written record, so control data is written only after that
        // record passed its checksum; otherwise the status is 104.
        if (!isCheckOK) {
            setJobStatusCode(104);
            return false;
        }

        // dataRecords has at least one entry here, because loadAndCheckParameterFile rejects an
        // ECU address with no records.
        DataRecordParameterData dataRecord = dataRecords.get(0);

        final String zdcName = dataRecord.getZDC_NAME();
        final String zdcVersion = dataRecord.getZDC_VERSION();
        final String prIdx = dataRecord.getPR_IDX();

        WriteVWDataSetNumberOrECUDataContainerNumber writeZDC;

        try {
            writeZDC = (WriteVWDataSetNumberOrECUDataContainerNumber) getLogicalLink().createEcuComJob(
                    "WriteVWDataSetNumberOrECUDataContainerNumber"); //$NON-NLS-1$
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage()); //$NON-NLS-1$
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            setJobStatusCode(3); // ECF-Laufzeitfehler
            return false;
        }

        writeZDC.executeSync(zdcName);

        setJobStatusCode(writeZDC.getJobStatusCode());
        if (writeZDC.getJobStatusCode() != 0
                && writeZDC.getJobStatusCode() != 0x1031) {
            if (writeZDC.getJobStatusCode() != 2
            // Service Timeout
                    && writeZDC.getJobStatusCode() != 76) {
                setJobStatusCode(105); // Schreiben der Kontrolldaten fehlgeschlagen
            }

            return false;
        }

        WriteVWDataSetVersionNumber writeZDCVersion;

        try {
            writeZDCVersion = (WriteVWDataSetVersionNumber) getLogicalLink().createEcuComJob("WriteVWDataSetVersionNumber"); //$NON-NLS-1$
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage()); //$NON-NLS-1$
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            setJobStatusCode(3); // ECF-Laufzeitfehler
            return false;
        }

        writeZDCVersion.executeSync(zdcVersion);

        setJobStatusCode(writeZDCVersion.getJobStatusCode());
        if (writeZDCVersion.getJobStatusCode() != 0
                && writeZDCVersion.getJobStatusCode() != 0x1031) {
            if (writeZDCVersion.getJobStatusCode() != 2
            // Service Timeout
                    && writeZDCVersion.getJobStatusCode() != 76) {
                setJobStatusCode(106); // Schreiben der Kontrolldaten fehlgeschlagen
            }
            return false;
        }

        WriteVehicleEquipmentCodeAndPRNumberCombination writePrRef;

        try {
            writePrRef = (WriteVehicleEquipmentCodeAndPRNumberCombination) getLogicalLink().createEcuComJob(
                    "WriteVehicleEquipmentCodeAndPRNumberCombination"); //$NON-NLS-1$
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage()); //$NON-NLS-1$
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            setJobStatusCode(3); // ECF-Laufzeitfehler
            return false;
        }

        writePrRef.executeSync(prIdx);

        setJobStatusCode(writePrRef.getJobStatusCode());
        if (writePrRef.getJobStatusCode() != 0
                && writePrRef.getJobStatusCode() != 0x1031) {
            if (writePrRef.getJobStatusCode() != 2
            // Service Timeout
                    && writePrRef.getJobStatusCode() != 76) {
                setJobStatusCode(107); // Schreiben der Kontrolldaten fehlgeschlagen
            }
            return false;
        }

        WriteVWEOLConfiguration writeEolConf;

        try {
            writeEolConf = (WriteVWEOLConfiguration) getLogicalLink().createEcuComJob("WriteVWEOLConfiguration"); //$NON-NLS-1$
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage()); //$NON-NLS-1$
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            setJobStatusCode(3); // ECF-Laufzeitfehler
            return false;
        }

        // The same fixed value is sent on every run; it does not come from the parameter file.
        String eolConf = "2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D";
        writeEolConf.executeSync(eolConf);

        setJobStatusCode(writeEolConf.getJobStatusCode());
        if (writeEolConf.getJobStatusCode() != 0
                && writeEolConf.getJobStatusCode() != 0x1022
                && writeEolConf.getJobStatusCode() != 0x1031) {

            if (writeEolConf.getJobStatusCode() != 2
            // Service Timeout
                    && writeEolConf.getJobStatusCode() != 76) {
                setJobStatusCode(108); // Schreiben der Kontrolldaten fehlgeschlagen
            }

            return false;
        }

        return true;
    }

    /**
     * Returns success without a reset when no checksum service answered with status 0, because
     * doReinit is then false. Otherwise it runs ReinitECU: 0 or 0x1011 is success, 2 and 76 are
     * kept, and any other code becomes 110. A successful reset is followed by a 500 ms pause
     * before returning.
     */
    private boolean reinitialize() {
        if (!doReinit) {
            return true;
        }

        ReinitECU reinitEcu;
        try {
            reinitEcu = (ReinitECU) getLogicalLink().createEcuComJob("ReinitECU"); //$NON-NLS-1$
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage()); //$NON-NLS-1$
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            setJobStatusCode(3); // ECF-Laufzeitfehler
            return false;
        }

        reinitEcu.executeSync();

        setJobStatusCode(reinitEcu.getJobStatusCode());
        if (reinitEcu.getJobStatusCode() != 0
        // Pufferspeicher zum Zwischenspeichern der Ergebnisdaten ist voll
                && reinitEcu.getJobStatusCode() != 0x1011) {
            if (reinitEcu.getJobStatusCode() != 2
            // Service Timeout
                    && reinitEcu.getJobStatusCode() != 76) {
                setJobStatusCode(110); // Neustart fehlgeschlagen
            }

            return false;
        }

        FrameworkUtils.sleep(500);

        return true;
    }

    /**
     * An exception while reading the link state is logged and treated as not communicating.
     */
    @Override
    protected boolean isCommunicating() {
        try {
            int state = getLogicalLink().getMcdStateOfLL();

            // alle Werte ungleich 772 sind gleichzusetzen mit einem Fehler auf der Verbindung
            // 772 == COMMUNICATING
            LOG.info("LogicalLinkState = " + LogicalLinkHelper.decodeMcdLogicalLinkState(state)); //$NON-NLS-1$

            return (state == 772);
        } catch (Exception e) {
            LOG.error(e.toString());
        }

        return false;
    }

    /**
     * Stores the start date that setResults later uses for the duration, then logs the run's
     * arguments and start time.
     */
    @Override
    public void logWriteDataRecordParameter(String writeDataRecordVariant, String filename, String fingerprintString) {
        setStartDate(new Date());
        LOG.info("WDR_Variant   = " + writeDataRecordVariant); //$NON-NLS-1$
        LOG.info("FlashFile     = " + filename); //$NON-NLS-1$
        LOG.info("Fingerprint   = " + fingerprintString); //$NON-NLS-1$
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S"); //$NON-NLS-1$
        LOG.info("StartZeit     = " + df.format(getStartDate())); //$NON-NLS-1$
    }

    /**
     * Returns right after starting the worker thread; the outcome arrives only through the
     * listener's finished event and the job status. Per-run fields are reset first, then the
     * fingerprint string is checked. An invalid fingerprint sets status 5 without starting a
     * thread, sending events or setting the reopening flag.
     */
    @Override
    public void executeSync(final String fingerprintString, final String filename, final IEcuComJobEventListener listener) {

        if (JobLogger.isActive()) {
            LOG.info("JOB: WriteDataRecord"); //$NON-NLS-1$
            LOG.info("   Argument 'fingerprintString' = " + fingerprintString); //$NON-NLS-1$
            LOG.info("   Argument 'filename' = " + filename); //$NON-NLS-1$
            LOG.info("   Argument 'listener' = " + listener); //$NON-NLS-1$
        }

        resetMessageCount();
        databaseError = ""; //$NON-NLS-1$
        loginCode = 0;
        numberOfParameterDataBlocks = 0;
        // The target address comes from the link, not from the file; it decides which records are
        // written.
        ecuAddress = getLogicalLink().getFiveBaudAddress();
        dataRecords.clear();
        isCheckOK = false;
        doReinit = false;
        eventListener = listener;

        logWriteDataRecordParameter(WriteDataRecordRAD6000.class.getCanonicalName(), filename, fingerprintString);

        // create Fingerprint from String
        final Fingerprint2000 fingerprint = new Fingerprint2000(fingerprintString);

        // ensure that Fingerprint is valid
        if (fingerprint.isValid()) {
            // The fingerprint bytes are stored before the thread starts, while writeWSC later
            // receives the original string.
            setFtc(fingerprint.getAsBytes());
            // start ASync Flash
            boolean asyncFlashRunning = false;
            // Verbindung offen lassen
            getLogicalLink().setReopening();
            try {
                setJobStatusCode(0);
                final Runnable flashRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // loadAndCheckParameterFile reports its own failure.
                        if (!loadAndCheckParameterFile(filename)) {
                            LOG.info("loadAndCheckParameterFile " + filename + " failed."); //$NON-NLS-1$ //$NON-NLS-2$
                            return;
                        }

                        if (!changeSession()) {
                            LOG.info("changeSession failed."); //$NON-NLS-1$
                            // A step can fail while the status is still 0, for example writeWSC
                            // with sub-job status 2 after a session change that returned 0, so 0
                            // is promoted to 2 to mark the failure.
                            if (getJobStatusCode() == 0) {
                                setJobStatusCode(2); // JOB_STATE_ERROR
                            }

                            setJobStatus();
                            setResults(false, "Sessionwechsel fehlgeschlagen."); //$NON-NLS-1$
                            return;
                        }

                        if (!writeWSC(fingerprintString)) {
                            LOG.info("writeWSC failed."); //$NON-NLS-1$
                            if (getJobStatusCode() == 0) {
                                setJobStatusCode(2); // JOB_STATE_ERROR
                            }

                            setJobStatus();
                            setResults(false, "Werkstattcode konnte nicht geschrieben werden."); //$NON-NLS-1$
                            return;
                        }

                        if (!writeData()) {
                            LOG.info("writeData failed."); //$NON-NLS-1$
                            if (getJobStatusCode() == 0) {
                                setJobStatusCode(2); // JOB_STATE_ERROR
                            }

                            setJobStatus();
                            setResults(false, "Schreiben der Daten fehlgeschlagen."); //$NON-NLS-1$
                            return;
                        }

                        if (!writeControlData()) {
                            LOG.info("writeControlData failed."); //$NON-NLS-1$
                            if (getJobStatusCode() == 0) {
                                setJobStatusCode(2); // JOB_STATE_ERROR
                            }

                            setJobStatus();
                            setResults(false, "Schreiben der Kontrolldaten fehlgeschlagen."); //$NON-NLS-1$
                            return;
                        }

                        if (!reinitialize()) {
                            LOG.info("reinitialize failed."); //$NON-NLS-1$
                            if (getJobStatusCode() == 0) {
                                setJobStatusCode(2); // JOB_STATE_ERROR
                            }

                            setJobStatus();
                            setResults(false, "Reinitialisierung fehlgeschlagen."); //$NON-NLS-1$
                            return;
                        }

                        // Reached only when all six steps succeeded. The job status here can still
                        // be an accepted non-zero code, such as 0x1011 from reinitialize.
                        setJobStatus(); // JOB_STATE_FINISHED
                        setResults(true, ""); //$NON-NLS-1$
                    }
                };

                // Set before the thread is started so the finally block leaves the reopening flag
                // in place for the worker; the flag is cleared there only when an exception occurs
                // before this line.
                asyncFlashRunning = true;
                execAsynchron(flashRunnable);
            } finally {
                if (!asyncFlashRunning) {
                    // Kein asynchrones Flashen gestartet -> Verbindung nicht offen halten
                    getLogicalLink().clearReopening();
                }
            }
        } else {
            // Fingerprint is not valid -> no Flash possible...
            setJobStatusCodeAndStatus(5);
        }
    }

    /**
     * Runs the flash steps on a new thread with a fixed name; a null runnable is ignored.
     */
    @Override
    protected void execAsynchron(Runnable runnable) {
        if (runnable != null) {
            Thread t = new Thread(runnable);
            t.setName("WriteDataRecordRAD6000"); //$NON-NLS-1$
            t.start();
        }
    }

    /**
     * Events are sent only when a listener was passed to executeSync; without one, progress is
     * dropped.
     */
    @Override
    protected void updateProgressInfo(int dataBlockNumber, int numberOfDataBlocks, int progressOfDataBlock, int progress, EcuComEventTextIDs textID) {
        if (eventListener != null) {
            final IEcuComExtendedProgressInfoEvent event = new EcuComKwpExtendedProgressInfoEvent(dataBlockNumber, numberOfDataBlocks,
                    progressOfDataBlock, progress, textID.getText(), textID.getId());
            eventListener.onProgressInfo(event);
        }
    }

    /**
     * Text-based variant used throughout this job; it sends the free text together with the
     * UNDEFINED text id.
     */
    @Deprecated
    @Override
    protected void updateProgressInfo(int dataBlockNumber, int numberOfDataBlocks, int progressOfDataBlock, int progress, String progressInfoText) {
        if (eventListener != null) {
            final IEcuComExtendedProgressInfoEvent event = new EcuComKwpExtendedProgressInfoEvent(dataBlockNumber, numberOfDataBlocks,
                    progressOfDataBlock, progress, progressInfoText, EcuComEventTextIDs.UNDEFINED.getId());
            eventListener.onProgressInfo(event);
        }
    }

    /**
     * Sends nothing when no listener was set, so a run without a listener reports its outcome only
     * through the job status.
     */
    @Override
    protected void finishedProgressInfo(boolean progressSuccess, String progressSuccessInfoText, int textID) {
        if (eventListener != null) {
            final IEcuComExtendedProgressFinishedEvent event = new EcuComKwpExtendedProgressFinishedEvent(progressSuccess,
                    progressSuccessInfoText, textID);
            eventListener.onProgressFinished(event);
        }
    }

    /**
     * Variant called by setResults; it sends the UNDEFINED text id together with the result text.
     */
    @Deprecated
    @Override
    protected void finishedProgressInfo(boolean progressSuccess, String progressSuccessInfoText) {
        if (eventListener != null) {
            final IEcuComExtendedProgressFinishedEvent event = new EcuComKwpExtendedProgressFinishedEvent(progressSuccess,
                    progressSuccessInfoText, EcuComEventTextIDs.UNDEFINED.getId());
            eventListener.onProgressFinished(event);
        }
    }

    @Override
    protected byte[] getFtc() {
        return ftc;
    }

    @Override
    protected void setFtc(byte[] ftc) {
        this.ftc = ftc;
    }

    /**
     * Sets the start date to now on first access, so setResults gets a date even if no run has
     * logged one.
     */
    @Override
    public Date getStartDate() {
        if (startDate == null) {
            setStartDate(new Date());
        }
        return startDate;
    }

    @Override
    protected void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Sets the end date to now on first access, so the date is never null for callers.
     */
    @Override
    protected Date getEndDate() {
        if (endDate == null) {
            setEndDate(new Date());
        }
        return endDate;
    }

    @Override
    protected void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    protected int getBytesToWriteTotal() {
        return bytesToWriteTotal;
    }

    @Override
    protected void setBytesToWriteTotal(int bytesToWriteTotal) {
        this.bytesToWriteTotal = bytesToWriteTotal;
    }

    @Override
    protected int getBytesWrittenTotal() {
        return bytesWrittenTotal;
    }

    @Override
    protected void setBytesWrittenTotal(int bytesWrittenTotal) {
        this.bytesWrittenTotal = bytesWrittenTotal;
    }

    @Override
    protected int getTransferBlockSize() {
        return transferBlockSize;
    }

    @Override
    protected void setTransferBlockSize(int transferBlockSize) {
        this.transferBlockSize = transferBlockSize;
    }

    @Override
    protected int getNumberOfDataRecord() {
        return numberOfDataRecord;
    }

    @Override
    protected void setNumberOfDataRecord(int numberOfDataRecord) {
        this.numberOfDataRecord = numberOfDataRecord;
    }

    @Override
    protected int getNumberOfDataRecordsTotal() {
        return numberOfDataRecordsTotal;
    }

    @Override
    protected void setNumberOfDataRecordsTotal(int numberOfDataRecordsTotal) {
        this.numberOfDataRecordsTotal = numberOfDataRecordsTotal;
    }

    @Override
    protected int getLoginCode() {
        return loginCode;
    }

    @Override
    protected void setLoginCode(int loginCode) {
        this.loginCode = loginCode;
    }

    @Override
    public long getMessageCount() {
        return messageCount;
    }

    /**
     * Called once for each TransferDataDownload request, before it is executed.
     */
    @Override
    protected void incMessageCount() {
        messageCount++;
    }

    @Override
    protected void resetMessageCount() {
        messageCount = 0;
    }

    /**
     * Returns an empty string when the last load succeeded, and also when it failed only because
     * the parsed message had no parameter set list.
     */
    @Override
    public String getDatabaseError() {
        return databaseError;
    }

}
