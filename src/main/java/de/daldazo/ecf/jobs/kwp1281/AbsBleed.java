/*
 * Declares a KWP1281 job that reports itself as state-dependent, names parameter index 1 as its
 * control argument, and maps each ReadAdaptionControls1281 control value to a
 * SpecialDiagnosticState. Its own executeSync does no ECU communication. It only logs the
 * arguments and sets status code 1, and it reports zero result sets. AbsBleedBRE overrides
 * execution and the result methods with a real sequence.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IAbsBleed;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ReadAdaptionControls1281;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbsBleed extends EcuComJobKWP1281 implements IAbsBleed {

    private static final Log LOG = LogFactory.getLog(AbsBleed.class);

    /**
     * Standard Konstruktor
     *
     * @param parentLogicalLink
     *            parent dieses Jobs
     * @throws EcuComException
     *             im Fehlerfall
     */
    protected AbsBleed(final EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    @Override
    public boolean isStateDependend() {
        return true;
    }

    @Override
    public int getControlParameterIndex() {
        return 1;
    }

    @Override
    public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates() {

        // A new map is built on every call, so changing the returned map does not affect later
        // calls. Each of the four control constants maps to the state of the same name.
        final Map<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();

        map.put(ReadAdaptionControls1281.START, SpecialDiagnosticState.START);
        map.put(ReadAdaptionControls1281.INTERMEDIATE, SpecialDiagnosticState.INTERMEDIATE);
        map.put(ReadAdaptionControls1281.STOP, SpecialDiagnosticState.STOP);
        map.put(ReadAdaptionControls1281.NOT_STATE_BOUND, SpecialDiagnosticState.NOT_STATE_BOUND);

        return map;
    }

    @Override
    public void executeSync(int channelNumber, int control) {

        if (JobLogger.isActive()) {
            LOG.info("JOB: AbsBleed");
            LOG.info("   Argument 'channelNumber' = " + channelNumber);
            LOG.info("   Argument 'control' = " + ReadAdaptionControls1281.toString(control));
        }

        // Nothing is sent here; the job ends with status code 1, getResultSets reports 0 and
        // getMeasurementValue returns null.
        setJobStatusCode(1);
        setJobStatus();
    }

    @Override
    public int getResultSets() {
        return 0;
    }

    @Override
    @JobResult
    public IMeasurementValue getMeasurementValue(final int resultSetIndex) {
        return null;
    }

}
