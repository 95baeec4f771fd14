/*
 * Reads one measurement value block over a KWP1281 logical link and declares itself
 * state-dependent. The modus argument of executeSync chooses the step: 1, 2 and 4 create the
 * ReadMeasurementValue service and read the block, 3 does nothing, and any other value is
 * rejected. getSpecialDiagnosticStates maps those same modus values to START, INTERMEDIATE, STOP
 * and NOT_STATE_BOUND. The read value is kept in a field for getValue, and setJobStatus ends every
 * path.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadMeasurementValue;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>Job: ReadMeasurementValue - </b>Diese Klasse beschreibt einen Job, der
 * über KWP1281 einen Messwert liest.
 *
 *
 */
public class ReadMeasurementValue extends EcuComJobKWP1281 implements IReadMeasurementValue {
    private static final Log LOG = LogFactory.getLog(ReadMeasurementValue.class);

    /**
     * -1 until a read succeeds; it is not reset, so mode 3 or a failed read leaves the previous
     * value visible through getValue.
     */
    private int value = -1;

    protected ReadMeasurementValue(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    @Override
    public boolean isStateDependend() {

        return true;
    }

    @Override
    public int getControlParameterIndex() {

        // Counted from zero, position 1 among executeSync(blockNo, modus) is modus, whose values 1
        // to 4 are the keys of getSpecialDiagnosticStates.
        return 1;
    }

    @Override
    public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates() {
        // A new map is built on every call, so callers may change it without affecting later
        // calls.
        Map<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();
        map.put(1, SpecialDiagnosticState.START);
        map.put(2, SpecialDiagnosticState.INTERMEDIATE);
        map.put(3, SpecialDiagnosticState.STOP);
        map.put(4, SpecialDiagnosticState.NOT_STATE_BOUND);
        return map;
    }

    /**
     * Modus 1, 2 und 4 lesen den Messwertblock über den Service
     * ReadMeasurementValue, Modus 3 tut nichts.
     *
     * @param blockNo
     *            Nummer des Messwertblocks (0 bis 255)
     * @param modus
     *            Ablaufmodus (1 bis 4)
     */
    public void executeSync(int blockNo, int modus) {

        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadMeasurementValue");
            LOG.info("   Argument 'blockNo' = " + blockNo);
            LOG.info("   Argument 'modus' = " + modus);
        }

        // Default
        this.setJobStatusCode(EcuComErrors.OKAY);

        // Standard-Check für Argument 'blockNo'
        if (blockNo < 0 || blockNo > 255) {
            // blockNo is checked before any service is created; for example -1 or 256 sets status
            // 5 and returns, and value stays unchanged.
            this.setJobStatusCode(5);
            this.setJobStatus();
            return;
        }

        // Auswerten, was zu tun ist
        switch (modus) {
            // Modes 1, 2 and 4 perform the same read; they differ only in the diagnostic state
            // they map to.
            case 1:
            case 2:
            case 4:
                // Deklaration des Services
                de.daldazo.ecf.services.kwp1281.ReadMeasurementValue readMeasVal;
                // Erzeugen des Dienstes
                try {
                    readMeasVal = (de.daldazo.ecf.services.kwp1281.ReadMeasurementValue)this.getLogicalLink()
                            .createEcuComService("ReadMeasurementValue");
                } catch (EcuComException e) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                    LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                            + ">");
                    this.setJobStatusCode(3);
                    this.setJobStatus();
                    return;
                }

                // Einstellungen des Services anpassen (Parameter) und ECU-Job synchron ausführen
                readMeasVal.executeSync(blockNo);
                this.setJobStatusCode(readMeasVal.getServiceStatusCode());
                // value changes only when the service reports OKAY; otherwise the service status
                // is left as the job status.
                if (readMeasVal.getServiceStatusCode() == EcuComErrors.OKAY) {
                    this.value = readMeasVal.getValue();
                }
                break;
            // Mode 3, mapped to STOP, sends nothing and keeps value as it was.
            case 3:
                // Nichts tun
                this.setJobStatusCode(EcuComErrors.OKAY);
                break;
            default:
                // Any other modus, for example 0 or 5, sets status 6 without contacting the
                // control unit.
                this.setJobStatusCode(6);
                break;
        }

        // Single status publication for the switch paths; the early returns above call
        // setJobStatus themselves.
        this.setJobStatus();

    }

    /**
     * @return gelesener Messwert
     */
    @JobResult
    public int getValue() {
        return this.value;
    }
}
