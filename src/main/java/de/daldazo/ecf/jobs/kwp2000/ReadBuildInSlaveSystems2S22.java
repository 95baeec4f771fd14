package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadIdentifiedSlaveSystems2S22;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadBuildInSlaveSystems2S22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Auslesen der verbauten Slave-Steuergeräte für Service 2Fxx.22 durch Abfrage
 * der Bitmaske im Service 2Fxx.22.
 */
public class ReadBuildInSlaveSystems2S22 extends EcuComJobKWP2000 implements IReadBuildInSlaveSystems2S22 {

    private static final Log LOG = LogFactory.getLog(ReadBuildInSlaveSystems2S22.class);

    /**
     * Null until executeSync has run, so getResultSets and getSubSysIndex need a prior run. Each
     * run replaces the list, so results from earlier runs are dropped.
     */
    private List<Integer> subSysIdx;

    /**
     * System-Konstruktor. Dieser Konstruktor darf nicht direkt aufgerufen
     * werden.
     */
    protected ReadBuildInSlaveSystems2S22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    @Override
    public void executeSync() {
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadBuildInSlaveSystems2S22");
            LOG.info("   No Arguments");
        }
        int i;
        int j;
        int mask;
        int testByteAsInt;

        // Container: Liste welche alle Subsystem Index Werte aufnimmt
        this.subSysIdx = new ArrayList<Integer>();

        // Service 0x22 verwenden um nach verfügbaren Slaves zu suchen
        ReadIdentifiedSlaveSystems2S22 readSlaves;
        try {
            // If the service cannot be created, the status is 3 and the run ends with an empty
            // list.
            readSlaves = (ReadIdentifiedSlaveSystems2S22) getLogicalLink()
                    .createEcuComService("ReadIdentifiedSlaveSystems2S22");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        readSlaves.executeSync();
        // The service status becomes the job status. The bitmask is only evaluated on 0; on any
        // other status the list stays empty.
        setJobStatusCode(readSlaves.getServiceStatusCode());
        // Prüfen ob Service 2Fxx.22 positiv verlaufen ist und auswerten
        if (getJobStatusCode() == 0) {
            // Abfragen der Bitmaske auf 12 Byte (96 Bit)
            for (i = 0; i < 12; i++) {
                // Bit 0x80 comes first, so the top bit of byte i gives the lowest index. For
                // example, byte 1 = 0x41 yields indices 9 and 15. Results are ascending, within 0
                // to 95.
                for (j = 0; j < 8; j++) {
                    mask = 0x80 >> j; // Ziel: 0x80, 0x40, 0x20, 0x10, 0x08,
                    // 0x04, 0x02, 0x01
                    testByteAsInt = getLogicalLink().getS22().getS22SubSysInfoByte(i);
                    // Fuer jedes gesetzte Bit in der Bitmaske
                    // ist ein Slave-Steuergerät verbaut (basierend auf Index)
                    if ((testByteAsInt & mask) != 0) {
                        // Hinzufuegen des Indexwertes als key (Integer)
                        // Byte Index zaehlt von 0 bis 11 -> *8 + Bit Index
                        // -> Subsystem Index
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

    @Override
    public int getResultSets() {
        return subSysIdx.size();
    }

    @Override
    @JobResult
    public int getSubSysIndex(int index) {
        return subSysIdx.get(index);
    }

    @Override
    @JobResult
    public int getList() {
        // Read directly from the link's S22 data, not from the list built by executeSync.
        return getLogicalLink().getS22().getS22SubSysInfoValid();
    }
}
