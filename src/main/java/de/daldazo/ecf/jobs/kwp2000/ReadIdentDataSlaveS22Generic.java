package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.RdiResult;
import de.daldazo.ecf.internal.RecordDataIdentifiers;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadDataById;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job zum Lesen eines RDI eines Slaves über Service 22.
 * <p>
 * Job-Typen:
 * <ul>
 * <li>ReadIdentDataSlaveS22 (Vorgabe RDI im Parameter)</li>
 * <li>ReadIdentDataSlave2S22 (Vorgabe RDI im Parameter)</li>
 * </ul>
 * <p>
 * Der Job führt den Service 22 (ReadDataByIdentifier) aus. Dazu wird ein RDI
 * benötigt. Dabei muss das Subsystem durch den Parameter SubSysIndex
 * angegeben werden. Subsysteme K1 bis Kn haben eine Nummer 0..n (Index des
 * Systems).
 * </p>
 * Zur Vereinfachung der Analyse der Rückantwort erfolgt eine Analyse anhand
 * der RecordDataIdentifiers:
 * <ul>
 * <li>R1552 (ProgrammingDate)
 * <li>R1600 (BuildInformation)
 * <li>R1648 (Aggregate)
 * <li>R1696 (ECU description)
 * <li>R1744 (Installation description)
 * <li>R1792 (Workshop Info)
 * <li>R1840 (Supplier Info)
 * <li>R1952 (Fingerprint)
 * </ul>
 * <p>
 * Alle übrigen RDIs werden als Bytestring zurückgegeben.
 * <p>
 * Mit <br>
 * <i> public int getResultSets() </i><br>
 * kann die Anzahl der Rückgabewerte abgerufen werden. Für die Auswertung ist
 * eine Schleife vorzusehen.<br>
 * <br>
 * Mit <br>
 * public String getResultValue(int i) <br>
 * public int getResultState(int i)
 * <br>
 * kann ein Wert abgefragt werden. Zusätzlich ist über den ResultState
 * eine Analyse möglich.
 **/
public class ReadIdentDataSlaveS22Generic extends EcuComJobKWP2000 {

    /**
     * Typ des Jobs bei Vorgabe eines beliebigen RDI im Parameter
     */
    public static final int READ_IDENT_DATA_SLAVE_S22 = 1;

    /**
     * Typ des Jobs bei Vorgabe eines beliebigen RDI im Parameter
     * für Dual-Core Steuergeräte
     */
    public static final int READ_IDENT_DATA_SLAVE_2_S22 = 2;


    private static final Log LOG = LogFactory.getLog(ReadIdentDataSlaveS22Generic.class);
    private final List<RdiResult> rdiResults = new ArrayList<RdiResult>();
    /**
     * Null only before the first run. Each run sets it to "" and only overwrites it after the
     * service reports status 0 and returns non-null response bytes.
     */
    private String ecuAnswer = null;


    /**
     * @param parentLogicalLink zugehöriges LogicalLink
     * @throws EcuComException
     */
    protected ReadIdentDataSlaveS22Generic(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }


    /**
     * Führt den Job synchron aus. Vor dem Auslesen des RecordDataIdentifier
     * und der Auswertung des Ergebnisses werden die möglichen Fehlereingaben
     * behandelt. Dazu zählt die Analyse der RecordDataIdentifiers.
     */
    public void executeSync(int subSysIndex, String rdiName, int readIdentDataSlaveS22GenericType) {

        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadIdentDataSlaveS22Generic");
            LOG.info("   Argument 'subSysIndex' = " + subSysIndex);
            LOG.info("   Argument 'rdiName' = " + rdiName);
            LOG.info("   Argument 'readIdentDataSlaveS22GenericType' = " + readIdentDataSlaveS22GenericType);
        }

        // The highest subsystem index is 0x2F (47) for type 1 and 0x5F (95) for type 2. Indices
        // 48..95 are the class 2 range that gets its own mapping below.
        int maxSubSysIndex = 0x2F;
        String resultbuff = null;
        byte[] service22args;


        // Results, answer and status are reset before any check, so an early return never leaves
        // values from a previous run behind.
        rdiResults.clear();
        ecuAnswer = "";
        setJobStatusCode(0);

        RecordDataIdentifiers rdis = new RecordDataIdentifiers();

        // Job-Typ prüfen:
        if (readIdentDataSlaveS22GenericType != READ_IDENT_DATA_SLAVE_2_S22 && readIdentDataSlaveS22GenericType != READ_IDENT_DATA_SLAVE_S22) {
            // Any type other than 1 or 2 ends the job with status 8 before the index or the RDI is
            // checked.
            setJobStatusCode(8);
            setJobStatus();
            return;
        }

        if (readIdentDataSlaveS22GenericType == READ_IDENT_DATA_SLAVE_2_S22) {
            maxSubSysIndex = 0x5F;
        }
        // The same fault is reported with a different status per type: an index out of range gives
        // 6 for type 2 and 5 for type 1.
        if ((subSysIndex < 0) || (subSysIndex > maxSubSysIndex)) {
            //EDIABAS_Fehler: "ungültiger Klassenindex"
            if (readIdentDataSlaveS22GenericType == READ_IDENT_DATA_SLAVE_2_S22) {
                setJobStatusCode(6);
            } else {
                setJobStatusCode(5);
            }
            setJobStatus();
            return;
        }
        else {
            int rdiValue = rdis.getRdi(rdiName);
            // An RDI value of 0 or 0x760, or a name that isSubsystem refuses, is rejected. Type 2
            // then reports 7 and type 1 reports 6.
            if (rdiValue == 0 || rdiValue == 0x760 || !rdis.isSubsystem(rdiName)) {
                LOG.info("gültiger RecordDataIdentifier für Subsystem Klasse 1 oder 2 (nicht Klasse 0)");
                if (readIdentDataSlaveS22GenericType == READ_IDENT_DATA_SLAVE_2_S22) {
                    setJobStatusCode(7);
                } else {
                    setJobStatusCode(6);
                }
                setJobStatus();
                return;
            } else {
                // Anfrage aufbauen
                service22args = new byte[2];
                // The request is the two-byte identifier, high byte first. Indices 0..47 are added
                // directly, for example 0x6A0 + 5 = 0x6A5 gives 0x06, 0xA5.
                if (subSysIndex < 48) {
                    service22args[0] = (byte) ((rdiValue + (subSysIndex)) >> 8);
                    service22args[1] = (byte) ((rdiValue + (subSysIndex)));
                } else { // Klasse 2 Werte
                    // Indices 48..95 are moved into the 0x3000 block, for example 0x6A0 + 0x3000 +
                    // (50 - 48) = 0x36A2 gives 0x36, 0xA2.
                    service22args[0] = (byte) ((rdiValue + 0x3000 + (subSysIndex) - 48) >> 8);
                    service22args[1] = (byte) (rdiValue + 0x3000 + (subSysIndex) - 48);
                }
            }
        }

        ReadDataById readDataById;
        try {
            readDataById = (ReadDataById) getLogicalLink().createEcuComService("ReadDataById");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + ">" + " Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            // If the service cannot be created, the job ends with status 3 and no request is sent.
            setJobStatusCode(3);
            setJobStatus();
            return;
        }
            readDataById.executeSync(service22args);
            // The service status becomes the job status, and any nonzero value ends the job before
            // the response is examined.
            setJobStatusCode(readDataById.getServiceStatusCode());

            // wenn OK, dann analysieren
            if (readDataById.getServiceStatusCode() != 0) {
                setJobStatus();
                return;
            } else {
                byte[] respMsgBytes = readDataById.getCollectedResponseMessageBytes();
                if (respMsgBytes == null) {
                    // Status 0 with no collected response bytes is reported as 11.
                    setJobStatusCode(11);
                    setJobStatus();
                    return;
                }

                ecuAnswer = FrameworkUtils.hex2ascii(respMsgBytes, 1, 2);

                byte[] databuff = FrameworkUtils.dataerase(respMsgBytes, 0, 3);
                int length = databuff.length;

                // Auswertung
                switch (rdiValue(rdis, rdiName)) {
                    default:
                        // Bytestring wie im Master-Job: Status 40, leerer Puffer Status 12
                        resultbuff = FrameworkUtils.hex2ascii(databuff, 0, length);
                        RdiResult rdiResult = new RdiResult();
                        rdiResult.setResultValue(resultbuff);
                        rdiResult.setResultState(length > 0 ? 40 : 12);
                        rdiResults.add(rdiResult);
                        break;
                }
            }
        setJobStatus();
    }

    private static int rdiValue(RecordDataIdentifiers rdis, String rdiName) {
        return rdis.getRdi(rdiName);
    }

    public int getResultSets() {
        return rdiResults.size();
    }

    public int getResultState(int index) {
        return rdiResults.get(index).getResultState();
    }

    public String getResultValue(int index) {
        return rdiResults.get(index).getResultValue();
    }

    public String getEcuAnswer() {
        return ecuAnswer;
    }
}
