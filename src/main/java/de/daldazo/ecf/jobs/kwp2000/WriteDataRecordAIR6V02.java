/*
 * Writes parameter data records from a file to an ECU over a KWP2000 logical link, doing the slow
 * work on a background thread. executeSync resets the per-run state, checks the fingerprint, turns
 * on link reopening and starts a runnable. The runnable runs four steps in order: load the file
 * and keep the records whose diagnostic address matches the link's five-baud address; run seed/key
 * security access; change the diagnostic session; then send RequestDownload, chunked
 * TransferDataDownload calls and RequestTransferExit for each record. The job status code is the
 * shared state: each service result is copied into it, and later steps read it to decide whether
 * to go on. Progress and the final outcome reach the listener as events, and setResults also
 * clears link reopening.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.events.EcuComKwpExtendedProgressFinishedEvent;
import de.daldazo.ecf.events.EcuComKwpExtendedProgressInfoEvent;
import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.logicallinks.LogicalLinkHelper;
import de.daldazo.ecf.services.kwp2000.RequestDownload;
import de.daldazo.ecf.services.kwp2000.RequestSeedGeneric;
import de.daldazo.ecf.services.kwp2000.RequestTransferExit;
import de.daldazo.ecf.services.kwp2000.SendKeyGeneric;
import de.daldazo.ecf.services.kwp2000.TransferDataDownload;
import de.daldazo.ecf.utils.datarecordfileparser.DataRecordFileParser;
import de.daldazo.ecf.utils.datarecordfileparser.DataRecordMessage;
import de.daldazo.ecf.utils.datarecordfileparser.DataRecordParameterData;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.events.EcuComEventTextIDs;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedProgressFinishedEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedProgressInfoEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteDataRecord;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each instance keeps per-run state in fields, so one instance should run one executeSync at a
 * time; executeSync resets that state at its start.
 */
public class WriteDataRecordAIR6V02 extends EcuComJobKWP2000 implements IWriteDataRecord {

    private static final Log LOG = LogFactory.getLog(WriteDataRecordAIR6V02.class);
    /**
     * Set from the listener passed to executeSync; while it is null, every progress and finished
     * event is dropped without error.
     */
    private IEcuComJobEventListener eventListener;

    /**
     * Replaced by the fingerprint bytes in executeSync once the fingerprint is valid; the initial
     * six-byte array is only a default.
     */
    private byte[] ftc = new byte[6];

    /**
     * Taken from the LOGIN field of the matching records and added to the ECU's seed to form the
     * security key.
     */
    private int loginCode = 0;
    private int numberOfParameterDataBlocks = 0;
    /**
     * Read from the logical link's five-baud address at the start of executeSync; only records
     * whose diagnostic address equals it are written.
     */
    private int ecuAddress = 0;

    /**
     * Holds the records for this ECU, in file order, filled by countParameterDataBlocks and
     * cleared in executeSync; writeData reads indexes 0 to numberOfParameterDataBlocks - 1.
     */
    private final List<DataRecordParameterData> dataRecords;

    private Date startDate;
    private Date endDate;

    private int bytesWrittenTotal = 0;
    private int bytesToWriteTotal = 0;
    private int numberOfDataRecord = 0;
    private int numberOfDataRecordsTotal = 0;
    /**
     * Holds the block size returned by the most recent RequestDownload.
     */
    private int transferBlockSize = 0;
    /**
     * Reset to false before each record and set to true only after that record's transfer and
     * transfer exit both end with status 0.
     */
    private boolean isCheckOK = false;

    /**
     * Counts TransferDataDownload requests sent since the last executeSync reset.
     */
    private long messageCount = 0;
    private int progressTotal = 0;
    /**
     * Empty when no load error happened; otherwise one of the code strings set in
     * loadParameterFile or loadAndCheckParameterFile.
     */
    private String databaseError = "";

    protected WriteDataRecordAIR6V02(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
        dataRecords = new ArrayList<DataRecordParameterData>();
    }

    /**
     * Ends a run: stamps the end time, logs the duration, clears link reopening and sends the
     * finished event. The run thread's finally block also clears reopening, so the second call
     * must be harmless.
     */
    protected void setResults(boolean success, String text) {
        setEndDate(new Date(System.currentTimeMillis()));
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S");
        LOG.info("EndZeit     = " + df.format(getEndDate()));

        // The duration is measured from the start date set in logWriteDataRecordParameter; if that
        // was never set, getStartDate creates it now and the duration is 00:00:00.
        long diff = System.currentTimeMillis() - getStartDate().getTime();

        // Example: diff = 3 725 000 ms gives 3725 s, so hours = 1, minutes = 62 % 60 = 2 and
        // seconds = 5, logged as 01:02:05.
        int diffSeconds = (int) (diff / (1000));
        int diffHours = diffSeconds / (60 * 60);
        int diffMinutes = (diffSeconds / 60) % 60;
        diffSeconds = diffSeconds % 60;
        String diffStr = "Dauer Datensatz Download  = " + String.format("%02d:%02d:%02d", diffHours, diffMinutes, diffSeconds);
        LOG.info(diffStr);
        if (success) {
            LOG.info("Datensatz Download erfolgreich.");
        } else {
            LOG.info("Datensatz Download fehlgeschlagen.");
            LOG.error(text);
        }
        getLogicalLink().clearReopening();
        // Uses the two-argument variant, so the finished event always carries the UNDEFINED text
        // ID.
        finishedProgressInfo(success, text);
    }

    /**
     * Returns the parsed records or null. A missing file and a null message each set databaseError
     * before returning null; a null record list returns null without setting it. An empty list is
     * returned as it is, and the caller then finds zero matching records.
     */
    protected List<DataRecordParameterData> loadParameterFile(String dataRecordFileName) {
        List<DataRecordParameterData> drpdSets;
        // Cleared at entry so an error from an earlier load is not reported again.
        databaseError = "";
        LOG.info("Download DataRecord " + dataRecordFileName);

        File f = new File(dataRecordFileName);
        if (!f.exists()) {
            databaseError = "0x80030038";
            return null;
        }
        DataRecordFileParser drfp = new DataRecordFileParser(dataRecordFileName);
        DataRecordMessage message = drfp.getMessage();

        if (message == null) {
            databaseError = "0x80030036";
            LOG.info("Message = null.");
            return null;
        } else {
            drpdSets = message.getParameterDataSets();
            if (drpdSets != null) {
                // Only logs each record's fields; nothing is filtered or changed here.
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
        }
        return drpdSets;
    }

    /**
     * Appends every non-null record whose diagnostic address equals myEcuAddress to dataRecords
     * and returns how many were added. The field is not cleared here, so callers must clear it
     * first, as executeSync does. Null or empty input returns 0.
     */
    private int countParameterDataBlocks(int myEcuAddress, List<DataRecordParameterData> drpdSets) {
        int results = 0;

        if ((drpdSets != null) && (drpdSets.size() > 0)) {
            for (int i = 0; i < drpdSets.size(); i++) {
                DataRecordParameterData drpd = drpdSets.get(i);
                if ((drpd != null)) {
                    if (drpd.getDIAGNOSTIC_ADDRESS_asInt() == myEcuAddress) {
                        dataRecords.add(drpd);
                        results++;
                    }
                }
            }
        }
        return results;
    }

    /**
     * Copies at most size bytes starting at bytePos out of the record's data. Example: with 10
     * bytes of data, bytePos 8 and size 4, the length is min(2, 4) = 2. If bytePos equals the data
     * length, the result is an empty array; if it is larger, or the record or its data is null,
     * the result is null.
     */
    private byte[] getParameterData(DataRecordParameterData dataRecord, int bytePos, int size) {

        if (dataRecord == null) {
            return null;
        }
        byte[] data = dataRecord.getDataAsByteField();

        if ((data == null) || (data.length < bytePos)) {
            return null;
        }
        int length = Math.min(data.length - bytePos, size);

        byte[] returnData = new byte[length];
        for (int i = 0; i < length; i++) {
            returnData[i] = data[bytePos + i];
        }
        return returnData;
    }

    /**
     * Scans all records for this ECU and keeps the LOGIN value of the last one whose login is
     * positive. It returns 0 if none has a login, which the caller treats as an error.
     */
    private int getLogin(int myEcuAddress, List<DataRecordParameterData> drpdSets) {

        int myLoginCode = 0;
        if (drpdSets != null && drpdSets.size() > 0) {
            for (int i = 0; i < drpdSets.size(); i++) {
                DataRecordParameterData drpd = drpdSets.get(i);
                if (drpd != null && drpd.getDIAGNOSTIC_ADDRESS_asInt() == myEcuAddress && drpd.getLOGIN_asInt() > 0) {
                    myLoginCode = drpd.getLOGIN_asInt();
                }
            }
        }
        return myLoginCode;
    }

    /**
     * Load Parameterfile, collect parameter data for given ECU Address in {@link WriteDataRecordAIR6V02}
     *
     * @param filename parameter file name
     */
    private boolean loadAndCheckParameterFile(String filename) {
        // The -1 block number and count mark a progress event that is not tied to a data block.
        updateProgressInfo(-1, -1, 0, 0, "Read Parameter File ...");
        List<DataRecordParameterData> drpdSets = loadParameterFile(filename);
        if (drpdSets != null) {
            // This fills dataRecords as a side effect; writeData relies on both the list and this
            // count.
            numberOfParameterDataBlocks = countParameterDataBlocks(ecuAddress, drpdSets);
            // Each failure branch here sets the status, calls setJobStatus and reports through
            // setResults, so callers only need to return on false.
            if (numberOfParameterDataBlocks <= 0) {
                databaseError = "0x80030036";
                setJobStatusCode(100);
                setJobStatus();
                setResults(false, "Für angegebene ECU-Adresse " + FrameworkUtils.byteToHexString((byte) ecuAddress) +
                        " sind keine Parameterdaten in Datei " + filename + " vorhanden.");
                return false;
            }
            // Runs only when at least one matching record exists; a login of zero or below fails
            // with the same status 100 and message as an empty match.
            loginCode = getLogin(ecuAddress, drpdSets);
            if (loginCode <= 0) {
                databaseError = "0x80030036";
                setJobStatusCode(100);
                setJobStatus();
                setResults(false, "Für angegebene ECU-Adresse " + FrameworkUtils.byteToHexString((byte) ecuAddress) +
                        " sind keine Parameterdaten in Datei " + filename + " vorhanden.");
                return false;
            }
        } else {
            // Status 2 means the file could not be loaded at all, as opposed to status 100 for a
            // file with no usable data for this ECU.
            setJobStatusCode(2);
            setJobStatus();
            setResults(false, "Fehler beim Laden des Parametriercontainers " + filename);
            return false;
        }
        return true;
    }

    /**
     * führt Security Access durch
     *
     * @param login
     */
    protected boolean seedAndKey(int login) {
        LOG.info("===== Request Seed - Job ===== ");

        updateProgressInfo(-1, -1, 0, 0, "Security Access ...");
        RequestSeedGeneric rqSeed;
        try {
            rqSeed = (RequestSeedGeneric) getLogicalLink().createEcuComService(RequestSeedGeneric.class.getSimpleName());
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            // Status 3 is used throughout for a service or job that could not be created.
            setJobStatusCode(3);
            return false;
        }

        rqSeed.executeSync(34L);
        setJobStatusCode(rqSeed.getServiceStatusCode());

        // On status 501 or any error, the link is reopened and RequestSeed is sent exactly once
        // more; a second error ends with status 76.
        if (rqSeed.getServiceStatusCode() == 501 || rqSeed.isErrorOccurred()) {
            try {
                getLogicalLink().reopenLogicalLink();
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                LOG.error("Reopen Connection in seedAndKey failed !");
                setJobStatusCode(76);
                return false;
            }
            // in case of error try request Seed one more time
            rqSeed.executeSync(34L);
            setJobStatusCode(rqSeed.getServiceStatusCode());

            if (rqSeed.isErrorOccurred()) {
                setJobStatusCode(76);
                return false;
            }
        }
        // only continue with SendKey if RequestSeed was successfull
        if (rqSeed.getServiceStatusCode() != 0) {
            byte[] respMsgBytes = rqSeed.getCollectedResponseMessageBytes();
            if (respMsgBytes[0] == 0x7F) {
                setJobStatusCode(121);
            } else {
                setJobStatusCode(2);
            }
            return false;
        }
        // get Seed and build key from it
        long seed = rqSeed.getSeed();

        LOG.info("Seed = 0x" + Long.toHexString(seed & 0xFFFFFFFFL));
        // The key is simply the seed plus the login code. Example: seed 0x12345678 and login 0x100
        // give key 0x12345778; the log shows only the low 32 bits.
        long key = seed + login;
        LOG.info("Key = 0x" + Long.toHexString(key & 0xFFFFFFFFL));

        LOG.info("===== Send Key - " + key + " ===== ");
        SendKeyGeneric sndKey;
        try {
            sndKey = (SendKeyGeneric) getLogicalLink().createEcuComService(SendKeyGeneric.class.getSimpleName());
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            return false;
        }
        sndKey.executeSync(34L, key);
        setJobStatusCode(sndKey.getServiceStatusCode());

        // A transport error maps to 76, like the second failed seed request.
        if (sndKey.isErrorOccurred()) {
            setJobStatusCode(76);
            return false;
        }

        byte[] respMsgBytes = sndKey.getCollectedResponseMessageBytes();
        // A negative response is checked before the status, so it maps to 121 even when the status
        // is also non-zero.
        if (respMsgBytes[0] == 0x7F) {
            setJobStatusCode(121);
            return false;
        } else {
            if (sndKey.getServiceStatusCode() != 0) {
                setJobStatusCode(2);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Sitzungswechsel
     *
     * @return
     */
    private boolean changeSession() {

        // Security access with the login code must pass before the session change is requested.
        if (!seedAndKey(loginCode)) {
            return false;
        }

        StartDiagnosticSession diagSession;
        try {
            diagSession = (StartDiagnosticSession) getLogicalLink().createEcuComJob(StartDiagnosticSession.class.getSimpleName());
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            return false;
        }
        // Unlike the others, the session change runs as a job, so its result is read from
        // getJobStatusCode.
        diagSession.executeSync((short) 0x83);
        setJobStatusCode(diagSession.getJobStatusCode());

        // Success is defined only by job status 0; the session job's status also becomes this
        // job's status.
        return diagSession.getJobStatusCode() == 0 ? true : false;
    }

    /**
     * Writes each stored record in turn and returns true only if all were written and the job
     * status ends at 0. A first pass sums the data sizes for overall progress; the second pass
     * runs RequestDownload, the chunked transfer and the transfer exit for each record. Any
     * failure sets a non-zero status and breaks out of the record's while loop, and writeData then
     * returns false without touching the remaining records.
     */
    private boolean writeData() {
        setJobStatusCode(0);

        int i = 0;
        int totalNumberOfBytesToWrite = 0;
        int bytesWritten = 0;
        int progress = 0;
        // Reset so that progress from an earlier run does not show in the first event.
        progressTotal = 0;

        // Null records or null data are skipped here and only logged; they add nothing to the
        // total.
        for (i = 0; i < numberOfParameterDataBlocks; i++) {
            DataRecordParameterData dataRecord = dataRecords.get(i);
            if (dataRecord == null) {
                LOG.error("Datensatz " + (i + 1) + " : dataRecord == null");
                continue;
            }
            byte[] dataAsByteField = dataRecord.getDataAsByteField();
            if (dataAsByteField == null) {
                LOG.error("Datensatz " + (i + 1) + " : dataAsByteField == null");
                continue;
            }
            // If the total stays 0, the progress formulas below compute 0.0 / 0.0 = NaN, which the
            // int cast turns into 0.
            totalNumberOfBytesToWrite = totalNumberOfBytesToWrite + dataAsByteField.length;
            LOG.info("Datensatz " + (i + 1) + " : " + dataAsByteField.length + " Bytes zu schreiben");
        }

        LOG.info("Insgesamt sind " + totalNumberOfBytesToWrite + " Bytes zu schreiben");

        for (i = 0; i < numberOfParameterDataBlocks; i++) {
            int repeatCount = 0;
            isCheckOK = false;
            LOG.info("Schreibe Datensatz " + (i + 1) + " von " + numberOfParameterDataBlocks);
            // The loop ends as soon as isCheckOK is true or the job status is non-zero.
            while (repeatCount < 3 && !isCheckOK && getJobStatusCode() == 0) {

                DataRecordParameterData dataRecord = dataRecords.get(i);

                long paramDataAddr = dataRecord.getSTART_ADDRESS_asLong();
                // A negative start address or empty data ends the record with status 103 before
                // anything is sent.
                if (paramDataAddr < 0) {
                    setJobStatusCode(103);
                    break;
                }
                byte[] data = dataRecord.getDataAsByteField();
                if (data == null || data.length <= 0) {
                    setJobStatusCode(103);
                    break;
                }
                int paramDataSize = data.length;

                LOG.info("===== requestDownload - Service ===== ");
                updateProgressInfo((i + 1), numberOfParameterDataBlocks, 0, progressTotal, "Request Download ...");
                RequestDownload rqDownload;
                try {
                    rqDownload = (RequestDownload) getLogicalLink().createEcuComService(RequestDownload.class.getSimpleName());
                } catch (EcuComException e) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                    LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                    setJobStatusCode(3);
                    return false;
                }
                // The address is cast to int, so the request receives only its low 32 bits.
                rqDownload.executeSync((int) paramDataAddr, 0, paramDataSize);
                setJobStatusCode(rqDownload.getServiceStatusCode());

                // Status 2 from the service is kept as it is; any other non-zero status becomes
                // 103.
                if (rqDownload.getServiceStatusCode() != 0) {
                    if (rqDownload.getServiceStatusCode() != 2) {
                        setJobStatusCode(103);
                    }
                    break;
                }
                // The ECU's answer sets the chunk size; 0 or less ends the record with status 76.
                transferBlockSize = rqDownload.getBytesPerDataBlock();
                if (transferBlockSize <= 0) {
                    setJobStatusCode(76);
                    break;
                }

                LOG.info("transferBlockSize = " + transferBlockSize);
                // Ceiling division: 1000 bytes with a block size of 254 gives 3 full blocks plus a
                // remainder of 238, so transferCount is 4.
                int transferCount = paramDataSize / transferBlockSize;
                if ((paramDataSize % transferBlockSize) != 0) {
                    transferCount++;
                }

                byte[] databuff;
                int j = 0;
                int byteCount = 0;
                progress = (int) ((j * 1.0) / (transferCount * 1.0) * 100.0);
                // Overall progress counts bytes already written across all records, not blocks; it
                // is reported before the first chunk of each record.
                progressTotal = (int) ((bytesWritten * 1.0) / (totalNumberOfBytesToWrite * 1.0) * 100.0);
                updateProgressInfo((i + 1), numberOfParameterDataBlocks, progress, progressTotal, "Write Data ...");

                while (j < transferCount) {
                    // The offset grows by the full block size each time, so only the last chunk
                    // can be shorter. In the example above, offset 762 yields 238 bytes.
                    databuff = getParameterData(dataRecord, byteCount, transferBlockSize);
                    byteCount += transferBlockSize;

                    // A null or empty chunk means the record ran out of data before transferCount
                    // requests were sent.
                    if (databuff == null || databuff.length <= 0) {
                        setJobStatusCode(103);
                        break;
                    }

                    TransferDataDownload download;
                    try {
                        download = (TransferDataDownload) getLogicalLink().createEcuComService(TransferDataDownload.class.getSimpleName());
                    } catch (EcuComException e) {
                        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                        setJobStatusCode(3);
                        return false;
                    }
                    // Counted before sending, so failed requests are included in the message
                    // count.
                    incMessageCount();
                    download.executeSync(databuff);
                    setJobStatusCode(download.getServiceStatusCode());
                    // Only a successful chunk moves j and the byte count forward. Example: after
                    // chunk 2 of 4, progress is 2 / 4 * 100 = 50.
                    if (download.getServiceStatusCode() == 0) {
                        j++;
                        bytesWritten = bytesWritten + databuff.length;
                        progress = (int) ((j * 1.0) / (transferCount * 1.0) * 100.0);
                        progressTotal = (int) ((bytesWritten * 1.0) / (totalNumberOfBytesToWrite * 1.0) * 100.0);
                        updateProgressInfo((i + 1), numberOfParameterDataBlocks, progress, progressTotal, "Write Data ...");
                    } else {
                        // Statuses 2 and 76 are kept; any other failure becomes 103, and the loop
                        // stops at the first failed chunk.
                        if ((download.getServiceStatusCode() != 2) && (download.getServiceStatusCode() != 76)) {
                            setJobStatusCode(103);
                        }
                        break;
                    }
                }
                // RequestTransferExit is sent even when the transfer loop above stopped early. The
                // transfer status is then kept unless the exit itself fails.
                int transferStatus = getJobStatusCode();
                RequestTransferExit exit;
                try {
                    exit = (RequestTransferExit) getLogicalLink().createEcuComService(RequestTransferExit.class.getSimpleName());
                } catch (EcuComException e) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                    LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                    setJobStatusCode(3);
                    return false;
                }
                exit.executeSync();

                // The exit's status overwrites the job status. A failing exit keeps 2 or 76 and
                // maps anything else to 103, and this takes priority over the saved transfer
                // status.
                setJobStatusCode(exit.getServiceStatusCode());
                if (exit.getServiceStatusCode() != 0) {
                    if (exit.getServiceStatusCode() != 2 && (exit.getServiceStatusCode() != 76)) {
                        setJobStatusCode(103);
                    }
                    break;
                }
                // The exit succeeded, but the transfer itself had failed, so its saved status is
                // restored and the record counts as not written.
                if (transferStatus != 0) {
                    setJobStatusCode(transferStatus);
                    break;
                }
                isCheckOK = true;

            }
            // One failed record ends the whole write; the records after it are not attempted.
            if (!isCheckOK) {
                return false;
            }
        }
        // After every record has passed, this is true unless something changed the status to
        // non-zero.
        return getJobStatusCode() == 0;
    }

    /**
     * check if this server is still communicating
     *
     * @return boolean communication state
     */
    protected boolean isCommunicating() {
        try {
            // Only the state value 772 counts as communicating; any exception from reading the
            // state is logged and gives false.
            int state = getLogicalLink().getMcdStateOfLL();

            LOG.info("LogicalLinkState = " + LogicalLinkHelper.decodeMcdLogicalLinkState(state));
            return (state == 772);

        } catch (Exception e) {
            LOG.error(e.toString());
            return false;
        }
    }

    /**
     * Besides logging the arguments, this sets the start date that setResults later uses to
     * compute the duration.
     */
    @Override
    public void logWriteDataRecordParameter(String writeDataRecordVariant, String filename, String fingerprintString) {
        setStartDate(new Date(System.currentTimeMillis()));
        LOG.info("WDR_Variant   = " + writeDataRecordVariant);
        LOG.info("FlashFile     = " + filename);
        LOG.info("Fingerprint   = " + fingerprintString);
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S");
        LOG.info("StartZeit     = " + df.format(getStartDate()));
    }

    /**
     * Returns right after starting the worker thread, so the outcome arrives later through the
     * listener's finished event and the job status. An invalid fingerprint ends the call with
     * status 5 at once: no thread is started and no finished event is sent.
     */
    @Override
    public void executeSync(final String fingerprintString, final String filename, IEcuComJobEventListener listener) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: WriteDataRecord");
            LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
            LOG.info("   Argument 'filename' = " + filename);
            LOG.info("   Argument 'listener' = " + listener);
        }

        // Every field used by the run is reset here, so a reused instance starts clean.
        // dataRecords must be cleared because countParameterDataBlocks only appends.
        resetMessageCount();
        databaseError = "";
        loginCode = 0;
        numberOfParameterDataBlocks = 0;
        // The ECU address is taken from the link at call time, not from the file.
        ecuAddress = getLogicalLink().getFiveBaudAddress();
        dataRecords.clear();
        isCheckOK = false;
        eventListener = listener;

        logWriteDataRecordParameter(WriteDataRecordAIR6V02.class.getCanonicalName(), filename, fingerprintString);

        /*
         * We need to validate and store fingerprint first.
         */
        Fingerprint2000 fingerprint = new Fingerprint2000(fingerprintString);

        if (fingerprint.isValid()) {
            setFtc(fingerprint.getAsBytes());

        } else {
            // This path returns before reopening is turned on, so nothing needs to be cleared.
            setJobStatusCodeAndStatus(5);
            return;
        }

        // Sobald der Flash-Vorgang asynchron ausgeführt wird, darf der Reopen
        // nicht abgeschaltet werden!
        boolean asyncFlashRunning = false;
        // Reopening is turned on before the thread starts, so the link can be reopened during the
        // run, as in seedAndKey. It is cleared in setResults and in the runnable's finally block.
        getLogicalLink().setReopening();

        try {
            setJobStatusCode(0);

            /*
             * Start the Write DataRecord data transfer asynchronous.
             */
            Runnable flashRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        /*
                         * Open and check Parameter Container
                         */

                        // loadAndCheckParameterFile reports its own failure.
                        if (!loadAndCheckParameterFile(filename)) {
                            LOG.info("loadAndCheckParameterFile " + filename + " failed.");
                            return;
                        }

                        /*
                         *  Session Wechsel
                         */

                        if (!changeSession()) {
                            LOG.info("changeSession failed.");
                            // A failed step that left status 0 is given 2, so the job never
                            // reports failure with a success status.
                            if (getJobStatusCode() == 0) {
                                setJobStatusCode(2);
                            }
                            setJobStatus();
                            setResults(false, "Sessionwechsel fehlgeschlagen.");
                            return;
                        }

                        /*
                         * write data to ECU
                         */

                        if (!writeData()) {
                            LOG.info("writeData failed.");
                            if (getJobStatusCode() == 0) {
                                setJobStatusCode(2);
                            }
                            setJobStatus();
                            setResults(false, "Schreiben der Daten fehlgeschlagen.");
                            return;
                        }

                        // Reached only after all three steps succeed; the finished event then
                        // reports success with empty text.
                        setJobStatus();
                        setResults(true, "");

                    } finally {
                        // Runs on every exit path of the worker, including a runtime exception
                        // thrown by a step.
                        getLogicalLink().clearReopening();
                    }
                }
            };

            // The flag is set before the thread starts, so the outer finally leaves reopening on
            // for the worker. The outer finally clears it only if something threw before this
            // line.
            asyncFlashRunning = true;
            execAsynchron(flashRunnable);

        } finally {
            if (!asyncFlashRunning) {
                getLogicalLink().clearReopening();
            }
        }
    }

    /**
     * Methode um einen Runnable Asynchron auszuführen. Diese Impplementierung
     * benutzt intern ein {@link Thread}, es sind auch alternative
     * Implementierungen möglich.
     *
     * @param runnable
     */
    protected void execAsynchron(Runnable runnable) {
        // A null runnable is ignored without error. Otherwise a new thread is started on each
        // call, and this method does not wait for it.
        if (runnable != null) {
            Thread t = new Thread(runnable);
            t.setName("WriteDataRecordAIRV02");
            t.start();
        }
    }

    /**
     * Benachrichtigt den EventListener über Änderungen im ProgressInfoEvent
     *
     * @param dataBlockNumber
     * @param numberOfDataBlocks
     * @param progressOfDataBlock
     * @param progress
     * @param textID
     */
    protected void updateProgressInfo(int dataBlockNumber, int numberOfDataBlocks, int progressOfDataBlock, int progress, EcuComEventTextIDs textID) {
        // The text and its ID both come from the textID constant; with no listener, nothing is
        // built or sent.
        if (this.eventListener != null) {
            IEcuComExtendedProgressInfoEvent event = new EcuComKwpExtendedProgressInfoEvent(
                    dataBlockNumber, numberOfDataBlocks, progressOfDataBlock,
                    progress, textID.getText(),
                    textID.getId());
            eventListener.onProgressInfo(event);
        }
    }

    /**
     * All progress updates in this class use this free-text variant, which always sends the
     * UNDEFINED text ID.
     */
    @Deprecated
    protected void updateProgressInfo(int dataBlockNumber, int numberOfDataBlocks, int progressOfDataBlock, int progress, String progressInfoText) {
        if (this.eventListener != null) {
            IEcuComExtendedProgressInfoEvent event = new EcuComKwpExtendedProgressInfoEvent(
                    dataBlockNumber, numberOfDataBlocks, progressOfDataBlock,
                    progress, progressInfoText, EcuComEventTextIDs.UNDEFINED.getId());
            eventListener.onProgressInfo(event);
        }
    }


    /**
     * Benachrichtigt den EventListener über Änderungen im FinishedProgressInfo,
     * @param progressSuccess erfolgreich
     * @param progressSuccessInfoText text
     * @param textID text id
     */
    protected void finishedProgressInfo(boolean progressSuccess, String progressSuccessInfoText, int textID) {
        // Sends the caller's text together with an explicit text ID, unlike the deprecated variant
        // below, which setResults uses.
        if (this.eventListener != null) {
            IEcuComExtendedProgressFinishedEvent event = new EcuComKwpExtendedProgressFinishedEvent(
                    progressSuccess, progressSuccessInfoText, textID);
            eventListener.onProgressFinished(event);
        }
    }

    @Deprecated
    protected void finishedProgressInfo(boolean progressSuccess, String progressSuccessInfoText) {
        if (this.eventListener != null) {
            IEcuComExtendedProgressFinishedEvent event = new EcuComKwpExtendedProgressFinishedEvent(
                    progressSuccess, progressSuccessInfoText, EcuComEventTextIDs.UNDEFINED.getId());
            eventListener.onProgressFinished(event);
        }
    }

    /**
     * Returns the array held in the field itself, not a copy.
     */
    protected byte[] getFtc() {
        return ftc;
    }

    protected void setFtc(byte[] ftc) {
        this.ftc = ftc;
    }

    /**
     * Lazily sets the start date to the current time if none was set, so it never returns null.
     */
    public Date getStartDate() {
        if (startDate == null) {
            setStartDate(new Date(System.currentTimeMillis()));
        }
        return startDate;
    }

    protected void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Lazily sets the end date to the current time if none was set, so it never returns null.
     */
    protected Date getEndDate() {
        if (endDate == null) {
            setEndDate(new Date(System.currentTimeMillis()));
        }
        return endDate;
    }

    protected void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    protected int getBytesToWriteTotal() {
        return bytesToWriteTotal;
    }

    protected void setBytesToWriteTotal(int bytesToWriteTotal) {
        this.bytesToWriteTotal = bytesToWriteTotal;
    }

    protected int getBytesWrittenTotal() {
        return bytesWrittenTotal;
    }

    protected void setBytesWrittenTotal(int bytesWrittenTotal) {
        this.bytesWrittenTotal = bytesWrittenTotal;
    }

    protected int getTransferBlockSize() {
        return transferBlockSize;
    }

    protected void setTransferBlockSize(int transferBlockSize) {
        this.transferBlockSize = transferBlockSize;
    }

    protected int getNumberOfDataRecord() {
        return numberOfDataRecord;
    }

    protected void setNumberOfDataRecord(int numberOfDataRecord) {
        this.numberOfDataRecord = numberOfDataRecord;
    }

    protected int getNumberOfDataRecordsTotal() {
        return numberOfDataRecordsTotal;
    }

    protected void setNumberOfDataRecordsTotal(int numberOfDataRecordsTotal) {
        this.numberOfDataRecordsTotal = numberOfDataRecordsTotal;
    }

    protected int getLoginCode() {
        return loginCode;
    }

    protected void setLoginCode(int loginCode) {
        this.loginCode = loginCode;
    }

    /**
     * Returns the number of TransferDataDownload requests sent since the last executeSync reset;
     * the worker thread increments it while a run is in progress.
     */
    public long getMessageCount() {
        return messageCount;
    }

    protected void incMessageCount() {
        messageCount++;
    }

    protected void resetMessageCount() {
        messageCount = 0;
    }

    /**
     * Holds the load error code of the latest run, or an empty string if none occurred; it is
     * reset in executeSync and in loadParameterFile.
     */
    public String getDatabaseError() {
        return databaseError;
    }
}
