package de.daldazo.ecf.jobs.uds;

import de.daldazo.ecf.internal.DataID2000v2;
import de.daldazo.ecf.jobs.EcuComJob;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.ecf.services.uds.ReadECUIdentification2S22;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.IReadECUIdentification2;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job zum Auslesen der Identifikations- und Versionsdaten des
 * Steuergeraetes ueber Dienst 22.
 */
public class ReadECUIdentification2 extends EcuComJob
    implements IReadECUIdentification2 {
    /**
     * Logger for this class
     */
    private static final Log LOG =
        LogFactory.getLog(ReadECUIdentification2.class);

    /**
     * Konstante fuer Dienst 22 (Lesezugriff)
     */
    public final static int SERVICE_22 = 1;

    /**
     * These fields are changed only through the protected setters. executeSync does not reset them
     * between runs.
     */
    private boolean updateExists = false;
    private int serviceType = SERVICE_22;
    private long progState = 0;
    private boolean inconsistencyBitSet = false;

    /**
     * Result sets of the last run. Every index getter reads from here, so an index outside 0 to
     * getResultSets() - 1 throws IndexOutOfBoundsException.
     */
    private List<DataID2000v2> dataReadECUIdent2;

    /**
     * Set only when the service fails, and reset to 0 at the start of each executeSync.
     */
    private int responseCode = 0;

    private final EcuComDiagLogicalLinkUDS parentLogicalLink;

    /**
     * Konstruktor
     * 
     * @param parentLogicalLink Parent-Logicallink. Die Jobs werden auf diesem
     *            ausgefuehrt.
     * @throws EcuComException Exception im Framework
     */
    protected ReadECUIdentification2(
        EcuComDiagLogicalLinkUDS parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);

        this.parentLogicalLink = parentLogicalLink;

        this.dataReadECUIdent2 = new ArrayList<DataID2000v2>();
    }

    /**
     * Wrapper für Ausführung von Dienst 22
     */
    private void doService22() {
        ReadECUIdentification2S22 readIdent =
            new ReadECUIdentification2S22(parentLogicalLink);
        readIdent.executeSync(1);
        // The service status becomes the job status. Only status 0 copies the results; otherwise
        // only the response code is kept.
        this.setJobStatusCode(readIdent.getServiceStatusCode());
        if (this.getJobStatusCode() == EcuComErrors.OKAY) {
            List<DataID2000v2> results = readIdent.getDataECUIdentification();
            // A null result list adds nothing and leaves the job with zero result sets.
            for (int i = 0; results != null && i < results.size(); i++) {
                DataID2000v2 dataSet = results.get(i);
                dataReadECUIdent2.add(dataSet);
            }
            setProgState(readIdent.getProgState());
            setUpdateExists(readIdent.isUpdateExists());
            setInconsistencyBit(readIdent.isInconsistencyBit());
        } else {
            responseCode = readIdent.getResponseCode();
        }
    }

    /**
     * Liest die Identifikations- und Versionsdaten des Steuergeraetes ueber
     * Dienst 22 aus.
     * 
     * @param control Steuerargument; wird nur protokolliert
     */
    public void executeSync(String control) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadECUIdentification2"); //$NON-NLS-1$
            LOG.info("   Argument 'control' = " + control); //$NON-NLS-1$
        }

        // Response code, status and results are reset first so nothing from a previous run
        // remains.
        responseCode = 0;
        setJobStatusCode(EcuComErrors.OKAY);
        dataReadECUIdent2.clear();

        // Ausführung von Dienst 22
        doService22();

        // Neuberechnung des StatusCode
        super.setJobStatus();
    }

    public int getResultSets() {
        return this.dataReadECUIdent2.size();
    }

    /**
     * Rückgabe der Tabellennummer
     * 
     * @param index Index der Resultsets
     * @return Tabellennummer
     */
    @JobResult
    public int getCodingTable(int index) {
        return (this.dataReadECUIdent2.get(index).getCodingTable());
    }

    @JobResult
    public String getCodingValue(int index) {
        return FrameworkUtils.nullString(this.dataReadECUIdent2.get(index).getCodingValue());
    }

    /**
     * @return CodingValueMax
     */
    @JobResult
    public int getCodingValueMax(int index) {
        return (this.dataReadECUIdent2.get(index).getCodingValueMax());
    }

    /**
     * @return flashable
     */
    @JobResult
    public int getFlashable(int index) {
        return (this.dataReadECUIdent2.get(index).getFlashable());
    }

    /**
     * @return identificationComplete
     */
    @JobResult
    public boolean isIdentificationComplete(int index) {
        return this.dataReadECUIdent2.get(index).isIdentificationComplete();
    }

    /**
     * @return inCompound
     */
    @JobResult
    public boolean isInCompound(int index) {
        return this.dataReadECUIdent2.get(index).isInCompound();
    }

    /**
     * Rückgabe der HW-Teilenummer
     * 
     * @param index Index der Resultsets
     * @return HW-Teilenummer
     */
    @JobResult
    public String getPartNumberHW(int index) {
        return (this.dataReadECUIdent2.get(index).getPartNumberHW());
    }

    /**
     * Rückgabe der SW-Teilenummer
     * 
     * @param index Index der Resultsets
     * @return SW-Teilenummer
     */
    @JobResult
    public String getPartNumberSW(int index) {
        return (this.dataReadECUIdent2.get(index).getPartNumberSW());
    }

    /**
     * @return programmingState
     */
    @JobResult
    public int getProgrammingState(int index) {
        return (this.dataReadECUIdent2.get(index).getProgrammingState());
    }

    /**
     * Rückgabe der System-Identifikation
     * 
     * @param index Index der Resultsets
     * @return System-Identifikation
     */
    @JobResult
    public String getSystemIdentification(int index) {
        return (this.dataReadECUIdent2.get(index).getSystemName());
    }

    /**
     * Rückgabe der HW-Index/Version
     * 
     * @param index Index der Resultsets
     * @return HW-Index/Version
     */
    @JobResult
    public String getVersionHW(int index) {
        return (this.dataReadECUIdent2.get(index).getVersionHW());
    }

    /**
     * Rückgabe der SW-Index/Version
     * 
     * @param index Index der Resultsets
     * @return SW-Index/Version
     */
    @JobResult
    public String getVersionSW(int index) {
        return (this.dataReadECUIdent2.get(index).getVersionSW());
    }

    /**
     * Rückgabe der Fingerprint-Information
     * 
     * @param index Index der Resultsets
     * @return Fingerprint-Objekt
     */
    @JobResult
    public IFingerprint getFingerprint(int index) {
        return (this.dataReadECUIdent2.get(index).getFingerprint());
    }

    /**
     * Inkonsistenz-Bit
     * 
     * @return true, wenn das Inkonsistenz-Bit gesetzt ist.
     */
    @JobResult
    public boolean isInconsistencyBit() {
        return inconsistencyBitSet;
    }

    /**
     * Replaces the list itself. executeSync later clears and fills the given list, so a null list
     * makes executeSync and getResultSets throw NullPointerException.
     */
    protected void setDataReadECUIdent2(List<DataID2000v2> dataReadECUIdent2) {
        this.dataReadECUIdent2 = dataReadECUIdent2;
    }

    protected void addDataReadECUIdent2(DataID2000v2 dataSet) {
        this.dataReadECUIdent2.add(dataSet);
    }

    protected void clearDataReadECUIdent2() {
        this.dataReadECUIdent2.clear();
    }

    protected void setInconsistencyBit(boolean inconsistencyBit) {
        this.inconsistencyBitSet = inconsistencyBit;
    }

    protected void setProgState(long progState) {
        this.progState = progState;
    }

    protected void setUpdateExists(boolean updateExists) {
        this.updateExists = updateExists;
    }

    /**
     * @return progState
     */
    @JobResult
    public long getProgState() {
        return this.progState;
    }

    /**
     * Liefert, ob ein Update vorhanden ist.
     * 
     * @return true, wenn ein Update vorhanden ist
     */
    @JobResult
    public boolean isUpdateExists() {
        return this.updateExists;
    }

    /**
     * Liefert den Diensttyp
     * 
     * @return Diensttyp
     */
    @JobResult
    public int getServiceType() {
        return this.serviceType;
    }

    protected void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Returns the field itself, so changes by the caller show up in all getters.
     */
    protected List<DataID2000v2> getDataReadECUIdent2() {
        return this.dataReadECUIdent2;
    }

    @JobResult
    public int getServiceID() {
        // Always 0x22, whatever serviceType holds.
        return (0x22);
    }

    @JobResult
    public int getResponseID() {
        // 0 after a successful run, otherwise the response code of the failed service.
        return (responseCode);
    }
}
