package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataID2000v2;
import de.daldazo.ecf.jobs.EcuComJobResult;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.CheckService22Availability;
import de.daldazo.ecf.services.kwp2000.ReadECUIdentification;
import de.daldazo.ecf.services.kwp2000.ReadECUIdentification2S22;
import de.daldazo.ecf.services.kwp2000.ReadFlashStatus;
import de.daldazo.ecf.services.kwp2000.ReadVehicleManufacturerECUHardwareNumber;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dieser ECU-Job implementiert unter Ausnutzung des Dienstes $1A und, sofern verfuegbar, des
 * Dienstes $22 die Identifikation einer ECU.
 * 
 * @ecfJob id = "ReadECUIdentification2" Komplettes Auslesen des Identifikationsspecherbereiches
 *         eines Steuergeraetes unabhaengig von der Programmversion (Dienst $1A, $22).
 * @ecfControl label = "FlashInfo" description = "Es wurden auch die Flash-Informationen ausgelesen"
 * @ecfArgument name = "control" enumType = "control" description = "laut Katalog bzw. Pflichtenheft " 
 * @ecfResult name = "codingTable" choice = "CodingTable" description = "Codier-Tabelle"
 * @ecfResult name = "codingValue" description = "Codierung"
 * @ecfResult name = "codingValueMax" description = "Codierbereich"
 * @ecfResult name = "flashable" choice = "Flashable" description = "Flashbarkeit"
 * @ecfResult name = "identificationComplete" description = "vollstaendige Identifikation"
 * @ecfResult name = "inCompound" description = "im Verbund"
 * @ecfResult name = "partNumberHW" description = "Teilenummer Hardware"
 * @ecfResult name = "partNumberSW" description = "vollst. Teilenummer Software"
 * @ecfResult name = "programmingState" description = "Programmierstatus siehe auch BS "
 * @ecfResult name = "systemIdentification" description = "Systembezeichnung"
 * @ecfResult name = "versionHW" description = "Version Hardware (nur bei bestimmten ECUs)"
 * @ecfResult name = "versionSW" description = "Version Software"
 * @ecfResult name = "subSysIndex" description = "zur eindeutigen Identifikation von Subcompounds"
 *         param = "noparam"
 * @ecfResult name = "progState" description =
 *         "gibt an, ob das Steuergeraet bereits programmiert wurde."
 * @ecfResult name = "updateExists" description = "Gibt an, ob ein Update verfuegbar ist."
 * @ecfResult name = "inconsistencyBit" description = "Warnhinweis - Pruefen/evtl. nachbessern"
 * @ecfResult name = "IReadECUExtendedIdentification" description = "Job holen"
 * @ecfResult name = "serviceType" description =
 *         "Gibt an, ob der Dienst 1A (0) oder Dienst 22 (1) genutzt wurde."
 */
public class ReadECUIdentification2 extends EcuComJobKWP2000Generic<DataID2000v2> implements
        IReadECUIdentification2 {

    /**
     * Kennung, dass kein Dienst angesprochen wurde.
     */
    public static final int SERVICE_UNKNOWN = -1;

    /**
     * Kennung, dass Dienst $1A genutzt wurde
     */
    public static final int SERVICE_1A = 0;

    /**
     * Kennung, dass Dienst $22 genutzt wurde
     */
    public static final int SERVICE_22 = 1;

    private static final Log LOG = LogFactory.getLog(ReadECUIdentification2.class);

    private boolean updateExists = false;

    private int serviceType = SERVICE_UNKNOWN;

    /**
     * Programmierstatus
     */
    protected long progState = 0L;

    /**
     * InconsistencyBit
     */
    protected boolean inconsistencyBitSet = false;

    /**
     * Job fuer Dienst $1A zwischenspeichern, um Subsystem-Infos zu erhalten.
     */
    protected IReadECUExtendedIdentification extendedIdentification = null;

    protected ReadECUIdentification2(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
            throws EcuComException {
        super(parentLogicalLink);
    }

    protected void doService1A(boolean readFlashInfoFlag, boolean readHwVersionFlag) {
        boolean readPartNumberHWSucceeded = false;
        boolean readVersionHWSucceeded = false;

        ReadECUIdentification ecuIdentificaton = null;
        ReadVehicleManufacturerECUHardwareNumber ecuPartNumberHW = null;

        // Resets the status code so that nothing from an earlier call carries over.
        setJobStatusCode(0);
        CheckService22Availability checkService22;

        // -------------------------------------------------------------------
        // Allgemeine Infos abrufen: Release-Kompatibilität
        // -------------------------------------------------------------------
        try {
            checkService22 = (CheckService22Availability) getLogicalLink().createEcuComService(
                    "CheckService22Availability");
        } catch (EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode() + "> " + "Beschreibung = <"
                    + ex.getEcfErrorCodeDescription() + ">");
            LOG.error("createEcuComService CheckService22Availability failed");
            // Status code 3 marks a service or job that could not be created. The job status is
            // finalized right away, since nothing else runs after this point.
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        checkService22.executeSync();
        ecuIdentificaton = checkService22.getReadECUIdentification();
        // The job status is taken from the identification read done inside
        // CheckService22Availability.
        setJobStatusCode(ecuIdentificaton.getServiceStatusCode());

        // Standard KWP ist nicht gegeben
        if (getLogicalLink().getS22().getService22x114() != 0)
            return;

        setServiceType(SERVICE_1A);
        // -------------------------------------------------------------------
        // Daten abrufen, die nur Dienst $1A liefert (Hardware-Nummer)
        // -------------------------------------------------------------------
        try {
            ecuPartNumberHW = (ReadVehicleManufacturerECUHardwareNumber) getLogicalLink()
                    .createEcuComService("ReadVehicleManufacturerECUHardwareNumber");
        } catch (EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode() + "> " + "Beschreibung = <"
                    + ex.getEcfErrorCodeDescription() + ">");
            LOG.error("createEcuComService ReadVehicleManufacturerECUHardwareNumber failed");
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        ecuPartNumberHW.executeSync(true);
        // Hardware part numbers are only used later if this service returned status 0.
        readPartNumberHWSucceeded = ecuPartNumberHW.getServiceStatusCode() == 0;
        LOG.info("readPartNumberHWSucceeded = <" + readPartNumberHWSucceeded + ">");
        LOG.info("Zahl der Systeme bei ecuHardwareNumber = " + ecuPartNumberHW.getResultSets() );

        // -------------------------------------------------------------------
        // Daten abrufen, die nur Dienst $1A liefert (Subsysteme, Codierung)
        // -------------------------------------------------------------------

        if (readHwVersionFlag) {
            try {
                extendedIdentification = (IReadECUExtendedIdentification) getLogicalLink()
                        .createEcuComJob("ReadECUExtendedIdentification");
            } catch (EcuComException ex) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
                LOG.error("Code = <" + ex.getEcfErrorCode() + "> " + "Beschreibung = <"
                        + ex.getEcfErrorCodeDescription() + ">");
                LOG.error("createEcuComService ReadECUExtendedIdentification failed");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }

            // The extended identification is run as a job, not a service, and its result is read
            // from the job status code; it is only created when readHwVersionFlag is set, which
            // executeSync always passes as true.
            extendedIdentification.executeSyncInternal(true);

            readVersionHWSucceeded = extendedIdentification.getJobStatusCode() == 0;
            LOG.info("readVersionHWSucceeded = <" + readVersionHWSucceeded + ">");
            LOG.info("Zahl der Systeme bei extendedIdentification = "
                    + extendedIdentification.getResultSets());
        } else
            LOG.info("readVersionHWSucceeded = <false>");

        // -------------------------------------------------------------------
        // Daten einsammeln fuer Subsysteme oder ueber alles
        // -------------------------------------------------------------------
        collectDataOfAllSystems(ecuIdentificaton, ecuPartNumberHW, extendedIdentification,
                readPartNumberHWSucceeded, readVersionHWSucceeded);

        // -------------------------------------------------------------------
        // Wunsch nach Flash-Informationen ?
        // -------------------------------------------------------------------
        if (readFlashInfoFlag) {
            // Flash information is only read on request, and only after collectDataOfAllSystems
            // has had the chance to set updateExists.
            readProgrammingState();
        }
    }

    /**
     * Sammelt die Identifikationsdaten aller Systeme je Variante in den Job-Results.
     */
    protected void collectDataOfAllSystems(
            ReadECUIdentification ecuIdentificaton,
            ReadVehicleManufacturerECUHardwareNumber ecuPartNumberHW,
            IReadECUExtendedIdentification extendedIdentification, boolean readPartNumberHWSucceeded,
            boolean readVersionHWSucceeded) {
        // Variant names come from the identification service. The hardware service and the
        // extended identification are matched to them by name.
        setEcuComJobResultVariantNames(ecuIdentificaton.getEcuComServiceResultVariantNames());
        Iterator<String> variantNamesIter = getEcuComJobResultVariantNames().iterator();

        // jeder Sr ist nun einem EcuComJobResult zur variantName zugeordnet
        // ist ein Subsystem Indikator von Bedeutung, so steht er in variantName
        while (variantNamesIter.hasNext()) {
            String variantName = variantNamesIter.next();
            LOG.info("Zahl der Systeme bei ecuIdentificaton = " + ecuIdentificaton.getResultSets()
                    + ", variantName = " + variantName);
            // Selects the variant first, so that the per-system getters below read this variant's
            // data.
            ecuIdentificaton.selectEcuComServiceResultByName(variantName);
            EcuComJobResult<DataID2000v2> ecuComJobResult = new EcuComJobResult<DataID2000v2>();
            // Each variant gets a new result that replaces any entry under the same name from an
            // earlier call.
            getEcuComJobResults().put(variantName, ecuComJobResult);
            List<DataID2000v2> dataECUIdentification = ecuComJobResult.getJobResults();
            ecuComJobResult.setJobResults(dataECUIdentification);
            ecuComJobResult.setJobStatusCode(ecuIdentificaton.getServiceStatusCode());

            // Variante auch in den Hardware-Diensten auswaehlen
            if (!ecuPartNumberHW.selectEcuComServiceResultByName(variantName)
                    | !extendedIdentification.selectEcuComJobResultByName(variantName)) {
                LOG.warn("variantName ist nicht vorhanden!");
            }

            // The number of systems is taken from the identification service alone. Hardware data
            // is looked up by the same system index and guarded against its own count.
            for (int system = 0; system < ecuIdentificaton.getResultSets(); system++) {
                DataID2000v2 dataSet = null;
                byte[] tmpBuff = null;

                dataSet = new DataID2000v2();

                dataSet.setIdentificationComplete(ecuIdentificaton.isIdComplete(system));

                // Immer vollstaendige Teilenummer lesen
                dataSet.setPartNumberSW(FrameworkUtils.replaceNonAsciiChars(
                        ecuIdentificaton.getPartNumberSW(system), 0x3F));

                // The hardware service may report fewer systems than the identification service.
                // Systems beyond its count, or all systems after a failed read, get the 12-dash
                // placeholder, which has the same width as the 12-character limit.
                if (readPartNumberHWSucceeded
                        && system < ecuPartNumberHW.getResultSets()) {
                    tmpBuff = ecuPartNumberHW.getPartNumber(system).getBytes();
                    // 0x3F is the ASCII code of '?'. The part number is limited to characters 0 to
                    // 12.
                    dataSet.setPartNumberHW(new String(FrameworkUtils.replaceNonAsciiChars(
                            tmpBuff, 0x3F, 0, 12)));
                } else
                    dataSet.setPartNumberHW("------------");

                tmpBuff = ecuIdentificaton.getVersionSW(system).getBytes();
                // The software version is limited to the first 4 characters.
                dataSet.setVersionSW(new String(FrameworkUtils.replaceNonAsciiChars(tmpBuff, 0x3F,
                                0, 4)));

                // Flashability is only taken from system 0, and only system 0 can set
                // updateExists. Other systems are not given a flashable value here.
                if (system == 0) {
                    dataSet.setFlashable(ecuIdentificaton.isFlashable(system) ? 1 : 0);
                    if (dataSet.getFlashable() == 1) {
                        setUpdateExists(true);
                    }
                }

                if (readVersionHWSucceeded
                        && system < extendedIdentification.getResultSets()) {
                    // The null and length checks keep substring(2, 5) from throwing. For example,
                    // "AB123" yields "123", while anything shorter than 5 characters yields "---".
                    if ((extendedIdentification.getModificationState(system) != null)
                            && (extendedIdentification.getModificationState(system).length() >= 5)) {
                        tmpBuff = extendedIdentification.getModificationState(system)
                                .substring(2, 5).getBytes();

                        dataSet.setVersionHW(new String(FrameworkUtils.replaceNonAsciiChars(
                                tmpBuff, 0x3F, 0, 3)));
                    } else
                        dataSet.setVersionHW("---");
                } else
                    dataSet.setVersionHW("---");

                // Codiertabelle
                if (!ecuIdentificaton.isExistsCoding(system)) {
                    // Without coding, table 0 and the seven-dash placeholder are used. This
                    // differs from a coding of table 0x00, which yields an empty string.
                    dataSet.setCodingTable(0x00);
                    dataSet.setCodingValueMax(0);
                    dataSet.setCodingValue("-------");
                } else {
                    dataSet.setCodingTable(ecuIdentificaton.getCodingType(system));
                    switch (dataSet.getCodingTable()) {
                    case 0x00:
                        dataSet.setCodingValueMax(0x00);
                        dataSet.setCodingValue("");
                        break;
                    case 0x03:
                        dataSet.setCodingValueMax(8388607);
                        // Table 0x03 keeps only the low 23 bits, which matches the maximum 8388607
                        // = 2^23 - 1. For example, a raw value of 0x812345 becomes 0x012345 =
                        // 74565.
                        dataSet.setCodingValue(("" + (ecuIdentificaton.getCodingValue(system) & 0x007FFFFF)));
                        break;
                    case 0x10:
                        dataSet.setCodingValueMax(0);
                        dataSet.setCodingValue("*****");
                        break;
                    default:
                        if ((dataSet.getCodingTable() >= 0x20) && (dataSet.getCodingTable() < 0x30)) {
                            // Tables 0x20 to 0x2F allow 24 bits, 16777215 = 2^24 - 1. The raw
                            // value is passed through without a mask.
                            dataSet.setCodingValueMax(16777215);
                            dataSet.setCodingValue("" + ecuIdentificaton.getCodingValue(system));
                        } else if ((dataSet.getCodingTable() >= 0x30) && (dataSet.getCodingTable() < 0x40)) {
                            // Tables 0x30 to 0x3F, like table 0x10, show "*****" instead of a
                            // value, with a maximum of 0.
                            dataSet.setCodingValueMax(0);
                            dataSet.setCodingValue("*****");
                        } else {
                            // Any table not listed above gets an empty coding value and a maximum
                            // of 0.
                            dataSet.setCodingValueMax(0);
                            dataSet.setCodingValue("");
                        }
                    }
                }

                // Fingerprint nur bei vorhandenem Workshop-Code
                if (!ecuIdentificaton.isExistsWorkshopCode(system)) {
                    // A fingerprint is only attached when a workshop code exists; otherwise the
                    // system's fingerprint stays null.
                    dataSet.setFingerprint(null);
                } else {
                    dataSet.setFingerprint(ecuIdentificaton.getFingerprint(system));
                }

                // Systembezeichnung
                tmpBuff = ecuIdentificaton.getSystemName(system).getBytes();
                // The system name is kept at its full length, unlike the part numbers and
                // versions.
                dataSet.setSystemName(new String(FrameworkUtils.replaceNonAsciiChars(tmpBuff, 0x3F,
                        0, tmpBuff.length)));

                // Im Compound ?
                dataSet.setInCompound(ecuIdentificaton.isInCompound(system));
                dataECUIdentification.add(dataSet);
            }
        }
        // Leaves the first variant selected, so that the index-based getters read from it.
        selectEcuComJobResultByIndex(0);
    }

    /**
     * Wenn kein UpdateExists vorhanden ist, soll auch nicht gelesen werden
     */
    protected void readProgrammingState() {
        // updateExists is only true here when collectDataOfAllSystems found system 0 flashable.
        // Otherwise the flash status is never requested and progState and inconsistencyBitSet keep
        // their values.
        if (isUpdateExists()) {
            // Cleared before the read, so that a failed creation or a failed read leaves
            // updateExists false. It is only set back to true once the flash status has been read
            // with status 0.
            setUpdateExists(false);
            // set to false, then test further, whether is an update available
            ReadFlashStatus flashStatus = null;
            try {
                flashStatus = (ReadFlashStatus) getLogicalLink().createEcuComService("ReadFlashStatus");
            } catch (EcuComException ex) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
                LOG.error("Code = <" + ex.getEcfErrorCode() + "> " + "Beschreibung = <"
                        + ex.getEcfErrorCodeDescription() + ">");
                LOG.error("createEcuComService ReadFlashStatus failed");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }

            flashStatus.executeSync();
            if (flashStatus.getServiceStatusCode() == 0) {
                // Programmierstatus aufbauen
                progState = (flashStatus.getProgrammingState() << 24) + // Bits 24-31
                        (flashStatus.getProgrammingAttempts() << 16) + 	// Bits 16-23
                        (flashStatus.getSuccessfullProgrammingAttempts() << 8) + // Bits 8-15
                        (flashStatus.getProgrammingPreconditions() << 0); // Bits 0-7

                // Inkonsistenz-Bit uebernehmen
                inconsistencyBitSet = flashStatus.isInconsistencyBitSet();
                setUpdateExists(true);
            } else {
                // Status code 4 marks a failed flash status read and carries the service's own
                // status code along with it.
                setJobStatusCode(4, flashStatus.getServiceStatusCode());
            }

        }
    }

    /**
     * Legt ein leeres Dummy-Ergebnis an.
     */
    protected void readFlashInformation() {
        // Stores one result with a single default record under the key "dummy". This method is not
        // called from executeSync.
        EcuComJobResult<DataID2000v2> result = new EcuComJobResult<DataID2000v2>();
        getEcuComJobResults().put("dummy", result);
        result.getJobResults().add(new DataID2000v2());
    }

    /**
     * Hole Results $22 und bilde Job-Results
     */
    private void doService22(int withoutSubSysS22) {
        ReadECUIdentification2S22 readIdent;
        try {
            readIdent = (ReadECUIdentification2S22) getLogicalLink().createEcuComService("ReadECUIdentification2S22");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> " + "Beschreibung = <"
                    + e.getEcfErrorCodeDescription() + ">");
            LOG.error("createEcuComService ReadECUIdentification2S22 failed");
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        // Ergebnis bilden: Iteration ueber Varianten, innere Schleife ueber
        // Systeme

        readIdent.executeSync(withoutSubSysS22);
        setJobStatusCode(readIdent.getServiceStatusCode());

        // Variant results are only built when the overall $22 read returned status 0. Otherwise
        // the service type is reset to unknown and no results are added.
        if (getJobStatusCode() == 0) {
            setEcuComJobResultVariantNames(readIdent.getEcuComServiceResultVariantNames());

            for (int i = 0; i < getEcuComJobResultCount(); i++) {
                EcuComJobResult<DataID2000v2> ecuComJobResult = new EcuComJobResult<DataID2000v2>();
                // Selecting by index also selects the name under which this variant's result is
                // stored.
                readIdent.selectEcuComServiceResultByIndex(i);

                String selectedVariant = readIdent.getSelectedVariantName();
                ecuComJobResult.setVariantName(selectedVariant);
                ecuComJobResult.setJobStatusCode(readIdent.getServiceStatusCode());
                // Systems are only copied for a variant whose own status is 0. A failed variant is
                // still stored, but without any systems added.
                if (ecuComJobResult.getJobStatusCode() == 0) {
                    int noOfSystems = readIdent.getResultSets();
                    for (int t = 0; t < noOfSystems; t++) {
                        // The $22 service already delivers DataID2000v2 records, so they are taken
                        // over as they are without conversion.
                        DataID2000v2 dataSet = readIdent.getSelectedServiceResult().getServiceResults().get(t);
                        ecuComJobResult.getJobResults().add(dataSet);
                    }
                }
                getEcuComJobResults().put(selectedVariant, ecuComJobResult);
            }
            selectEcuComJobResultByIndex(0);
            // On this path the programming state, update flag and inconsistency bit come from the
            // $22 service itself. The control argument plays no part here.
            progState = readIdent.getProgState();
            setUpdateExists(readIdent.isUpdateExists());
            inconsistencyBitSet = readIdent.isInconsistencyBit();
        } else {
            // Overrides the SERVICE_22 set in executeSync, so that a failed $22 read reports that
            // no service was used.
            setServiceType(SERVICE_UNKNOWN);
        }
    }

    /**
     * Fuehrt die Identifikation ueber Dienst $1A oder Dienst $22 aus.
     */
    @Override
    public void executeSync(String control, int withoutSubSysS22) {

        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadECUIdentification2");
            LOG.info("   Argument 'control' = " + control);
            LOG.info("   Argument 'withoutSubSysS22' = " + withoutSubSysS22);
        }

        // Per-call state is reset, so that the service type, the update flag and the $1A job from
        // an earlier call do not survive into this one.
        setServiceType(SERVICE_UNKNOWN);
        setUpdateExists(false);
        extendedIdentification = null;
        // The result map is only created when missing. Entries from earlier calls remain unless a
        // variant with the same name replaces them.
        if (getEcuComJobResults() == null) {
            setEcuComJobResults(new HashMap<String, EcuComJobResult<DataID2000v2>>());
        }

        // Flash-Informationen auswerten ?
        boolean readFlashInfoFlag = false;
        // The control value is matched case-sensitively. A null control simply means that no flash
        // information is read.
        if ("FlashInfo".equals(control)) {
            readFlashInfoFlag = true;
        }

        // Any value other than 1, including 0, enters doService1A. doService1A itself stops early
        // unless the value is 0.
        if (getLogicalLink().getS22().getService22x114() != 1) {
            LOG.info("doService1A");
            doService1A(readFlashInfoFlag, true);
        }

        // Fuer Service $22 wurden die Programming State Informationen in
        // ReadECUIdentification2S22 gelesen
        if (getLogicalLink().getS22().getService22x114() == 1) {
            setServiceType(SERVICE_22);
            LOG.info("doService22");
            doService22(withoutSubSysS22);
        }

        // Finalizes the job status from the status code left by whichever path ran.
        setJobStatus();
    }

    /******************************************************************************
     * Getter Section
     ******************************************************************************/

    @Override
    public int getResultSets() {
        // Reports 0 when no result is selected, whereas the index getters below throw in that
        // case.
        EcuComJobResult<DataID2000v2> jobResult = getSelectedJobResult();
        if (jobResult != null) {
            List<DataID2000v2> dataSets = jobResult.getJobResults();
            return dataSets.size();
        }
        return 0;
    }

    // ---------------------------------------------------------------------
    /**
     * Gibt fuer die Komponente einen Zahlenwert zurueck, ueber den die Existenz der Codierung und
     * der Bit-Bereich der Codierung spezifiziert ist.<BR>
     *
     * @param index
     *            Index der Satz-Nummer
     * @return Codierwert MIT Bit-Angabe
     * @ecfJobResult name = "codingTable"
     */
    @Override
    @JobResult
    public int getCodingTable(int index) {
        // All index getters read from the currently selected variant. They throw
        // IndexOutOfBoundsException when none is selected, and also when the index is outside its
        // systems.
        EcuComJobResult<DataID2000v2> jobResult = getSelectedJobResult();
        if (jobResult != null) {
            List<DataID2000v2> dataSets = jobResult.getJobResults();
            return dataSets.get(index).getCodingTable();
        }
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }

    // ---------------------------------------------------------------------
    /**
     * Gibt die aktuelle Codierung fuer die Komponente zurueck <BR>
     *
     * @param index
     *            Index der Satz-Nummer
     * @return Codierwert ohne Bit-Angabe
     * @ecfJobResult name = "codingValue"
     */
    @Override
    @JobResult
    public String getCodingValue(int index) {
        EcuComJobResult<DataID2000v2> jobResult = getSelectedJobResult();
        if (jobResult != null) {
            List<DataID2000v2> dataSets = jobResult.getJobResults();
            // A null coding value is passed through FrameworkUtils.nullString before it is
            // returned.
            return FrameworkUtils.nullString(dataSets.get(index).getCodingValue());
        }
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }

    // ---------------------------------------------------------------------
    /**
     * Gibt den Maximalwert der gegebenen Codierung (abhaengig von der Uebergabekennung) zurueck,
     * damit die UI dementsprechend pruefen kann, ob ein gegebener Wert des gueltigen Wertebereiches
     * enthaelt <BR>
     *
     * @param index
     *            Index der Satz-Nummer
     * @return Maximalwert
     * @ecfJobResult name = "codingValueMax"
     */
    @Override
    @JobResult
    public int getCodingValueMax(int index) {
        EcuComJobResult<DataID2000v2> jobResult = getSelectedJobResult();
        if (jobResult != null) {
            List<DataID2000v2> dataSets = jobResult.getJobResults();
            return dataSets.get(index).getCodingValueMax();
        }
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }

    // ---------------------------------------------------------------------
    /**
     * Gibt an, ob das Steuergeraet flashbar ist oder nicht.<BR>
     *
     * @param index
     *            Index der Satz-Nummer
     * @return 1, wenn Steuergeraet flashbar, sonst 0
     * @ecfJobResult name = "flashable"
     */
    @Override
    @JobResult
    public int getFlashable(int index) {
        EcuComJobResult<DataID2000v2> jobResult = getSelectedJobResult();
        if (jobResult != null) {
            List<DataID2000v2> dataSets = jobResult.getJobResults();
            return dataSets.get(index).getFlashable();
        }
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }

    // ---------------------------------------------------------------------
    /**
     * Gibt an, ob alle Identifikationsinformationen des Steuergeraetes eindeutig sind. Es koennen
     * mehrere System mit unterschiedlichem Programmstand unter der gleichen Bedeutung
     * zusammengefasst werden. Dieses Flag besagt dann, dass dies im Moment in Ordnung ist, im Falle
     * einer Programmierung dann u. U. aber Probleme bereiten wuerde (z.B. PP bei mehreren Codes)<BR>
     *
     * @param index
     *            Index der Satz-Nummer
     * @return true, Identifikationsdaten sind eindeutig, sonst false.
     * @ecfJobResult name = "identificationComplete"
     */
    @Override
    @JobResult
    public boolean isIdentificationComplete(int index) {
        EcuComJobResult<DataID2000v2> jobResult = getSelectedJobResult();
        if (jobResult != null) {
            List<DataID2000v2> dataSets = jobResult.getJobResults();
            return dataSets.get(index).isIdentificationComplete();
        }
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }

    // ---------------------------------------------------------------------
    /**
     * Gibt an, ob die Komponente Teil einer KWP2000-Compound-Komponente ist.<BR>
     *
     * @param index
     *            Index der Satz-Nummer
     * @return true, wenn die Komponente Teil einer Compound-Komponente ist, sonst false
     * @ecfJobResult name = "inCompound"
     */
    @Override
    @JobResult
    public boolean isInCompound(int index) {
        EcuComJobResult<DataID2000v2> jobResult = getSelectedJobResult();
        if (jobResult != null) {
            List<DataID2000v2> dataSets = jobResult.getJobResults();
            return dataSets.get(index).isInCompound();
        }
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }

    // ---------------------------------------------------------------------
    /**
     * Gibt die Teilenummer der Hardware (geliefert von Dienst $1A) zurueck.<BR>
     *
     * @param index
     *            Index der Satz-Nummer
     * @return Teilenummer der Hardware
     * @ecfJobResult name = "partNumberHW"
     */
    @Override
    @JobResult
    public String getPartNumberHW(int index) {
        EcuComJobResult<DataID2000v2> jobResult = getSelectedJobResult();
        if (jobResult != null) {
            List<DataID2000v2> dataSets = jobResult.getJobResults();
            return dataSets.get(index).getPartNumberHW();
        }
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }

    // ---------------------------------------------------------------------
    /**
     * Vollstaendige Teilenummer der Software.<BR>
     *
     * @param index
     *            Index der Satz-Nummer
     * @return Teilenummer der Software
     * @ecfJobResult name = "partNumberSW"
     */
    @Override
    @JobResult
    public String getPartNumberSW(int index) {
        EcuComJobResult<DataID2000v2> jobResult = getSelectedJobResult();
        if (jobResult != null) {
            List<DataID2000v2> dataSets = jobResult.getJobResults();
            return dataSets.get(index).getPartNumberSW();
        }
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }

    // ---------------------------------------------------------------------
    /**
     * Gibt den Programmierstatus des Systems auf dem die ECU laeuft zurueck.<BR>
     *
     * @param index
     *           Index der Satz-Nummer
     * @ecfJobResult name = "programmingState"
     */
    @Override
    @JobResult
    public int getProgrammingState(int index) {
        EcuComJobResult<DataID2000v2> jobResult = getSelectedJobResult();
        if (jobResult != null) {
            List<DataID2000v2> dataSets = jobResult.getJobResults();
            return dataSets.get(index).getProgrammingState();
        }
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }

    // ---------------------------------------------------------------------
    /**
     * Gibt die Systembezeichnung der KWP2000-Komponente zurueck.<BR>
     *
     * @param index
     *           Index der Satz-Nummer
     * @return Systembezeichnung
     * @ecfJobResult name = "systemIdentification"
     */
    @Override
    @JobResult
    public String getSystemIdentification(int index) {
        EcuComJobResult<DataID2000v2> jobResult = getSelectedJobResult();
        if (jobResult != null) {
            List<DataID2000v2> dataSets = jobResult.getJobResults();
            return dataSets.get(index).getSystemName();
        }
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }

    // ---------------------------------------------------------------------
    /**
     * Gibt Information zum Versionsstand der Hardware (geliefert von Dienst $1A) zurueck.<BR>
     *
     * @param index
     *            Index der Satz-Nummer
     * @return Versionsstand der Hardware
     * @ecfJobResult name = "versionHW"
     */
    @Override
    @JobResult
    public String getVersionHW(int index) {
       
        EcuComJobResult<DataID2000v2> jobResult = getSelectedJobResult();
        if (jobResult != null) {
            List<DataID2000v2> dataSets = jobResult.getJobResults();
            return dataSets.get(index).getVersionHW();
        }
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }

    // ---------------------------------------------------------------------
    /**
     * Gibt den Versionsstand der Software zurueck.<BR>
     *
     * @param index
     *            Index der Satz-Nummer
     * @return Versionsstand der Software
     * @ecfJobResult name = "versionSW"
     */
    @Override
    @JobResult
    public String getVersionSW(int index) {
        EcuComJobResult<DataID2000v2> jobResult = getSelectedJobResult();
        if (jobResult != null) {
            List<DataID2000v2> dataSets = jobResult.getJobResults();
            return dataSets.get(index).getVersionSW();
        }
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }

    // ---------------------------------------------------------------------
    /**
     * Gibt an, ob das Inkonsistenz-Bit gesetzt ist.<BR>
     *
     * @ecfJobResult name = "inconsistencyBit"
     */
    @Override
    @JobResult
    public boolean isInconsistencyBit() {
        // Set by readProgrammingState on the $1A path or by the $22 service. It keeps its previous
        // value when neither of them sets it.
        return inconsistencyBitSet;
    }

    protected void setInconsistencyBit(boolean inconsistencyBit) {
        this.inconsistencyBitSet = inconsistencyBit;
    }

    // ---------------------------------------------------------------------
    /**
     * Setzt ProgState.<BR>
     */
    protected void setProgState(long progState) {
        this.progState = progState;
    }

    // ---------------------------------------------------------------------
    /**
     * Setzt UpdateExists.<BR>
     */
    protected void setUpdateExists(boolean updateExists) {
        this.updateExists = updateExists;
    }

    // ---------------------------------------------------------------------
    /**
     * Gibt ProgState zurueck.<BR>
     *
     * @ecfJobResult name = "progState"
     */
    @Override
    @JobResult
    public long getProgState() {
        // On the $1A path this is only set after a successful flash status read. The bit layout is
        // shown in readProgrammingState.
        return progState;
    }

    // ---------------------------------------------------------------------
    /**
     * Gibt UpdateExists zurueck.<BR>
     *
     * @ecfJobResult name = "updateExists"
     */
    @Override
    @JobResult
    public boolean isUpdateExists() {
        return updateExists;
    }

    // ---------------------------------------------------------------------
    /**
     * Gibt an, welcher Dienst verwendet wurde bzw. ob ueberhaupt ein Dienst
     * verwendet wurde. Folgende Werte kann der Dienst liefern:
     * SERVICE_UNKNOWN, SERVICE_1A, SERVICE_22
     * 
     * Eine 1 bedeutet: Dienst 22 verwendet. Eine 0 bedeutet: Dienst 1A
     * verwendet. Eine -1 bedeutet: Es wurde keiner der Dienste aufgerufen
     * 
     * @ecfJobResult name = "serviceType"
     */
    @Override
    @JobResult
    public int getServiceType() {
        return serviceType;
    }

    protected void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }
    
    /**
     * Gibt den Fingerprint zurueck.<BR>
     * 
     * @ecfJobResult name="fingerprint" choice="IFingerprint"
     */
    @Override
    @JobResult
    public IFingerprint getFingerprint(int index) {
        EcuComJobResult<DataID2000v2> jobResult = getSelectedJobResult();
        if (jobResult != null) {
            List<DataID2000v2> dataSets = jobResult.getJobResults();
            return dataSets.get(index).getFingerprint();
        }
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
    }
    
    /**
     * liefert den Index des Teilsystems mit den Informationen des Sub-Compounds
     */
    @JobResult
    public int getSubSystemIndex(int index)
    {		
	    	// Reads from the selected variant, with the same exceptions as the other index
	    	// getters.
	    	EcuComJobResult<DataID2000v2> jobResult = getSelectedJobResult();
        if (jobResult != null) {
            List<DataID2000v2> dataSets = jobResult.getJobResults();
            return dataSets.get(index).getSubSysIndex();
        }
        throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
      
	}
    
    /**
     * gibt den IReadEcuExtendedIdentification Job zurueck
     */
    @JobResult
    public IReadECUExtendedIdentification getIReadEcuExtendedIdentification() 
    {
    		// This is null unless the $1A path created the extended identification during the last
    		// call. It is always null after the $22 path.
    		return extendedIdentification;
	}
}
