/*
 * Runs a KWP1281 adaption test without a fingerprint, as a single request or as a
 * START/INTERMEDIATE/STOP sequence chosen by control. executeSync checks channel and value ranges.
 * doTestAdaption then passes them to a TestAdaption service that is created once and kept, and
 * copies channel, value and measurement values into the result fields. START disables tester
 * present handling, runs the test, installs a four-byte message built from channel and returned
 * value, and re-enables handling; STOP restores the one-byte message. For channel 50 the value
 * from a successful START is kept and resent by INTERMEDIATE calls.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.ecf.utils.measurementvalue.MeasurementValues;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ITestAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.TestAdaptionControls1281;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestAdaption extends EcuComJobKWP1281 implements ITestAdaption
{
	private static final Log LOG = LogFactory.getLog(TestAdaption.class);

	private int adaptionChannel;
	private int adaptionValue;
	/**
	 * Written only on a START for channel 50 and reset neither by executeSync nor by resetResults,
	 * so it lasts until the next such START.
	 */
	private int lastAdaptionValueChannel50;
	private List<IMeasurementValue> measurementValueList;
	private boolean isCyclicTestAdaption = false;
	/**
	 * Created lazily by the first doTestAdaption and reused afterwards; if creation throws it
	 * stays null and the next call tries again.
	 */
	private de.daldazo.ecf.services.kwp1281.TestAdaption testAdaption = null;

	protected TestAdaption(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException
	{
		super(parentLogicalLink);
		adaptionChannel = 0;
		adaptionValue = 0;
		lastAdaptionValueChannel50 = 0;
		measurementValueList = new ArrayList<IMeasurementValue>();
		isCyclicTestAdaption = false;
	}

	@Override
	public boolean isStateDependend()
	{
		return true;
	}

	@Override
	public int getControlParameterIndex()
	{
		// Zero-based position of control among the executeSync parameters.
		return 2;
	}

	@Override
	public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates()
	{
		Map<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();

		map.put(TestAdaptionControls1281.START, SpecialDiagnosticState.START);
		map.put(TestAdaptionControls1281.INTERMEDIATE, SpecialDiagnosticState.INTERMEDIATE);
		map.put(TestAdaptionControls1281.STOP, SpecialDiagnosticState.STOP);
		map.put(TestAdaptionControls1281.NOT_STATE_BOUND, SpecialDiagnosticState.NOT_STATE_BOUND);

		return map;
	}

	public void executeSync(int channelNumber, int channelValue
							, int control
							)
	{
		if(JobLogger.isActive())
		{
			LOG.info("JOB: TestAdaption");
			LOG.info("   Argument 'channelNumber' = " + channelNumber);
			LOG.info("   Argument 'channelValue' = " + channelValue);
			LOG.info("   Argument 'control' = " + TestAdaptionControls1281.toString(control));
		}

		adaptionChannel = 0;
		adaptionValue = 0;
		measurementValueList.clear();

		setJobStatusCode(EcuComErrors.OKAY);
		setJobStatus();

		// Status is 5 for a bad channel, 6 for a bad value and 7 for an unknown control.
		if (channelNumber < 0 || channelNumber > 255)
		{
			setJobStatusCode(5);
			setJobStatus();
			return;
		}

		if (channelValue < 0 || channelValue > 65535)
		{
			setJobStatusCode(6);
			setJobStatus();
			return;
		}

		switch (control)
		{
		// STOP
		case TestAdaptionControls1281.STOP:
			isCyclicTestAdaption = false;
			LOG.info("TesterPresent restaurieren");
			byte[] testerPresentNormal = { 0x09 };
			this.getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage", testerPresentNormal);

			setJobStatusCode(EcuComErrors.OKAY);
			setJobStatus();
			break;

		case TestAdaptionControls1281.NOT_STATE_BOUND: // NICHT_ZUSTANDSBEHAFTET
			doTestAdaption(channelNumber, channelValue);
			break;

		// START
		case TestAdaptionControls1281.START: // krit. Phase

			LOG.info("Disable TesterPresent-Handling");
			this.getLogicalLink().getComParams().setStringComParamX("CP_TesterPresentHandling", "Disabled");

			doTestAdaption(channelNumber, channelValue);
			// A failed START still installs the special message below, built from the
			// adaptionValue the reset left at 0, for example {0x22, channel, 0x00, 0x00}, while
			// the cyclic state stays off.
			isCyclicTestAdaption = (getJobStatusCode() == EcuComErrors.OKAY);
			if (channelNumber == 50) {
				lastAdaptionValueChannel50 = adaptionValue;
			}
			
			LOG.info("TesterPresent austauschen");
			byte[] testerPresentSpecial = new byte[4];
			testerPresentSpecial[0] = 0x22;
			testerPresentSpecial[1] = (byte)channelNumber;
			if (channelNumber == 50) {
				testerPresentSpecial[2] = (byte)(lastAdaptionValueChannel50 >> 8);
				testerPresentSpecial[3] = (byte)(lastAdaptionValueChannel50);	
			} else {
				testerPresentSpecial[2] = (byte)(adaptionValue >> 8);
				testerPresentSpecial[3] = (byte)(adaptionValue);
			}

			this.getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage", testerPresentSpecial);

			LOG.info("Enable TesterPresent-Handling");
			this.getLogicalLink().getComParams().setStringComParamX("CP_TesterPresentHandling", "Enabled");
			break;

		case TestAdaptionControls1281.INTERMEDIATE: // INTERMEDIATE, weitere Stellenwertte
			// Only channel 50 in cyclic state resends the stored ECU value; every other
			// INTERMEDIATE call sends channelValue as given.
			if (channelNumber == 50 && isCyclicTestAdaption) {
				LOG.info("Kanal 50: Test mit Anpasswert vom ECU.");
				doTestAdaption(channelNumber, lastAdaptionValueChannel50);
			} else {
				doTestAdaption(channelNumber, channelValue);
			}
			break;
		default:
			setJobStatusCode(7);
			setJobStatus();
			break;
		}
	}

	/**
	 * Clears only the per-call results and keeps the cyclic flag and the stored channel 50 value;
	 * subclasses call it because these fields are private.
	 */
	protected void resetResults()
	{
		adaptionChannel = 0;
		adaptionValue = 0;
		measurementValueList.clear();
	}

	protected void doTestAdaption(int channelNumber, int channelValue)
	{
		if (testAdaption == null) {
			try
			{
				testAdaption = (de.daldazo.ecf.services.kwp1281.TestAdaption)(getLogicalLink().createEcuComService("TestAdaption"));
			}
			catch (EcuComException e)
			{
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
		}
		
		// On a non-OKAY status the result fields keep their reset values; on OKAY measurement
		// values are computed from index 1, with parameter tables when the service reports them.
		testAdaption.executeSync(channelNumber, channelValue);
		setJobStatusCode(testAdaption.getServiceStatusCode());
		if (getJobStatusCode() == EcuComErrors.OKAY) {

			adaptionChannel = testAdaption.getAdaptionChannel();
			adaptionValue = testAdaption.getAdaptionValue();

			if (testAdaption.getMeasurementValueCount() > 0)
			{
				MeasurementValues measurementValues = new MeasurementValues();
				if (testAdaption.isMeasurementParameterTables()) {
					measurementValueList = measurementValues.computeMeasurementValues(1, testAdaption.getMeasurementValueCount(), testAdaption.getMeasurementValueBuffer(), testAdaption.getMeasurementParameterTables());
				} else {
					measurementValueList = measurementValues.computeMeasurementValues(1, testAdaption.getMeasurementValueCount(), testAdaption.getMeasurementValueBuffer());
				}
			}
		}

		setJobStatus();
	}

	/*********************************
	* JOB Stempling                 *
	*********************************/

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

	public int getResultSets()
	{
		return measurementValueList.size();
	}

	@JobResult
	public IMeasurementValue getMeasurementValue(int index)
	{
		// Valid indexes run from 0 to getResultSets() - 1.
		return measurementValueList.get(index);
	}


}
