package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ILongAdaptionBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Identical to LongAdaption2 except for command 0x01 and the log text.
 */
public class LongAdaption extends LongAdaptionBase implements ILongAdaptionBase {

    // Logging via apache commons logging
    private static final Log LOG = LogFactory.getLog(LongAdaption.class);

    /**
     * Job factory method.
     *
     * @param parentLogicalLink the logical link that hosts this job.
     * @throws EcuComException
     */
    protected LongAdaption(final EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * status liegt fuer die Ansteuerung der special diagnostic states in 11er Dienst bei
     */
    @Override
    public boolean isStateDependend() {
        return true;
    }

    /**
     * status liegt fuer die Ansteuerung der special diagnostic states in 11er Dienst bei
     */
    @Override
    public int getControlParameterIndex() {
        // Same index as in LongAdaption2.
        return 2;
    }

    @Override
    public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates() {
        // A new map is built on every call. Values 2 to 6 map to START, INTERMEDIATE or STOP, and
        // any other value has no entry.
        Map<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();

        map.put(2, SpecialDiagnosticState.START);
        map.put(3, SpecialDiagnosticState.INTERMEDIATE);
        map.put(4, SpecialDiagnosticState.INTERMEDIATE);
        map.put(5, SpecialDiagnosticState.INTERMEDIATE);
        map.put(6, SpecialDiagnosticState.STOP);

        return map;
    }

    /**
     * Executes the job and generates responses
     *
     */
    public void executeSync(final String fingerprintString, final int channelNumber, final int modus,
            final byte[] myNewAdaptionValue, final int myNewAdaptionValueType) {

        if (JobLogger.isActive()) {
            LOG.info("JOB: LongAdaption");
            LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
            LOG.info("   Argument 'channelNumber' = " + channelNumber);
            LOG.info("   Argument 'modus' = " + getAdaptionModeString(modus));
            LOG.info("   Argument 'newAdaptionValue' = "
                    + FrameworkUtils.byteArrayToHexStringWithSpaces(myNewAdaptionValue));
            LOG.info("   Argument 'newAdaptionValueType' = " + getValueTypeString(myNewAdaptionValueType));
        }

        // hartes Setzen des Commands auf 1
        executeSync(AdaptionType.USE_LONG_ADAPTION, fingerprintString, channelNumber, modus, myNewAdaptionValue, myNewAdaptionValueType);

    }

}
