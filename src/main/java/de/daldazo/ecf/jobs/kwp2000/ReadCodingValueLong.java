package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataCodingValueLong;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadCodingValueLong;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job fuer das zusammenfuegen der einzelnen Bereiche der grossen Codierung.
 */
public class ReadCodingValueLong extends EcuComJobKWP2000 implements IReadCodingValueLong {

    private static final Log LOG = LogFactory.getLog(ReadCodingValueLong.class);

    // Liste der Codierwerte
    private final List<DataCodingValueLong> dataCodingValueLong = new ArrayList<DataCodingValueLong>();

    /**
     * System-Konstruktor. Dieser Konstruktor darf nicht direkt aufgerufen
     * werden.
     */
    protected ReadCodingValueLong(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Zusammensetzen der Codierbereiche zum grossen Codierwert.
     */
    @Override
    public void executeSync(int codingType) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadCodingValueLong");
            LOG.info("   Argument 'codingType' = " + codingType);
        }

        // Status OK
        setJobStatusCode(0);
        // Datenliste loeschen
        clearDataECUConfiguration();

        doItWithService1A(codingType);

        setJobStatus();
    }

    /**
     * This method appends to the list and only proceeds when the status is already 0. Callers must
     * therefore clear the list and have a 0 status first. The caller calls setJobStatus after it
     * returns.
     */
    protected void doItWithService1A(int codingType) {
        // Accepted values are 0, 0x10 and 0x30 to 0x3F. Anything else gives status 5 and no
        // request is sent. codingType is only checked here; the request itself takes no argument.
        if (!(codingType == 0 || codingType == 0x10 || (codingType >= 0x30 && codingType <= 0x3F))) {
            setJobStatusCode(5);
        }

        if (getJobStatusCode() == 0) {
            // Auslesen der verfuegbaren Codierbereiche
            int resultSets;
            int statusCode;
            DataCodingValueLong dataSet;
            de.daldazo.ecf.services.kwp2000.ReadCodingValueLong readConf;
            try {
                readConf = (de.daldazo.ecf.services.kwp2000.ReadCodingValueLong) getLogicalLink()
                        .createEcuComService("ReadCodingValueLong");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }
            // Ausführen
            readConf.executeSync();
            // Statuscode holen
            statusCode = readConf.getServiceStatusCode();
            setJobStatusCode(statusCode);
            // One entry is created per result set reported by the service. On a non-zero status
            // the list stays empty.
            if (statusCode == 0) {
                // Anzahl der gelesenen Bereiche
                resultSets = readConf.getResultSets();
                // Datenbereiche uebernehmen
                for (int t = 0; t < resultSets; t++) {
                    dataSet = new DataCodingValueLong();
                    // aktuellen eintrag holen und in interner Liste abspeichern
                    dataSet.setFingerprint(readConf.getFingerprint(t));
                    dataSet.setProgramVersion(readConf.getProgramVersion(t));
                    dataSet.setCodingType(readConf.getCodingType(t));
                    dataSet.setCodingValue(readConf.getCodingValue(t));
                    addToDataECUConfiguration(dataSet);
                }
            }
        }
    }

    /**
     * Returns 0 before the first run, or after a run that failed.
     */
    public int getResultSets() {
        return dataCodingValueLong.size();
    }

    /**
     * Auslesen des 'codingValue'.
     *
     * @param index Indexstelle
     * @return liefert den 'codingValue'
     */
    @JobResult
    public byte[] getCodingValue(int index) {
        // index must be below getResultSets(), otherwise List.get throws
        // IndexOutOfBoundsException.
        return dataCodingValueLong.get(index).getCodingValue();
    }

    /**
     * Auslesen des 'codingValue' als Hex-String.
     *
     * @param index Indexstelle
     * @return liefert den 'codingValue' als Hex-String
     */
    @JobResult
    public String getCodingValueBinary(int index) {
        return FrameworkUtils.byteArrayToHexString(dataCodingValueLong.get(index).getCodingValue());
    }

    /**
     * Auslesen des 'codingType'.
     *
     * @param index Indexstelle
     * @return liefert den 'codingType'
     */
    @JobResult
    public int getCodingType(int index) {
        return dataCodingValueLong.get(index).getCodingType();
    }

    /**
     * Auslesen der 'programVersion'.
     *
     * @param index Indexstelle
     * @return liefert die 'programVersion'
     */
    @JobResult
    public String getProgramVersion(int index) {
        return dataCodingValueLong.get(index).getProgramVersion();
    }

    /**
     * Liefert den Fingerabdruck.
     *
     * @param index Indexstelle
     * @return Fingerabdruck
     */
    @JobResult
    public IFingerprint getFingerprint(int index) {
        return dataCodingValueLong.get(index).getFingerprint();
    }

    /**
     * Hinzufuegen zur Liste der Codierwerte.
     *
     * @param dataSet Hinzufuegen des Codierbereichs
     */
    protected void addToDataECUConfiguration(final DataCodingValueLong dataSet) {
        dataCodingValueLong.add(dataSet);
    }

    /**
     * Loeschen der Liste der Codierwerte.
     */
    protected void clearDataECUConfiguration() {
        dataCodingValueLong.clear();
    }
}
