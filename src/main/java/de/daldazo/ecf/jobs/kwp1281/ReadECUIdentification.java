package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.internal.DataID1281;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.ecf.services.kwp1281.ReadIdentification2;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadECUIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>Job: ReadECUIdentification - </b>Diese Klasse beschreibt einen Job,
 * der die Identifikation über KWP1281 liest.
 *
 *
 */
public class ReadECUIdentification extends EcuComJobKWP1281 implements IReadECUIdentification {
    private static final Log LOG = LogFactory.getLog(ReadECUIdentification.class);

    /**
     * Attribut
     */
    private final List<DataID1281> dataID1281 = new ArrayList<DataID1281>();

    protected ReadECUIdentification(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Liest die Identifikation des Gerätes über KWP1281. Verwendet wird Service
     * ReadIdentification2.
     *
     * @param control
     *            Steuerschlüssel, wird an ReadIdentification2 übergeben
     */
    public void executeSync(String control) {

        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadECUIdentification");
            LOG.info("   Argument 'control' = " + control);
        }

        dataID1281.clear();

        ReadIdentification2 readID; /* Deklaration des Service */

        /*
         * Erzeugen des Dienstes
         */
        try {
            readID = (ReadIdentification2)this.getLogicalLink()
                    .createEcuComService("ReadIdentification2");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            // Status 3 marks a failure to create ReadIdentification2; the method returns before
            // the service runs, so no entries are added.
            this.setJobStatusCode(3);
            this.setJobStatus();
            return;
        }

        /*
         * Service mit Steuerschlüssel synchron ausführen
         */
        readID.executeSync(control);

        // The job status is taken over from the service. Any value other than 0 leaves the list
        // empty.
        this.setJobStatusCode(readID.getServiceStatusCode());
        if (this.getJobStatusCode() == EcuComErrors.OKAY) {
            // anzahl ergebnisse des dienstes ermitteln
            int resultSets = readID.getResultSets();

            // schleife über alle ergenisse
            for (int t = 0; t < resultSets; t++) {
                DataID1281 dataSet = new DataID1281();

                // Daten ins dataSet schreiben
                // zugriff auf ergebnisse des dienstes

                dataSet.setPartNumberSW(readID.getPartNumberSW(t));
                dataSet.setSystemIdentification(readID.getSystemIdentification(t));

                dataSet.setCodingTable(readID.getCodingTable(t));
                dataSet.setCodingValue(readID.getCodingValue(t));
                dataSet.setFlashable(readID.getFlashable(t));
                dataSet.setCodingValueMax(readID.getCodingValueMax(t));
                dataSet.setInCompound(readID.getInCompound(t));
                dataSet.setSoftwareNumber(readID.getSoftwareNumber(t));

                dataSet.setProgrammingState(readID.getProgrammingState(t));
                dataSet.setByteCodingType(readID.getByteCodingType(t));

                dataSet.setFingerprint(readID.getFingerprint(t));
                dataID1281.add(dataSet);
            }
        }

        this.setJobStatus();

    }

    /**
     * Liefert die Anzahl der Resultsets.
     *
     *
     * @return Anzahl der Resultsets
     */
    public int getResultSets() {
        // Counts the stored entries. After a successful run this equals the service's result set
        // count.
        return dataID1281.size();
    }

    /**
     * ByteCodingType
     */
    @JobResult
    public String getByteCodingType(int index) {
        // String results go through FrameworkUtils.nullString; int, boolean and fingerprint
        // results are returned as stored.
        return FrameworkUtils.nullString(dataID1281.get(index).getByteCodingType());
    }

    /**
     * CodingValue Maximum
     *
     *
     * @return CodingValue Maximum
     */
    @JobResult
    public int getCodingValueMax(int index) {
        return dataID1281.get(index).getCodingValueMax();
    }

    /**
     * CodingValue
     *
     *
     */
    @JobResult
    public String getCodingValue(int index) {
        return FrameworkUtils.nullString(dataID1281.get(index).getCodingValue());
    }

    /**
     * CodingTable
     *
     *
     * @return CodingTable
     */
    @JobResult
    public int getCodingTable(int index) {
        return dataID1281.get(index).getCodingTable();
    }

    /**
     * Flashable
     *
     *
     * @return Flashable
     */
    @JobResult
    public int getFlashable(int index) {
        return dataID1281.get(index).getFlashable();
    }

    /**
     * InCompound
     *
     *
     * @return true wenn im Verbund
     */
    @JobResult
    public boolean isInCompound(int index) {
        // Reads the flag that executeSync filled from getInCompound of the service.
        return dataID1281.get(index).isInCompound();
    }

    /**
     * Part Number System Software Version
     *
     *
     * @return Part Number SW
     */
    @JobResult
    public String getPartNumberSW(int index) {
        return FrameworkUtils.nullString(dataID1281.get(index).getPartNumberSW());
    }

    /**
     * Part Number Systemflashmodul Version
     *
     *
     * @return immer leerer String
     */
    @JobResult
    public String getPartNumberFlashModul(int index) {
        // Returns an empty string for every index without touching the list, so an out-of-range
        // index does not throw here.
        return "";
    }

    /**
     * Programming State
     */
    @JobResult
    public int getProgrammingState(int index) {
        return dataID1281.get(index).getProgrammingState();
    }

    /**
     * Software Nummer
     *
     *
     * @return immer leerer String
     */
    @JobResult
    public String getSoftwareNumber(int index) {
        // Returns an empty string for every index, although executeSync stores a software number
        // per entry; the stored value is not read here.
        return "";
    }

    @JobResult
    public String getSystemIdentification(int index) {
        return FrameworkUtils.nullString(dataID1281.get(index).getSystemIdentification());
    }

    @JobResult
    public IFingerprint getFingerprint(int index) {
        // Returns the stored fingerprint object itself.
        return dataID1281.get(index).getFingerprint();
    }
}
