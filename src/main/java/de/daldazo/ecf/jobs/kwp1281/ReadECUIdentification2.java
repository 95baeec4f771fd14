/*
 * Reads the extended identification of a control unit over a KWP1281 logical link and keeps it for
 * indexed retrieval. executeSync creates the ReadIdentification2 service through the logical link,
 * runs it synchronously with the caller's control key and takes over its status code. Only when
 * that status is OKAY does it copy every result set of the service into its own DataID1281 list,
 * in the same order. The getters then read from that list, so they are meant to be called after
 * executeSync, with an index below getResultSets().
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.internal.DataID1281;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.ecf.services.kwp1281.ReadIdentification2;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadECUIdentification2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>Job: ReadECUIdentification2 - </b>Liest die erweiterte Identifikation
 * über KWP1281.
 *
 *
 */
public class ReadECUIdentification2 extends EcuComJobKWP1281 implements IReadECUIdentification2 {
    private static final Log LOG = LogFactory.getLog(ReadECUIdentification2.class);

    /**
     * Attribut
     */
    private final List<DataID1281> dataID1281 = new ArrayList<DataID1281>();

    /**
     * Protected, so instances can only be made from within this package or by subclasses.
     */
    protected ReadECUIdentification2(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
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
        // Logs the job name and the control argument only when job logging is switched on.
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadECUIdentification2");
            LOG.info("   Argument 'control' = " + control);
        }

        // Emptied before anything else so that a repeated or failed call never leaves result sets
        // from an earlier run; after a failure getResultSets() returns 0.
        dataID1281.clear();

        ReadIdentification2 readID2; /* Deklaration des Service */

        /*
         * Erzeugen des Dienstes
         */
        try {
            readID2 = (ReadIdentification2)this.getLogicalLink()
                    .createEcuComService("ReadIdentification2");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            // If the service cannot be created, status code 3 is set and setJobStatus is called
            // before returning, so the list stays empty and nothing is sent to the control unit.
            this.setJobStatusCode(3);
            this.setJobStatus();
            return;
        }

        /*
         * Service mit Steuerschlüssel synchron ausführen
         */
        readID2.executeSync(control);
        // The job status is taken over from the service, so any service error becomes the job's
        // error without translation.
        this.setJobStatusCode(readID2.getServiceStatusCode());
        // Compared through getJobStatusCode, so only the OKAY value leads to copying results;
        // every other status leaves the list empty.
        if (this.getJobStatusCode() == EcuComErrors.OKAY) {
            // anzahl ergebnisse des dienstes ermitteln
            int resultSets = readID2.getResultSets();

            // schleife über alle ergenisse
            for (int t = 0; t < resultSets; t++) {
                // One DataID1281 per service result set, filled with the same index t, so index i
                // in this job refers to index i of the service.
                DataID1281 dataSet = new DataID1281();

                // Daten ins dataSet schreiben
                // zugriff auf ergebnisse des dienstes

                dataSet.setIdentificationComplete(readID2.isIdentificationComplete(t));

                // Each value is stored exactly as the service returns it; no conversion or check
                // is done here.
                dataSet.setClass0Participant(readID2.getClass0Participant(t));
                dataSet.setPartNumberSW(readID2.getPartNumberSW(t));
                dataSet.setPartNumberHW(readID2.getPartNumberHW(t));
                dataSet.setVersionSW(readID2.getVersionSW(t));

                dataSet.setVersionHW(readID2.getVersionHW(t));
                dataSet.setCodingTable(readID2.getCodingTable(t));
                dataSet.setCodingValue(readID2.getCodingValue(t));
                dataSet.setCodingValueMax(readID2.getCodingValueMax(t));
                dataSet.setSystemIdentification(readID2.getSystemIdentification(t));
                dataSet.setInCompound(readID2.isInCompound(t));
                dataSet.setFlashable(readID2.getFlashable(t));
                dataSet.setProgrammingState(readID2.getProgrammingState(t));

                // The fingerprint object is stored as returned and is handed out unchanged by
                // getFingerprint.
                dataSet.setFingerprint(readID2.getFingerprint(t));
                dataID1281.add(dataSet);
            }
        }

        // Reached on success and on a non-OKAY service status alike, so the status is published
        // once per call.
        this.setJobStatus();

    }

    /**
     * Liefert die Anzahl der Resultsets.
     *
     *
     * @return Anzahl der Resultsets
     */
    public int getResultSets() {
        // Equals the service's result set count after an OKAY run and 0 otherwise.
        return dataID1281.size();
    }

    /**
     * Class 0 Teilnehmer
     *
     *
     * @return Class0Participant
     */
    @JobResult
    public int getClass0Participant(int index) {
        // Like every indexed getter here, it reads from the list; an index outside 0 to
        // getResultSets()-1 makes ArrayList.get throw IndexOutOfBoundsException.
        return dataID1281.get(index).getClass0Participant();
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
     * CodingValue
     *
     *
     */

    @JobResult
    public String getCodingValue(int index) {
        // String results pass through FrameworkUtils.nullString, while int and boolean results are
        // returned as stored.
        return FrameworkUtils.nullString(dataID1281.get(index).getCodingValue());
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
     * Identifikationsdaten komplett Ja/Nein
     *
     *
     * @return true wenn ja
     */
    @JobResult
    public boolean isIdentificationComplete(int index) {
        return dataID1281.get(index).isIdentificationComplete();
    }

    /**
     * InCompound Ja/Nein
     *
     * @return true wenn ja
     */
    @JobResult
    public boolean isInCompound(int index) {
        return dataID1281.get(index).isInCompound();
    }

    /**
     * Part Number System Hardware Version
     *
     *
     * @return Part Number HW
     */
    @JobResult
    public String getPartNumberHW(int index) {
        return FrameworkUtils.nullString(dataID1281.get(index).getPartNumberHW());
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
     * Programming State
     */
    @JobResult
    public int getProgrammingState(int index) {
        return dataID1281.get(index).getProgrammingState();
    }

    /**
     * System Identification
     */
    @JobResult
    public String getSystemIdentification(int index) {
        return FrameworkUtils.nullString(dataID1281.get(index).getSystemIdentification());
    }

    /**
     * System Version Hardware
     *
     * @return Hardware Version
     */
    @JobResult
    public String getVersionHW(int index) {
        return FrameworkUtils.nullString(dataID1281.get(index).getVersionHW());
    }

    /**
     * System Version Software
     *
     * @return Software Version
     */
    @JobResult
    public String getVersionSW(int index) {
        return FrameworkUtils.nullString(dataID1281.get(index).getVersionSW());
    }

    @JobResult
    public IFingerprint getFingerprint(int index) {
        // Returned without passing through nullString, unlike the string getters.
        return dataID1281.get(index).getFingerprint();
    }
}
