package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.Common;
import de.daldazo.ecf.events.EcuComKwpExtendedProgressFinishedEvent;
import de.daldazo.ecf.events.EcuComKwpExtendedProgressInfoEvent;
import de.daldazo.ecf.logicallinks.ComParams;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.logicallinks.LogicalLinkHelper;
import de.daldazo.ecf.utils.flashfileparser.FlashFileConstants;
import de.daldazo.ecf.utils.flashfileparser.KwpIdent;
import de.daldazo.ecf.utils.flashfileparser.KwpSequence;
import de.daldazo.ecf.utils.flashfileparser.SgoParser;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.events.EcuComEventTextIDs;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedProgressFinishedEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedProgressInfoEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IFlashEcu;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.flash.KwpBaud;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Base job FlashEcu<br>
 * <br>
 * This class is a prototype class which represents the function "Flashvorgang"
 * for flashing of control units.<br>
 * This class holds all the necessary data while the flashing progresses.
 */
public abstract class FlashEcu extends EcuComJobKWP2000 implements IFlashEcu {

    /** Flashed application variant.
     * 
     */
    private String flashedVariant;

    /** Flashed Ecu variant.
     * 
     */
    private String flashedEcuVariant;

    /** flashing: baudrate after leaving diagnostic mode. */
    private short flashedBaudrateECU = 0;
    /** Flash controller baudrate for start of session. */
    private int flashedBaudrateEDIC = 0;

    /** flashing: Flash filename. */
    private String flashedFilename;

    /** flashing: Flash logical link name. */
    private String flashedLLName;

    /** flashing: Workshop identification. */
    private String flashedFingerprintString;

    /** flashing: Success of Flash */
    private boolean flashedSuccess;

    /** flashing: text from last call of setResult(). */
    private String flashedText;

    /**
     * flashing: Time of last flashed ECU. The value has the format "hh:mm:ss"
     */
    private String flashedDuration;

    /** Maximum value for CPM_VWTP_MNX. */
    static final int CPM_VWTP_MNX_MAX = 0x32;

    /** flashing: KWP unique transport connection header. */
    private byte[] ftc = new byte[6];

    /**
     * Der Applikation wurde die Anforderung gestellt,
     * den Flashvorgang abzubrechen.
     */
    private boolean isApplJobCancelRequest = false;

    /** New baudrate in case of baudrate change. */
    private int newBaudrateTester = 0;

    /** flashing: ECU baudrate id. */
    private short ecuBaudrateID = 0;

    /** flash: Start Date. Variable for recording start time of the flash. */
    private Date startDate;

    /** flash: End Date. Variable for storing end time of the flash. */
    private Date endDate;

    /** Reference to SgoParser. */
    private SgoParser sgoParser = null;

    /** Already written amount of bytes. */
    private int bytesWrittenTotal = 0;

    /** To written amount of bytes in total. */
    private int bytesToWriteTotal = 0;

    /** Number of Current data block. */
    private int numberOfDataBlock = 0;

    /** Total number of data blocks. */
    private int numberOfDataBlocksTotal = 0;

    /** size of a flash sequence. */
    private int transferBlockSize = 0;

    /** F-Routine. */
    private int fRoutine = 0;

    /** T-Routine. */
    private int tRoutine = 0;

    /** Logger. */
    private static final Log LOG = LogFactory.getLog(FlashEcu.class);

    /** flash: Thread pointer for implementing an asynchronous flashing */
    private Thread flashThread = null;

    /**
     * Listener which receives the progress events of the flashing.
     */
    private IEcuComJobEventListener eventListener = null;

    // //////////////////////////////////////////////////////////////
    // /// vvv Programmiervorbedingungen vvv
    // ////////////////////////////////////////////////////////////
    /** Programming preconditions. */
    private int progPreConditions = 0;
    /**
     * Not complied programming preconditons in the sequence of bytes as they
     * are in the Read-Flash-Status-Response. Ascending from the lowest bit. The
     * first byte equals the Read-Flash-Status-Response byte with status value 0.
     */
    private byte[] notCompliedProgPreConditions = null;
    // //////////////////////////////////////////////////////////////
    // /// ^^^ Programmiervorbedingungen ^^^
    // ////////////////////////////////////////////////////////////

    /** Saved communication parameters of the logical link. */
    private FlashEcuComParamData data;

    /** Does a flashed according to the call variant. */
    public abstract void executeSync(String variant, String ecuVariant,
        IEcuComJobEventListener eventListener, int baudrateEDIC,
        short baudrateECU);

    /**
     * KWP 2000 flash ECU with transport layer VW TP.
     * 
     * @param parentLogicalLink
     *        the KWP 2000 /VWTP logical link
     * 
     * @throws EcuComException
     *         if the super constructor throws an exception.
     */
    protected FlashEcu(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
        throws EcuComException
    {
        super(parentLogicalLink);

    }

    /** Returns a list of baudrates supported by the ECU from the flashfile.
     * On error this function it returns <i>null</i>.
     * @param filename Filename and path of the flash file.
     * @return list of baudrates or <i>null</i> on error.
     */
    public List<KwpBaud> getBaudRatesFromSgoFile(final String filename) {
        // Loading may reuse the job's parser and resets its current sequence to 1. Null is
        // returned both when the file cannot be loaded and when it has no sequence; only the first
        // case sets a database error and job status.
        SgoParser myParser = loadFlashFile(filename);
        if (myParser == null) {
            // // Siehe vorherige Fehlerbehandlung im Log
            return null;
        }
        // //////////////////////////////////
        // Get list of supported baud rates.
        // //////////////////////////////////
        KwpSequence firstSeq = myParser.getFirstKWPSequence();
        if (firstSeq == null) {
            // // Siehe vorherige Fehlerbehandlung im Log
            return null;
        }
        return firstSeq.getBaudrates();
    }

    /** Returns just the ECU software version (short form) from the flashfile.
     * On error this function it returns an empty string "".
     * @param filename Filename and path of the flash file.
     * @return ECU software version (short form) or an empty string "" on
     * error.
     */
    public String getSoftwareVersionFromSgoFile(final String filename) {
        // An empty string is returned for a load failure and for a missing identification alike,
        // so the caller cannot tell them apart by the return value.
        SgoParser myParser = loadFlashFile(filename);
        if (myParser == null) {
            // // Siehe vorherige Fehlerbehandlung im Log
            return "";
        }
        // //////////////////////////////////
        // Get the software version inner the flash file.
        // //////////////////////////////////
        KwpIdent firstIdent = myParser.getFirstKWPIdent();
        if (firstIdent == null) {
            // // Siehe vorherige Fehlerbehandlung im Log
            return "";
        }
        return firstIdent.getSwVersionShort();
    }

    /**
     * Logs end results of the job.
     * 
     * @param success
     *        true if the flashing succeeded
     * @param text
     *        further indications given by the caller
     */
    protected void setResults(boolean success, String text) {

        // The end date, duration, result fields and link closing are all set before the finished
        // event is sent. A listener that reads the getters or the link therefore sees the final
        // state.
        setEndDate(new Date());
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S");
        LOG.info("EndZeit     = " + df.format(getEndDateOfRecentFlashProcess()));

        // Flashzeit berechnen
        long diff = System.currentTimeMillis()
            - getStartDateOfRecentFlashProcess().getTime();
        // The duration runs from the start date to now, truncated to whole seconds. Example: 3 725
        // 400 ms gives 3725 s, printed as 01:02:05. Hours are taken modulo 24, so 25 hours print
        // as 01:00:00. If no start date was set, one is created at this moment and the duration is
        // 00:00:00.
        diff = diff / 1000;
        int diffSeconds = (int) (diff % 60);
        diff = diff / 60;
        int diffMinutes = (int) (diff % 60);
        diff = diff / 60;
        int diffHours = (int) (diff % 24);

        flashedDuration = String.format("%02d:%02d:%02d", diffHours,
            diffMinutes,
            diffSeconds);

        // Zeige Flashdauer auf Log
        LOG.info("FlashDauer  = " + flashedDuration);

        if (success) {
            LOG.info("Flashvorgang erfolgreich.");
        } else {
            LOG.info("Flashvorgang fehlgeschlagen.");
        }
        flashedSuccess = success;

        flashedText = text;
        // The caller's text is logged at error level whether or not the flash succeeded.
        LOG.error(text);

        // Reopening is cleared before the link is closed. A failure of either step is only logged,
        // so the finished event below is still sent.
        try {
            // Bestehende Verbindung zum ECU schliessen
            getLogicalLink().clearReopening();
            LOG.info("Bestehende KWP 2000 Verbindung schliessen ...");
            getLogicalLink().close();

        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
                + e.getMessage());
            LOG.error(
                "Code = <" + e.getEcfErrorCode() + "> "
                    + "Beschreibung = <" + e.getEcfErrorCodeDescription()
                    + ">");
        }

        // The two-argument variant is used here, so the event carries the UNDEFINED text id.
        finishedProgressInfo(success, text);

    }

    /**
     * Loads flash file in memory and creates reference to parser.
     * 
     * @param filename
     *        Filenamen and Pfad des Flashfiles.
     * @return the reference to the flashfile or <i>null</i> on error.
     */
    protected SgoParser loadFlashFile(final String filename) {
        boolean reUseParser = false;
        SgoParser myParser = null;
        String loadedSGOFileName = null;
        // Clear a possibly existing previous error (from Load Flashfile)
        setDatabaseError("");

        // A parser is reused only when the current one was loaded from exactly the same filename
        // string; any other spelling of the path loads the file again. The database error was
        // cleared just above, so a failure from an earlier load is not reported after a successful
        // one.
        if (getSgoParser() != null) {
            loadedSGOFileName = getSgoParser().getSgoFileName();
            if (loadedSGOFileName != null && loadedSGOFileName.equals(filename)) {
                // // Use the parser which already exists.
                myParser = getSgoParser();
                reUseParser = true;
            }
        }

        // A newly created parser is returned but not stored in this job. To have it reused and to
        // set up the progress counters, the caller has to pass it to setSgoParser.
        if (myParser == null) {
            LOG.info("loadFlashFile: myParser == null");
            // / Create parser and use this.
            myParser = new SgoParser();
            // initializeKWP signals success with 1. Any other code is mapped to the database error
            // text, the job status becomes 94, and null is returned.
            int res = myParser.initializeKWP(filename);
            if (res != FlashFileConstants.KWP_ERR_NO_ERROR) {
                setDatabaseError(FlashFileConstants
                    .getDatabaseErrorFromKwpError(res));
                setJobStatusCode(94);
                setJobStatus();

                return null;
            }
        }

        // // Select always the first sequence.
        myParser.setCurrentKWPSequence(1);

        // //////////////////////////////////
        // Anzeigen aller allgemeinen Infos (fuer KWP 2000 relevant)
        // aus File lesen
        // //////////////////////////////////
        if (!reUseParser) {
            // The dump is skipped for a reused parser, so it appears in the log once per file
            // load. Iterating the blocks changes the parser's current data block and leaves it on
            // the last one.
            LOG.info("==============================================");
            LOG.info("SA2               = " + myParser.getKWPSA2());
            LOG.info("SA2Hex            = " + FrameworkUtils.byteArrayToHexString(myParser.getKWPSA2Hex()));
            LOG.info("KWPSequenceCount  = " + myParser.getKWPSequenceCount());
            LOG.info(
                "KWPDataBlockCount = " + myParser.getKWPDataBlockCount());

            // // /////////////////////////////
            // // K W P 2 0 0 0 individual data
            // // /////////////////////////////
            for (int i = 1; i < 1 + myParser.getKWPDataBlockCount(); i++) {
                myParser.setCurrentKWPDataBlock(i);
                LOG.info("==============================================");
                LOG.info("DataStartAdr      = "
                    + myParser.getKWPDataStartAdr());
                LOG.info("DataSize          = " + myParser.getKWPDataSize());
                LOG.info(
                    "DecompDataSize    = " + myParser
                        .getKWPDecompDataSize());
                LOG.info(
                    "CheckStartAdr     = " + myParser
                        .getKWPCheckStartAdr());
                LOG.info("CheckEndAdr       = " + myParser.getKWPCheckEndAdr());
                LOG.info(
                    "EraseStartAdr     = " + myParser
                        .getKWPEraseStartAdr());
                LOG.info("EraseEndAdr       = " + myParser.getKWPEraseEndAdr());
                LOG.info("Checksum          = " + myParser.getKWPChecksum());
                LOG.info("DataFormat        = " + myParser.getKWPDataFormat());
                LOG.info(
                    "DataBlockSize     = " + myParser
                        .getKWPDataBlockSize(i));
            }

        }
        return myParser;
    }

    /**
     * Retrieve and log and return ECU information.
     * 
     * @return true, if job succeeded and the ECU is flashable<br>
     *         false, otherwise
     */
    protected boolean getEcuIdentification2() {
        boolean success = false;
        // /////////////////////////////////////////////
        // // ReadECUIdentification2
        // /////////////////////////////////////////////
        LOG.info("ReadEcuIdentification2");
        ReadECUIdentification2 readEcuIdent2;

        try {
            readEcuIdent2 = (ReadECUIdentification2) getLogicalLink()
                .createEcuComJob("ReadECUIdentification2");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
                + e.getMessage());
            LOG.error(
                "Code = <" + e.getEcfErrorCode() + "> "
                    + "Beschreibung = <" + e.getEcfErrorCodeDescription()
                    + ">");
            // Status 3 marks that the sub-job could not be created; the ECU query is not executed
            // in that case.
            setJobStatusCode(3);
            return false;
        }

        // ////////////////////////////////////
        // /// Fuehre Job im Synchronmodus aus ///
        // ////////////////////////////////////
        readEcuIdent2.executeSync("FlashInfo", 1);

        // /////////////////////////
        // Pruefe Job-Status-Code
        // /////////////////////////
        setJobStatusCode(readEcuIdent2.getJobStatusCode());

        // The sub-job status becomes this job's status before it is evaluated, so callers see the
        // code of the ECU query that ran last.
        if (readEcuIdent2.getJobStatusCode() == 0) {

            // /////////////////////////
            // Anzeige Job-Ergebnisse
            // /////////////////////////
            for (int i = 0; i < readEcuIdent2.getResultSets(); i++) {

                LOG.info(
                    "IdentificationComplete = " + readEcuIdent2
                        .isIdentificationComplete(i));
                LOG.info(
                    "PartNumberSW           = " + readEcuIdent2
                        .getPartNumberSW(i));
                LOG.info(
                    "PartNumberHW           = " + readEcuIdent2
                        .getPartNumberHW(i));
                LOG.info(
                    "VersionSW              = " + readEcuIdent2
                        .getVersionSW(i));
                LOG.info(
                    "VersionHW              = " + readEcuIdent2
                        .getVersionHW(i));
                LOG.info(
                    "CodingTable            = " + readEcuIdent2
                        .getCodingTable(i));
                LOG.info(
                    "CodingValue            = " + readEcuIdent2
                        .getCodingValue(i));
                LOG.info(
                    "CodingValueMax         = " + readEcuIdent2
                        .getCodingValueMax(i));
                LOG.info(
                    "SystemIdentification   = " + readEcuIdent2
                        .getSystemIdentification(i));
                if (readEcuIdent2.getFingerprint(i) == null) {
                    LOG.info("Fingerprint            = null");
                } else {
                    LOG.info(
                        "DeviceCode             = " + readEcuIdent2
                            .getFingerprint(i).getDeviceCode());
                    LOG.info(
                        "ImporterCode           = " + readEcuIdent2
                            .getFingerprint(i).getImporterCode());
                    LOG.info(
                        "WorkshopCode           = " + readEcuIdent2
                            .getFingerprint(i).getWorkshopCode());
                }
                LOG.info("InCompound             = " + readEcuIdent2
                    .isInCompound(i));
                LOG.info(
                    "Flashable              = " + readEcuIdent2
                        .getFlashable(i));
                LOG.info(
                    "ProgrammingState       = " + readEcuIdent2
                        .getProgrammingState(i));
                // A single result set with a flashable value of at least 1 makes the whole call
                // succeed. A job status of 0 with no result sets still returns false.
                success |= (readEcuIdent2.getFlashable(i) >= 1);
            }

        } else {
            // // Das Kommando ist fehlgeschlagen
            success = false;
        }
        return success;
    }

    /**
     * Retrieve and log and return flash status.
     * 
     * @return true, if job succeeded<br>
     *         false, if job failed
     */
    @SuppressWarnings("resource")
    protected boolean getFlashStatus() {
        boolean success = false;
        int programmingPreconditions;
        String[] reiPStatBits;
        // /////////////////////////////////////////////
        // // Read-Flash-Status
        // /////////////////////////////////////////////
        LOG.info("===== Read FlashStatus - Job ===== ");

        ReadFlashStatus readFlash;

        try {
            readFlash = (ReadFlashStatus) getLogicalLink()
                .createEcuComJob("ReadFlashStatus");
        } catch (EcuComException e1) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
                + e1.getMessage());
            LOG.error(
                "Code = <" + e1.getEcfErrorCode() + "> "
                    + "Beschreibung = <" + e1.getEcfErrorCodeDescription()
                    + ">");
            setJobStatusCode(3);
            return false;
        }

        // ////////////////////////////////////
        // /// Fuehre Job im Synchronmodus aus ///
        // ////////////////////////////////////
        readFlash.executeSync();

        // /////////////////////////
        // Pruefe Job-Status-Code
        // /////////////////////////
        setJobStatusCode(readFlash.getJobStatusCode());

        if (readFlash.getJobStatusCode() == 0) {

            // /////////////////////////
            // Anzeige Job-Ergebnisse
            // /////////////////////////

            programmingPreconditions =
                readFlash.getProgrammingPreconditions();
            LOG.info("FlashDate       = <" + readFlash.getFlashDate() + ">");
            LOG.info("Progr.Precond.  = <" + programmingPreconditions + ">");
            LOG.info(
                "Progr.State     = <" + readFlash.getProgrammingState()
                    + ">");
            LOG.info(
                "ResponseFormat  = <" + readFlash.getResponseFormat() + ">");
            if (readFlash.getFingerprint() == null) {
                LOG.info("Fingerprint     = <null>");
            } else {
                LOG.info(
                    "Fingerprint     = <" + readFlash
                        .getFingerprint().getAsString() + ">");
            }
            LOG.info(
                "Progr.Attempts  = <" + readFlash
                    .getProgrammingAttempts() + ">");
            LOG.info(
                "Succ.Progr.Att. = <" + readFlash
                    .getSuccessfullProgrammingAttempts() + ">");

            // This is stored before any decoding, so getProgPreConditions reflects the ECU answer
            // even if the byte list cannot be built. If the query fails, this line is not reached
            // and the previous value stays.
            setProgPreConditions(programmingPreconditions);
            // ///////////////////////////////////////////////
            // // falls ProgrammingPreconditions nicht erfuellt
            if (programmingPreconditions != 0) {
                // in den Logeintrag noch die 'hexadezimalen'
                // Programmiervorbedingungen mit einfuegen
                SgoParser mySgoParser = getSgoParser();
                // The byte list is only built when a flash file has been set and its first
                // sequence lists the status bits; otherwise only the raw integer is stored. When
                // the value is 0 the byte list from a previous call is kept unchanged.
                KwpSequence firstSeq = mySgoParser != null
                    ? mySgoParser.getFirstKWPSequence() : null;
                if (firstSeq != null) {
                    reiPStatBits =
                        firstSeq
                            .getReiPStatBits();
                    // // Falls gelesene Programmiervorbedingungen
                    // dem Sequenzimage bekannt sind
                    if (reiPStatBits != null) {

                        ByteArrayOutputStream baos =
                            new ByteArrayOutputStream();

                        // Bit i of the precondition value belongs to reiPStatBits[i], and bits
                        // above the array length are never examined. For each set bit the hex
                        // string is parsed and cast to one byte, so only its low 8 bits are kept.
                        // Example: value 5 (bits 0 and 2) with entries "01", "02", "04" yields the
                        // bytes {0x01, 0x04}.
                        for (int i = 0; i < reiPStatBits.length; i++) {
                            // // aufaddieren falls nicht erfuellt
                            if ((programmingPreconditions & (1 << i)) > 0) {

                                LOG.error(
                                    "NICHT ERF\u00dcLLT: reiPStatBits[" + i + "] = "
                                        + reiPStatBits[i]);

                                // An entry that cannot be parsed is logged and left out, so the
                                // resulting array can be shorter than the number of set bits.
                                try {

                                    baos.write(
                                        (byte) FrameworkUtils
                                            .hexStringToInt(reiPStatBits[i]));

                                } catch (Exception e) {
                                    // // Die Programmiervorbedingung wird nicht
                                    // mit einbezogen
                                    LOG.error("Programmiervorbedingung " +
                                        reiPStatBits[i] +
                                        " nicht konvertierbar.");
                                }
                            }
                        }
                        // // baos muss nicht geschlossen werden, der Inhalt
                        // // wird in das Array uebernommen.

                        notCompliedProgPreConditions = baos.toByteArray();

                    }
                }
            }

            // True only means the status could be read, not that the ECU may be flashed.
            // checkProgrammingPreconditions adds the requirement of a zero precondition value.
            success = true;

        } else {
            // // Das Kommando ist fehlgeschlagen
            success = false;
        }
        return success;
    }

    /**
     * Retrieve and log and return ECU hardware number.
     * 
     * @return true, if job succeeded<br>
     *         false, if job failed
     */
    protected boolean getVehicleManufacturerECUHardwareNumber() {
        boolean success = false;
        // /////////////////////////////////////////////
        // // Read VehicleManufacturerECUHardwareNumber
        // /////////////////////////////////////////////
        LOG.info("===== Read VehicleManufacturerECUHardwareNumber - Job ===== ");

        ReadVehicleManufacturerECUHardwareNumber readHW;

        try {
            readHW = (ReadVehicleManufacturerECUHardwareNumber) getLogicalLink()
                .createEcuComJob(
                    "ReadVehicleManufacturerECUHardwareNumber");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
                + e.getMessage());
            LOG.error(
                "Code = <" + e.getEcfErrorCode() + "> "
                    + "Beschreibung = <" + e.getEcfErrorCodeDescription()
                    + ">");
            setJobStatusCode(3);
            return false;
        }

        // ////////////////////////////////////
        // /// Fuehre Job im Synchronmodus aus ///
        // ////////////////////////////////////
        readHW.executeSync();

        // /////////////////////////
        // Pruefe Job-Status-Code
        // /////////////////////////
        setJobStatusCode(readHW.getJobStatusCode());

        if (readHW.getJobStatusCode() == 0) {

            // /////////////////////////
            // Anzeige Job-Ergebnisse
            // /////////////////////////
            for (int i = 0; i < readHW.getResultSets(); i++) {
                LOG.info(
                    "Partnumber    " + i + " = <" + readHW.getPartNumber(i)
                        + ">");
                LOG.info(
                    "ComponentCode " + i + " = <" + readHW
                        .getComponentCodeHW(i) + ">");
                LOG.info(
                    "VarietyKeyHW  " + i + " = <" + readHW
                        .getVarietyKeyHW(i) + ">");
            }

            success = true;

        } else {
            // // Das Kommando ist fehlgeschlagen
            success = false;
        }
        return success;
    }

    /**
     * Retrieve and log and return ECU extended information.
     * 
     * @return true, if job succeeded<br>
     *         false, if job failed
     */
    protected boolean getECUExtendedIdentification() {
        boolean success = false;
        // /////////////////////////////////////////////
        // // Read ECUExtendedIdentification
        // /////////////////////////////////////////////
        LOG.info("===== Read ECUExtendedIdentification - Job ===== ");

        ReadECUExtendedIdentification readSW;

        try {
            readSW = (ReadECUExtendedIdentification) getLogicalLink()
                .createEcuComJob("ReadECUExtendedIdentification");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
                + e.getMessage());
            LOG.error(
                "Code = <" + e.getEcfErrorCode() + "> "
                    + "Beschreibung = <" + e.getEcfErrorCodeDescription()
                    + ">");
            setJobStatusCode(3);
            return false;
        }

        // ////////////////////////////////////
        // /// Fuehre Job im Synchronmodus aus ///
        // ////////////////////////////////////
        readSW.executeSync();

        // /////////////////////////
        // Pruefe Job-Status-Code
        // /////////////////////////
        setJobStatusCode(readSW.getJobStatusCode());

        if (readSW.getJobStatusCode() == 0) {

            // /////////////////////////
            // Anzeige Job-Ergebnisse
            // /////////////////////////
            for (int i = 0; i < readSW.getResultSets(); i++) {
                LOG.info(
                    "componentCode     " + i + " = <" + readSW
                        .getComponentCode(i) + ">");
                LOG.info(
                    "companyIdentifier " + i + " = <" + readSW
                        .getCompanyIdentifier(i) + ">");
                LOG.info(
                    "productionDate    " + i + " = <" + readSW
                        .getProductionDate(i) + ">");
                LOG.info(
                    "modificationState " + i + " = <" + readSW
                        .getModificationState(i) + ">");
                LOG.info(
                    "testBenchNumber   " + i + " = <" + readSW
                        .getTestBenchNumber(i) + ">");
                LOG.info("factoryNumber     " + i + " = <" + readSW
                    .getFactoryNumber(i) + ">");
            }

            success = true;

        } else {
            // // Das Kommando ist fehlgeschlagen
            success = false;
        }
        return success;
    }

    /**
     * Check if ECU is communicating.
     * 
     * @return true if if ECU is communicating and false otherwise
     */
    protected boolean isCommunicating() {
        // Any exception while reading the state, including one raised while decoding it for the
        // log, results in false.
        try {
            int state = getLogicalLink().getMcdStateOfLL();
            LOG.info("LogicalLinkState = "
                + LogicalLinkHelper.decodeMcdLogicalLinkState(state));
            // 772: logical link is in communication
            return state == 772;
        } catch (Exception e) {
            LOG.error(e.toString());
            return false;
        }
    }

    /**
     * Viele Infos vor flashen-Msg-Log per Cmds auflisten. Gerade bei EEP Daten
     * sinnvoll.
     * 
     * @return true, wenn mindestens ein Job-Call erfolgreich war
     *         <br>
     *         false, wenn alle Job-Calls gescheitert sind.
     */
    protected boolean getEcuInformations() {
        // The non-short-circuit |= runs all three queries even after one has succeeded, so every
        // identification is logged. The job status code left behind is that of the last query.
        // Only the first query looks at the flashable flag; the other two count as success
        // whenever they get an answer.
        boolean flashable = false;

        // /////////////////////////////////////////////
        // // ReadECUIdentification2
        // /////////////////////////////////////////////
        flashable |= getEcuIdentification2();

        // /////////////////////////////////////////////
        // // Read VehicleManufacturerECUHardwareNumber
        // /////////////////////////////////////////////
        flashable |= getVehicleManufacturerECUHardwareNumber();

        // /////////////////////////////////////////////
        // // Read ECUExtendedIdentification
        // /////////////////////////////////////////////
        flashable |= getECUExtendedIdentification();

        return flashable;
    }

    /**
     * Prueft, ob die Flashvoraussetzungen erfuellt sind.
     * 
     * @return [true] wenn Geraet flashbar<br>
     *         [false] wenn Geraet nicht flashbar
     */
    public boolean checkProgrammingPreconditions() {
        // Flashable only if the status query succeeds and reports a precondition value of 0. After
        // a failed query the stored precondition value is not consulted for a fresh answer, and
        // the result is false.
        boolean flashable = false;
        // /////////////////////
        // Read-Flash-Status
        // Programming preconditions
        // /////////////////////
        flashable = getFlashStatus();

        // ///////////////////////////
        // // Flashbar nur, wenn Programmiervorbedingungen
        // // erfuellt sind.
        // ///////////////////////////
        return flashable && (getProgPreConditions() == 0);
    }

    /**
     * Log relevant flash parameters and store important informations for later
     * usage in the flashing process.
     * 
     * @param myFlashVariant
     *        application flash variant
     * @param myFlashEcuVariant
     *        ECU flash variant
     * @param myFilename
     *        filename of the flash container
     * @param fingerprintString
     *        workshop id
     * @param myBaudrateEDIC
     *        flashing: Flash controller baudrate for start of session.
     * @param myBaudrateECU
     *        flashing: flash baudrate after leaving diagnostic mode.
     */
    public void logFlashParameter(final String myFlashVariant,
        final String myFlashEcuVariant,
        final String myFilename,
        final String fingerprintString,
        final int myBaudrateEDIC,
        final short myBaudrateECU) {
        // The start date set here is the reference for the duration computed in setResults.
        setStartDate(new Date());

        flashedVariant = myFlashVariant;
        flashedEcuVariant = myFlashEcuVariant;
        flashedFilename = myFilename;
        flashedFingerprintString = fingerprintString;
        flashedBaudrateEDIC = myBaudrateEDIC;
        flashedBaudrateECU = myBaudrateECU;
        // The link name is captured now, so getLLNameOfRecentFlashProcess keeps reporting the link
        // this flash was started on.
        flashedLLName = getLogicalLink().getLogicalLinkName();

        LOG.info("LogicalLink   = " + getLogicalLink().getLogicalLinkName());

        LOG.info("FlashVariant  = " + flashedVariant);
        LOG.info("EcuVariant    = " + flashedEcuVariant);
        LOG.info("FlashFile     = " + flashedFilename);
        LOG.info("Fingerprint   = " + flashedFingerprintString);

        LOG.info("baudrateEDIC  = " + flashedBaudrateEDIC);
        LOG.info("baudrateECU   = " + flashedBaudrateECU);

        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S");
        LOG.info("StartZeit     = " + df.format(getStartDateOfRecentFlashProcess()));
    }

    /**
     * Start flashing as separate thread.
     * 
     * @param runnable
     *        instance which implements the runnable interface
     */
    protected void execAsynchron(final Runnable runnable) {
        // Nothing is started while a cancel request is pending or when runnable is null. The
        // thread reference is kept so that cancel can wait for it.
        if (!isApplJobCancelRequest && runnable != null) {
            flashThread = new Thread(runnable);
            flashThread.setName("FlashEcu");
            flashThread.start();
        }
    }

    /**
     * Abbruch von ControlUnitProgrammen
     */
    public void cancel() {

        LOG.info("Anforderung zum Abbruch des Flashvorgangs durch Applikation");

        // The order matters. The flag is raised first so the flash thread can notice it and stop.
        // The join then waits for that thread, and only afterwards is the flag cleared; clearing
        // it earlier could let the thread miss the request.
        setApplJobCancelRequest(); // Flashthread wertet diese Info in der
                                   // Bearbeitung aus

        if (flashThread != null) {
            try {
                // The join has no timeout, so cancel blocks until the flash thread has ended.
                flashThread.join();
                LOG.info("Thread fuer Flashvorgang wurde beendet.");
            } catch (InterruptedException e) {
                LOG.warn("" + e.getMessage());
                Thread.currentThread().interrupt();
                setJobStatusCode(8192);
                return;
            }
        }
        // Status 8192 is set even when no thread was running or the join was interrupted.
        setJobStatusCode(8192);
        flashThread = null;

        // From here on, execAsynchron accepts new runnables again.
        resetApplJobCancelRequest();
    }

    /**
     * Prueft, ob die Applikation ein Abbruch des Jobs angefordert hat.
     * 
     * @return den Wahrheitswert, ob der Flashvorgang vom Benutzer oder von der
     *         Applikation abgebrochen wurde<br>
     *         <ul>
     *         <li>true: der Benutzer hat den Abbruch angefordert</li>
     *         <li>false: kein Abbruch</li>
     *         </ul>
     */
    protected synchronized boolean isApplJobCancelRequest() {
        return isApplJobCancelRequest;
    }

    /**
     * Setzt den Status, ob die Applikation einen Abbruch des Jobs angefordert
     * hat.
     */
    protected void setApplJobCancelRequest() {
        this.isApplJobCancelRequest = true;
    }

    /**
     * Resets status, if the application requested a cancel of the job.
     */
    protected void resetApplJobCancelRequest() {
        this.isApplJobCancelRequest = false;
    }

    /**
     * Update information for event listener.
     */
    protected void updateProgressInfo(final EcuComEventTextIDs textID) {
        // Without a listener nothing happens. A text-only event carries -1 as block number and
        // block count and 0 for both progress values. The listener is called on the caller's
        // thread, which is the flash thread when flashing runs asynchronously.
        if (eventListener != null) {
            IEcuComExtendedProgressInfoEvent event = null;

            event =
                new EcuComKwpExtendedProgressInfoEvent(
                    -1,
                    -1,
                    0,
                    0,
                    textID.getText(),
                    textID.getId());

            eventListener.onProgressInfo(event);
        }
    }

    /**
     * Update information for event listener.
     */
    protected void updateProgressInfo(
        final int dataBlockNumber,
        final int numberOfDataBlocks,
        final int progressOfDataBlock,
        final int progress,
        final EcuComEventTextIDs textID) {
        // Without a listener nothing happens. The values are passed through unchecked, and the
        // listener is called synchronously on the caller's thread.
        if (eventListener != null) {
            IEcuComExtendedProgressInfoEvent event = null;

            event =
                new EcuComKwpExtendedProgressInfoEvent(
                    dataBlockNumber,
                    numberOfDataBlocks,
                    progressOfDataBlock,
                    progress,
                    textID.getText(),
                    textID.getId());
            eventListener.onProgressInfo(event);
        }
    }

    /**
     * Update information for event listener.
     * 
     * @param progressSuccess
     *        true if success
     * @param progressSuccessInfoText
     *        last information
     * @param textID
     *        id of the information text
     */
    protected void finishedProgressInfo(final boolean progressSuccess,
        final String progressSuccessInfoText,
        final int textID) {
        // Without a listener nothing happens. The event is delivered synchronously before this
        // method returns.
        if (eventListener != null) {
            IEcuComExtendedProgressFinishedEvent event = null;

            event =
                new EcuComKwpExtendedProgressFinishedEvent(
                    progressSuccess,
                    progressSuccessInfoText,
                    textID);
            eventListener.onProgressFinished(event);
        }
    }

    /**
     * Update information for event listener.
     * 
     * @param progressSuccess
     *        true if success
     * @param progressSuccessInfoText
     *        last information
     */
    @Deprecated
    protected void finishedProgressInfo(final boolean progressSuccess,
        final String progressSuccessInfoText) {
        if (eventListener != null) {
            IEcuComExtendedProgressFinishedEvent event = null;

            event =
                new EcuComKwpExtendedProgressFinishedEvent(
                    progressSuccess,
                    progressSuccessInfoText,
                    EcuComEventTextIDs.UNDEFINED.getId());
            eventListener.onProgressFinished(event);
        }
    }

    /**
     * Save most relevant KWP, VWTP parameters of the current job.
     * <ul>
     * VWTP LT: tn, t3, mntb, mnct, mnt<br>
     * KWP L1: P2Star, P2Max, P3Min, P4Min<br>
     * KWP L2: Modify Timing, enable concatenation, HeaderFormatKW<br>
     * RC21: CT, Handling, RQT<br>
     * RC23: CT, Handling, RQT<br>
     * RC78: CT, Handling, RQT<br>
     * TePrHa<br>
     * </ul>
     */
    protected void saveCurrentFlashComParams() {
        LOG.info("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        LOG.info("~~~ saveCurrentFlashComParams        ");
        LOG.info("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        // Each call replaces the previous snapshot, so save and restore must be paired without a
        // second save in between.
        data = new FlashEcuComParamData();
        ComParams comParams = getLogicalLink().getComParams();
        // VWTP LT
        data.setTn(comParams.getUint32ComParamX("CPM_VWTP_TN"));
        data.setT3(comParams.getUint32ComParamX("CPM_VWTP_T3"));
        data.setMntb(comParams.getUint32ComParamX("CPM_VWTP_MNTB"));
        data.setMnct(comParams.getUint32ComParamX("CPM_VWTP_MNCT"));
        data.setMnt(comParams.getUint32ComParamX("CPM_VWTP_MNT"));
        // KWP L1
        data.setP2Star(comParams.getUint32ComParamX("CP_P2Star"));
        data.setP2Max(comParams.getUint32ComParamX("CP_P2Max"));
        data.setP3Min(comParams.getUint32ComParamX("CP_P3Min"));
        data.setP4Min(comParams.getUint32ComParamX("CP_P4Min"));
        // KWP L2
        data.setModifyTiming(comParams.getStringComParamX("CP_ModifyTiming"));
        data.setEnableConcatenation(comParams.getStringComParamX("CP_EnableConcatenation"));
        data.setHeaderFormatKW(comParams.getStringComParamX("CP_HeaderFormatKW"));
        // RC21
        data.setRc21CT(comParams.getUint32ComParamX("CP_RC21CompletionTimeout"));
        data.setRc21Handling(comParams.getStringComParamX("CP_RC21Handling"));
        data.setRc21RQT(comParams.getUint32ComParamX("CP_RC21CompletionTimeout"));
        // RC23
        data.setRc23CT(comParams.getUint32ComParamX("CP_RC23CompletionTimeout"));
        data.setRc23Handling(comParams.getStringComParamX("CP_RC23Handling"));
        data.setRc23RQT(comParams.getUint32ComParamX("CP_RC23CompletionTimeout"));
        // RC78
        data.setRc78CT(comParams.getUint32ComParamX("CP_RC78CompletionTimeout"));
        data.setRc78Handling(comParams.getStringComParamX("CP_RC78Handling"));
        data.setRc78RQT(comParams.getUint32ComParamX("CP_RC78CompletionTimeout"));
        // TePrHa
        data.setTePrHa(comParams.getStringComParamX("CP_TesterPresentHandling"));
        
        // Muting begins only after the snapshot is taken; restoreSavedFlashComParams ends it.
        Common.getFlashMuteHandler().startMute(null);
    }

    /**
     * Restore the saved KWP, VWTP parameters of the current job.
     * <ul>
     * VWTP LT: tn, t3, mntb, mnct, mnt<br>
     * KWP L1: P2Star, P2Max, P3Min, P4Min<br>
     * KWP L2: Modify Timing, enable concatenation, HeaderFormatKW<br>
     * RC21: CompletionTimeout, Handling, RequestTiming<br>
     * RC23: CompletionTimeout, Handling, RequestTiming<br>
     * RC78: CompletionTimeout, Handling, RequestTiming<br>
     * TePrHa<br>
     * </ul>
     */
    protected void restoreSavedFlashComParams() {
        // Muting is stopped first and even when nothing was saved, so the restore call ends the
        // mute whether or not parameters are written back.
        Common.getFlashMuteHandler().stopMute();
        LOG.info("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        LOG.info("~~~ restoreSavedFlashComParams       ");
        LOG.info("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        // Without a saved snapshot, no parameters are written to the link.
        if (data == null) {
            return;
        }
        // The snapshot is kept after restoring, so a second call writes the same values again.
        HashMap<String, Object> comParams = new HashMap<String, Object>();
        // VWTP LT
        comParams.put("CPM_VWTP_TN", data.getTn());
        comParams.put("CPM_VWTP_T3", data.getT3());
        comParams.put("CPM_VWTP_MNTB", data.getMntb());
        comParams.put("CPM_VWTP_MNCT", data.getMnct());
        comParams.put("CPM_VWTP_MNT", data.getMnt());
        // KWP L1
        comParams.put("CP_P2Star", data.getP2Star());
        comParams.put("CP_P2Max", data.getP2Max());
        comParams.put("CP_P3Min", data.getP3Min());
        comParams.put("CP_P4Min", data.getP4Min());
        // KWP L2
        comParams.put("CP_ModifyTiming", data.getModifyTiming());
        comParams.put("CP_EnableConcatenation", data.getEnableConcatenation());
        comParams.put("CP_HeaderFormatKW", data.getHeaderFormatKW());
        // RC21
        comParams.put("CP_RC21CompletionTimeout", data.getRc21CT());
        comParams.put("CP_RC21Handling", data.getRc21Handling());
        comParams.put("CP_RC21CompletionTimeout", data.getRc21RQT());
        // RC23
        comParams.put("CP_RC23CompletionTimeout", data.getRc23CT());
        comParams.put("CP_RC23Handling", data.getRc23Handling());
        comParams.put("CP_RC23CompletionTimeout", data.getRc23RQT());
        // RC78
        comParams.put("CP_RC78CompletionTimeout", data.getRc78CT());
        comParams.put("CP_RC78Handling", data.getRc78Handling());
        comParams.put("CP_RC78CompletionTimeout", data.getRc78RQT());
        // TePrHa
        comParams.put("CP_TesterPresentHandling", data.getTePrHa());
        // All collected values are handed to the link in one call.
        getLogicalLink().getComParams().setComParams(comParams);
    }

    /**
     * Set listener which receives the progress events of the flashing.
     * @param listener listener
     */
    protected void setEventListener(final IEcuComJobEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * KWP unique transport connection header.
     */
    protected byte[] getFtc() {
        // This returns the stored array itself, so changes made by the caller affect this job.
        return ftc;
    }

    /**
     * KWP unique transport connection header.
     */
    protected void setFtc(final byte[] ftc) {
        // The array is stored as given, so later changes by the caller are seen here.
        this.ftc = ftc;
    }

    /**
     * flashing: get ECU baudrate id.
     */
    @JobResult
    public short getEcuBaudrateID() {
        return ecuBaudrateID;
    }

    /**
     * Set ECU baudrate id.
     * @param ecuBaudrateID baudrate
     */
    public void setEcuBaudrateID(final short ecuBaudrateID) {
        this.ecuBaudrateID = ecuBaudrateID;
    }

    /**
     * Returns new baudrate in case of baudrate change; <i>0</i> if no baudrate
     * change has been done.
     * 
     * @return new baudrate in case of baudrate change; <i>0</i> if no baudrate
     *         change has been done.
     */
    @JobResult
    public int getNewBaudrateTester() {
        return newBaudrateTester;
    }

    /**
     * Set new baudrate in case of baudrate change.
     * 
     * @param newBaudrateTester
     *        new baudrate in case of baudrate change.
     */
    public void setNewBaudrateTester(final int newBaudrateTester) {
        this.newBaudrateTester = newBaudrateTester;
    }

    /**
     * Returns the start date of the recent flash process, or the time of the first query if no date was set.
     * 
     * @return the start date of the recent flash process, or the time of the first query if no date was set.
     */
    @JobResult
    public Date getStartDateOfRecentFlashProcess() {
        // Reading before any start was set fixes the start at the time of this first read, and
        // later reads return that same time.
        if (startDate == null) {
            setStartDate(new Date());
        }
        return startDate;
    }

    /**
     * Set the start date of the recent flash process.
     * 
     * @param startDate
     *        The start date of the recent flash process.
     */
    public void setStartDate(final Date startDate) {
        // The date is cloned, so later changes to the caller's Date object do not alter the stored
        // time. A null argument throws a NullPointerException.
        this.startDate = (Date) startDate.clone();
    }

    /**
     * Returns the end date of the recent flash process, or the time of the first query if no date was set.
     * 
     * @return the end date of the recent flash process, or the time of the first query if no date was set.
     */
    @JobResult
    public Date getEndDateOfRecentFlashProcess() {
        // Reading before any end was set fixes the end at the time of this first read.
        if (endDate == null) {
            setEndDate(new Date());
        }
        return endDate;
    }

    /**
     * Set the end date of the recent flash process.
     * 
     * @param endDate
     *        The end date of the recent flash process.
     */
    public void setEndDate(final Date endDate) {
        // The date is cloned, so later changes to the caller's Date object do not alter the stored
        // time. A null argument throws a NullPointerException.
        this.endDate = (Date) endDate.clone();
    }

    /**
     * flash: Amount of bytes to be written.
     */
    public int getBytesToWriteTotal() {
        return bytesToWriteTotal;
    }

    /**
     * flash: Amount of bytes to be written.
     */
    public void setBytesToWriteTotal(final int bytesToWriteTotal) {
        this.bytesToWriteTotal = bytesToWriteTotal;
    }

    /**
     * flash: Already written bytes.
     */
    public int getBytesWrittenTotal() {
        return bytesWrittenTotal;
    }

    /**
     * flash: Already written bytes.
     */
    public void setBytesWrittenTotal(final int bytesWrittenTotal) {
        this.bytesWrittenTotal = bytesWrittenTotal;
    }

    /**
     * flash: Current data block.
     */
    public int getNumberOfDataBlock() {
        return numberOfDataBlock;
    }

    /**
     * flash: Current data block.
     */
    public void setNumberOfDataBlock(final int numberOfDataBlock) {
        this.numberOfDataBlock = numberOfDataBlock;
    }

    /**
     * flash: Total number of data blocks.
     */
    public int getNumberOfDataBlocksTotal() {
        return numberOfDataBlocksTotal;
    }

    /**
     * flash: Total number of data blocks.
     */
    public void setNumberOfDataBlocksTotal(final int numberOfDataBlocksTotal) {
        this.numberOfDataBlocksTotal = numberOfDataBlocksTotal;
    }

    /**
     * Reference to SgoParser.
     */
    public SgoParser getSgoParser() {
        return sgoParser;
    }

    /**
     * Reference to SgoParser.
     */
    public void setSgoParser(final SgoParser sgoParser) {
        this.sgoParser = sgoParser;
        //
        // // Initialisieren
        //
        if (this.sgoParser != null) {
            // A null parser leaves all counters and precondition results as they were. A non-null
            // parser restarts progress at block 1 with nothing written yet.
            setNumberOfDataBlock(1);
            setNumberOfDataBlocksTotal(sgoParser.getKWPDataBlockCount());
            int myBytesToWriteTotal = 0;
            // Data blocks are numbered from 1, so this loop runs from 1 to the block count
            // inclusive. The sum of their sizes is the progress total; blocks of 4096 and 2048
            // bytes give 6144. The loop leaves the parser's current data block on the last block,
            // which is why block 1 is selected again below.
            for (int i = 1; i < 1 + getSgoParser().getKWPDataBlockCount(); i++) {
                getSgoParser().setCurrentKWPDataBlock(i);
                myBytesToWriteTotal += getSgoParser().getKWPDataSize();
            }
            setBytesWrittenTotal(0);
            setBytesToWriteTotal(myBytesToWriteTotal);
            //
            // // Ersten Datenblock wieder auswaehlen.
            //
            getSgoParser().setCurrentKWPDataBlock(1);
            // The precondition results of an earlier check are dropped here, so a newly set flash
            // file counts as "not yet checked" until getFlashStatus runs again.
            progPreConditions = 0;
            notCompliedProgPreConditions = null;
        }
    }

    /**
     * Size of a flash sequence.
     */
    public int getTransferBlockSize() {
        return transferBlockSize;
    }

    /**
     * Size of a flash sequence.
     */
    public void setTransferBlockSize(final int transferBlockSize) {
        this.transferBlockSize = transferBlockSize;
    }

    /**
     * flash: F-Routine.
     */
    public int getFRoutine() {
        return fRoutine;
    }

    /**
     * flash: F-Routine.
     */
    public void setFRoutine(final int routine) {
        this.fRoutine = routine;
    }

    /**
     * flash: T-Routine.
     */
    public int getTRoutine() {
        return tRoutine;
    }

    /**
     * flash: T-Routine.
     */
    public void setTRoutine(final int routine) {
        this.tRoutine = routine;
    }

    /**
     * flash: Programming preconditions. Shows the reason why a an ecu can not
     * flashed. See getNotCompliedProgPreConditions to get a starting point.
     * Zero, if there are no problems or not yet checked.
     * 
     * @return Programmiervorbedingungen.
     */
    public int getProgPreConditions() {
        return progPreConditions;
    }

    /**
     * flash: Programming preconditions.
     * 
     * @param progPreConditions
     *        Programmiervorbedingungen.
     */
    public void setProgPreConditions(final int progPreConditions) {
        this.progPreConditions = progPreConditions;
    }

    /**
     * flash: Programming preconditions. Shows the reason why a an ecu can not flashed.
     * null, if there are no instructions which requirements can
     * not fulfilled or not yet checked.
     * 
     * @return Not complied programming preconditions, ascending from the
     *         lowest bit.
     */
    public byte[] getNotCompliedProgPreConditions() {
        // This returns the stored array itself. It is null until a check with unmet preconditions
        // has decoded at least one status bit, or until a value has been set.
        return notCompliedProgPreConditions;
    }

    /**
     * flash: Programming preconditions.
     * 
     * @param notCompliedProgPreConditions
     *        List of the non-fulfilled programming preconditions.
     */
    public void
        setNotCompliedProgPreConditions(final byte[] notCompliedProgPreConditions) {
        this.notCompliedProgPreConditions =
            FrameworkUtils.copyArray(notCompliedProgPreConditions);
    }

    /** Returns the baudrate configured for the flash process.
     * @return Flash baudrate.
     */
    public short getBaudrateEcuOfRecentFlashProcess() {
        return flashedBaudrateECU;
    }

    /** Returns the baudrate of the flash controller for start of session.
     * @return Flash controller baudrate.
     */
    public int getBaudrateEdicOfRecentFlashProcess() {
        return flashedBaudrateEDIC;
    }

    /**
     * Returns the filename of the recently flashed flash container file.
     * @return filename of the recently flashed flash container file.
     */
    public String getFilenameOfRecentFlashProcess() {
        return flashedFilename;
    }

    /**
     * Returns the name of the logical link over which the flash process was
     * started.
     * 
     * @return name of the logical link over which the flash process was
     *         started.
     */
    public String getLLNameOfRecentFlashProcess() {
        return flashedLLName;
    }

    /** Returns the success of the Flash job.
     * @return <i>true</i> if the success flag of the job has been set;
     * <i>false</i> in all other cases.
     */
    public boolean getSuccessOfRecentFlashProcess() {
        // This stays false until setResults records a result, and it keeps the last recorded value
        // until the next call.
        return flashedSuccess;
    }

    /**
     * Returns the text from last call of setResult().
     * 
     * @return the text from last call of setResult().
     */
    public String getResponseTextOfRecentFlashProcess() {
        return flashedText;
    }

    /**
     * Returns the application flash variant of the recent flash process;
     * <i>null</i> before a variant was flashed.
     * 
     * @return the flash variant of the recent flash process; <i>null</i>
     *         before a variant was flashed.
     */
    public String getVariantOfRecentFlashProcess() {
        return flashedVariant;
    }

    /**
     * Returns the ECU flash variant of the recent flash process; <i>null</i>
     * before a variant was flashed.
     * 
     * @return the ECU flash variant of the recent flash process; <i>null</i>
     *         before a variant was flashed.
     */
    public String getEcuVariantOfRecentFlashProcess() {
        return flashedEcuVariant;
    }

    /**
     * Returns the workshop identification of the Fingerprint.
     * 
     * @return workshop identification of the Fingerprint.
     */
    public String getWorkshopIdentificationOfRecentFlashProcess() {
        return flashedFingerprintString;
    }

    /**
     * Retourniert die Flashdauer des vorherigen Flashvorgangs. Verfuegbar
     * nach dem Aufruf von setResults.
     * 
     * @return ein String mit der Flashdauer im Format "hh:mm:ss"
     */
    public String getDurationOfRecentFlashProcess() {
        // This is null until setResults has run once. Because hours wrap at 24, it does not show
        // whole days.
        return flashedDuration;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Meldungszaehler
    private long messageCount = 0L;

    /**
     * Liefert die Anzahl der Meldungsempfaenge seit dem letzten call von
     * resetMessageCount().
     * 
     * @return Anzahl der gezaehlten Meldungen
     */
    public long getMessageCount() {
        // This counts received messages since construction or since the last reset.
        return messageCount;
    }

    /**
     * Erhoeht die Anzahl der Meldungsempfaenge.
     */
    protected void incMessageCount() {
        messageCount++;
    }

    /**
     * Setzt die Anzahl der Meldungen auf 0.
     */
    protected void resetMessageCount() {
        messageCount = 0L;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Possible database error from loading the flash file
    /** If loading the flash file failed it will contain the error message. */
    private String databaseError = "";

    /**
     * If loading the flash file failed it will contain the error message. Query for this message makes only sense if
     * the job status has been set to <i>SGO-Datenbank fehlerhaft</i> (SGO database corrupt).
     * 
     * @return the database accessor error
     */
    public String getDatabaseError() {
        // This is empty until a load fails, and it is cleared again at the start of every
        // loadFlashFile call.
        return databaseError;
    }

    /**
     * Set the database accessor error.
     * 
     * @param error
     *        the database accessor error
     */
    protected void setDatabaseError(final String error) {
        this.databaseError = error;
    }
    // End of possible database error from loading the flash file
    ///////////////////////////////////////////////////////////////////////////////////////
}
