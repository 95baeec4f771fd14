package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadIdentifiedSlaveSystemsS22;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadBuildInSlaveSystemsS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job, fuer das Auslesen der verbauten Slave-Steuergeraete fuer Service 22.
 * Diese Job wird ausschliesslich zum Auslesen von Slave-Steuergeraeten
 * verwendet, die mittels Service 22 abgefragt werden.
 */
public class ReadBuildInSlaveSystemsS22 extends EcuComJobKWP2000 implements IReadBuildInSlaveSystemsS22 {

    private static final Log LOG = LogFactory.getLog(ReadBuildInSlaveSystemsS22.class);

    /**
     * Null until executeSync has run, so getResultSets and getSubSysIndex need a prior run. Each
     * run replaces the list, so earlier results are dropped.
     */
    private List<Integer> subSysIdx;

    /**
     * System-Konstruktor. Dieser Konstruktor darf nicht direkt aufgerufen
     * werden.
     */
    protected ReadBuildInSlaveSystemsS22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    @Override
    public void executeSync() {
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadBuildInSlaveSystemsS22");
            LOG.info("   No Arguments");
        }
        int i, j, mask, testByteAsInt;

        // Container: Liste welche alle Subsystem Index Werte aufnimmt
        subSysIdx = new ArrayList<Integer>();

        // Service 0x22 verwenden um nach verfügbaren Slaves zu suchen
        ReadIdentifiedSlaveSystemsS22 readSlaves;
        try {
            // If the service cannot be created, the status is 3 and the run ends with an empty
            // list.
            readSlaves = (ReadIdentifiedSlaveSystemsS22) getLogicalLink().createEcuComService(
                    "ReadIdentifiedSlaveSystemsS22");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        readSlaves.executeSync();
        // The service status becomes the job status. The mask is only evaluated on 0; on any other
        // status the list stays empty.
        setJobStatusCode(readSlaves.getServiceStatusCode());
        // Prüfen ob Service 22 positiv verlaufen ist und auswerten
        if (getJobStatusCode() == 0) {
            // Abfragen der Bitmaske auf 6 Byte (48 Bit)
            for (i = 0; i < 6; i++) {
                // Bit 0x80 comes first, so the top bit of byte i gives the lowest index. For
                // example, byte 2 = 0x81 yields indices 16 and 23. Results are ascending, within 0
                // to 47.
                for (j = 0; j < 8; j++) {
                    mask = 0x80 >> j; // Ziel: 0x80, 0x40, 0x20, 0x10, 0x08,
                    // 0x04, 0x02, 0x01
                    testByteAsInt = getLogicalLink().getS22().getS22SubSysInfoByte(i);
                    // Fuer jedes gesetzte Bit in der Bitmaske
                    // ist ein Slave-Steuergerät verbaut (basierend auf Index)
                    if ((testByteAsInt & mask) != 0) {
                        // Hinzufuegen des Indexwertes als key (Integer)
                        // Byte Index zaehlt von 0 bis 05 -> *8 + Bit Index ->
                        // Subsystem Index
                        try {
                            subSysIdx.add(Integer.valueOf(i * 8 + j));
                        } catch (NumberFormatException ex) {
                            LOG.error("Fehler bei der Formatumwandlung");
                        }
                    }
                }
            }

        }

        setJobStatus();
    }

    /**
     * Ergebnisdatensaetze abfragen.
     *
     * @return liefert die Anzahl der Ergebnisdatensaetze
     */
    @Override
    public int getResultSets() {
        // Returns 0 after a run in which the service failed.
        return subSysIdx.size();
    }

    /**
     * Subsystemindex abfragen.
     *
     * @param index der Indexstelle.
     * @return liefert den Subsystemindex.
     */
    @Override
    @JobResult
    public int getSubSysIndex(int index) {
        // index must be below getResultSets(), otherwise List.get throws
        // IndexOutOfBoundsException.
        return subSysIdx.get(index);
    }
}
