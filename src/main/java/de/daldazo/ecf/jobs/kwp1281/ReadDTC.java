package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.internal.DataDTC;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadDTC;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>Job: ReadDTC - </b>Diese Klasse beschreibt einen Job, der über KWP1281
 * Fehlercodes liest. Angefragt wird über den Service ReadDTC.
 *
 */
public class ReadDTC extends EcuComJobKWP1281 implements IReadDTC {
    private static final Log LOG = LogFactory.getLog(ReadDTC.class);

    /**
     * Filled only by executeSync when the service status is 0. Entries whose code is 0xFFFF and
     * whose type is 0x88 are left out, so the count can be lower than the service's result set
     * count.
     */
    private List<DataDTC> dataDTC = new ArrayList<DataDTC>();

    protected ReadDTC(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Ermittelt die DTCs über den Service ReadDTC.
     */

    public void executeSync() {

        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadDTC");
            LOG.info("   No Arguments");
        }

        dataDTC.clear();

        de.daldazo.ecf.services.kwp1281.ReadDTC readDTC; /* Deklaration des Service */

        /*
         * Erzeugen des Dienstes
         */
        try {
            readDTC = (de.daldazo.ecf.services.kwp1281.ReadDTC)this.getLogicalLink()
                    .createEcuComService("ReadDTC");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            // Status 3 means the service could not be created; setJobStatus still runs before
            // returning and no entries are added.
            this.setJobStatusCode(3);
            this.setJobStatus();
            return;
        }

        /*
         * Einstellungen des Services anpassen (hier keine Parameter) und ECU-Job synchron
         * ausführen
         */
        readDTC.executeSync();

        // The job status is copied from the service status. Only status 0 leads to reading result
        // sets.
        this.setJobStatusCode(readDTC.getServiceStatusCode());
        // nur wenn Service ordentlich ausgeführt wurde
        if (this.getJobStatusCode() == EcuComErrors.OKAY) {
            // Aufbereiten der Daten, erzeuge Schleife für alle vorhandenen ResultSets
            int errors = readDTC.getResultSets();
            for (int t = 0; t < errors; t++) {
                DataDTC dataSet = new DataDTC();

                // Bereitstellen des Fehlerorts als Integer, also gleich zu übernehmen
                int errorCode = readDTC.getCode(t);
                int errorType = readDTC.getValue(t);

                // Eintrag mit Code 0xFFFF und Typ 0x88 wird übersprungen
                if (errorCode != 0xffff || errorType != 0x88) {

                    dataSet.setCode(errorCode);

                    // Typen 0xC0 bis 0xC2 unverändert übernehmen, sonst Bit 7 als Type2Value abtrennen
                    if (errorType == 0xC0 || errorType == 0xC1 || errorType == 0xC2) {
                        dataSet.setType1Value(errorType); /* Type1Value */
                        dataSet.setType2Value(0x00); /* Type2Value */
                    } else {
                        // For a byte-sized type, 0xA3 gives Type1Value 0x23 and Type2Value 1, and
                        // 0x23 gives 0x23 and 0.
                        dataSet.setType1Value(errorType & 0x7f); /* Type1Value */
                        dataSet.setType2Value(errorType >> 7); /* Type2Value */
                    }

                    dataDTC.add(dataSet);
                }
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
        return dataDTC.size();
    }

    /**
     * DTC_Code: Fehlerspeichercode
     *
     *
     */
    @JobResult
    public int getCode(int index) {
        // The index must be below getResultSets(); otherwise ArrayList.get throws
        // IndexOutOfBoundsException. The same holds for the other indexed getters.
        return dataDTC.get(index).getCode();
    }

    /**
     * Type1Value: Fehlertyp ohne Bit 7
     *
     */
    @JobResult
    public int getType1Value(int index) {
        return dataDTC.get(index).getType1Value();
    }

    /**
     * Type2Value: Bit 7 des Fehlertyps
     *
     *
     */
    @JobResult
    public int getType2Value(int index) {
        return dataDTC.get(index).getType2Value();
    }

}
