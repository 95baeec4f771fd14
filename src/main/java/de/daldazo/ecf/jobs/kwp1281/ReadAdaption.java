/*
 * Reads a KWP1281 adaption channel with its measurement values, and can keep that channel in the
 * periodic tester-present message across several calls. The control argument of executeSync picks
 * the step. START reads once, then replaces the tester-present message with one naming the
 * channel. INTERMEDIATE and NOT_STATE_BOUND only read. STOP restores the default message without
 * reading. readAdaption calls the service and fills the fields the getters return, and
 * getSpecialDiagnosticStates maps each control value to its step.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.ComParams;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.ecf.utils.measurementvalue.MeasurementValues;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISpecialReadAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ReadAdaptionControls1281;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadAdaption extends EcuComJobKWP1281 implements IReadAdaption,
        ISpecialReadAdaption

{
    private static final Log LOG = LogFactory.getLog(ReadAdaption.class);

    /**
     * Reset at the start of every executeSync, so a failed call or a STOP reports channel 0, value
     * 0 and no measurement values.
     */
    private int adaptionChannel = 0;
    private int adaptionValue = 0;
    private List<IMeasurementValue> measurementValueList = new ArrayList<IMeasurementValue>();

    protected ReadAdaption(EcuComDiagLogicalLinkKWP1281 parentLogicalLink)
            throws EcuComException
    {
        super(parentLogicalLink);
    }

    @Override
    public boolean isStateDependend()
    {
        return true;
    }

    @Override
    public int getControlParameterIndex()
    {
        // Matches the zero-based position of control in executeSync(channelNumber, control).
        return 1;
    }

    @Override
    public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates()
    {
        // A new map is built on each call, with one entry for each of the four control values that
        // executeSync handles.
        Map<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();
        map.put(ReadAdaptionControls1281.START, SpecialDiagnosticState.START);
        map.put(ReadAdaptionControls1281.INTERMEDIATE, SpecialDiagnosticState.INTERMEDIATE);
        map.put(ReadAdaptionControls1281.STOP, SpecialDiagnosticState.STOP);
        map.put(ReadAdaptionControls1281.NOT_STATE_BOUND, SpecialDiagnosticState.NOT_STATE_BOUND);
        return map;
    }

    public void executeSync(int channelNumber, int control)
    {
        if (JobLogger.isActive())
        {
            LOG.info("JOB: ReadAdaption");
            LOG.info("   Argument 'channelNumber' = " + channelNumber);
            LOG.info("   Argument 'control' = " + ReadAdaptionControls1281.toString(control));
        }
        adaptionChannel = 0;
        adaptionValue = 0;
        measurementValueList.clear();
        setJobStatusCode(EcuComErrors.OKAY);
        setJobStatus();
        byte[] testerPresentNormal;
        // START sends the channel as one byte of the tester-present message, so 255 becomes 0xFF.
        // A channel of -1 or 256 is rejected with status 5 before any service is created.
        if (channelNumber < 0
                || channelNumber > 255)
        {
            setJobStatusCode(5);
            setJobStatus();
            return;
        }
        else
        {
        	ComParams comParams = this.getLogicalLink()
        		.getComParams();
        	switch (control)
            {
            case ReadAdaptionControls1281.NOT_STATE_BOUND: // not state bound
                readAdaption(channelNumber);
                setJobStatus();
                break;

            // Handling is disabled while the read runs and is enabled again whatever the read
            // returned. A failed START therefore leaves handling enabled with the old message.
            case ReadAdaptionControls1281.START: // start
                LOG.info("Disable TesterPresent-Handling");
                comParams.setStringComParamX("CP_TesterPresentHandling",
                        "Disabled");

                readAdaption(channelNumber);


                if (getJobStatusCode() == EcuComErrors.OKAY)
                {
                    LOG.info("TesterPresent austauschen");
                    // Only a successful read installs the channel-specific message. The byte cast
                    // keeps the low eight bits, which the range check makes lossless.
                    byte[] testerPresentSpecial =
                            new byte[]{0x21, (byte) channelNumber};
                    comParams.setBytefieldComParamX("CP_TesterPresentMessage",
                            testerPresentSpecial);
                }


                LOG.info("Enable TesterPresent-Handling");
                comParams.setStringComParamX("CP_TesterPresentHandling",
                        "Enabled");
                setJobStatus();
                break;
            case ReadAdaptionControls1281.STOP: // stop
                LOG.info("TesterPresent restaurieren");
                // STOP does no read. It writes back the single-byte message 0x09 and always
                // reports OKAY, even when no START came before.
                testerPresentNormal = new byte[1];
                testerPresentNormal[0] = 0x09;

                comParams.setBytefieldComParamX("CP_TesterPresentMessage",
                        testerPresentNormal);
                setJobStatusCode(EcuComErrors.OKAY);
                setJobStatus();
                break;
            case ReadAdaptionControls1281.INTERMEDIATE: // intermediate
                readAdaption(channelNumber);
                setJobStatus();
                break;

            default:
                // Unknown control values give status 6 without reading.
                setJobStatusCode(6);
                setJobStatus();
                break;
            }
        }
    }

    /**
     * Sets the job status from the service and leaves setJobStatus to the caller. The exception is
     * a service that cannot be created: then status 3 is set and published here.
     */
    private void readAdaption(int channelNumber)
    {
        de.daldazo.ecf.services.kwp1281.ReadAdaption readAdaption;
        try
        {
            readAdaption = (de.daldazo.ecf.services.kwp1281.ReadAdaption) this.getLogicalLink()
                    .createEcuComService("ReadAdaption");
        }
        catch (EcuComException e)
        {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
                    + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode()
                    + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                    + ">");

            setJobStatusCode(3);
            setJobStatus();
            return;
        }
        readAdaption.executeSync(channelNumber);
        setJobStatusCode(readAdaption.getServiceStatusCode());
        // Result fields are filled only on OKAY; otherwise the values reset by executeSync remain.
        if (getJobStatusCode() == EcuComErrors.OKAY)
        {
            adaptionChannel = readAdaption.getAdaptionChannel();
            adaptionValue = readAdaption.getAdaptionValue();
            // With a count of zero the list stays empty. Otherwise the raw buffer is converted
            // with 1 as the first argument, adding the parameter tables when the service reports
            // them.
            if (readAdaption.getMeasurementValueCount() > 0)
            {
                MeasurementValues measurementValues = new MeasurementValues();
                if (readAdaption.isMeasurementParameterTables())
                {
                    measurementValueList = measurementValues.computeMeasurementValues(
                            1,
                            readAdaption.getMeasurementValueCount(),
                            readAdaption.getMeasurementValueBuffer(),
                            readAdaption
                                    .getMeasurementParameterTables());
                } else
                {
                    measurementValueList = measurementValues.computeMeasurementValues(
                            1,
                            readAdaption.getMeasurementValueCount(),
                            readAdaption.getMeasurementValueBuffer());
                }
            }
        }
    }

    @JobResult
    public int getAdaptionChannel()
    {
        return adaptionChannel;
    }

    @JobResult
    public int getAdaptionValue()
    {
        return adaptionValue;
    }

    /**
     * Number of converted measurement values. Valid indices for getMeasurementValue run from 0 to
     * this count minus one.
     */
    public int getResultSets()
    {
        return measurementValueList.size();
    }

    /**
     * An index outside that range makes the list throw IndexOutOfBoundsException.
     */
    @JobResult
    public IMeasurementValue getMeasurementValue(int index)
    {
        return measurementValueList.get(index);
    }
}
