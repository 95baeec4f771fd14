/*
 * Variant of the TestAdaption job with its own executeSync that keeps no cyclic state. It resets
 * results through resetResults and applies the same range checks and status codes. Each request
 * runs through the inherited doTestAdaption and its cached service. START and STOP rewrite the
 * link's tester present parameters as in the parent.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.ComParams;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ITestAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.TestAdaptionControls1281;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestAdaptionEZE1A4AU extends TestAdaption implements ITestAdaption
{
	private static final Log LOG = LogFactory.getLog(TestAdaptionEZE1A4AU.class);

	protected TestAdaptionEZE1A4AU(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException
	{
		super(parentLogicalLink);
	}

	@Override
	public void executeSync(int channelNumber,
			int channelValue,
			int control
							)
	{
		if(JobLogger.isActive())
		{
			LOG.info("JOB: TestAdaptionEZE1A4AU");
			LOG.info("   Argument 'channelNumber' = " + channelNumber);
			LOG.info("   Argument 'channelValue' = " + channelValue);
			LOG.info("   Argument 'control' = " + TestAdaptionControls1281.toString(control));
		}

		resetResults();

		setJobStatusCode(EcuComErrors.OKAY);
		setJobStatus();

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

		ComParams comParams = this.getLogicalLink().getComParams();

		switch (control)
		{
		// STOP
		case TestAdaptionControls1281.STOP:
			LOG.info("TesterPresent restaurieren");
			// 9 is the same one-byte message the parent restores; this STOP leaves the parent's
			// cyclic flag alone, which only the parent's executeSync sets.
			byte[] testerPresentNormal = {9};
			comParams.setBytefieldComParamX("CP_TesterPresentMessage", testerPresentNormal);
			setJobStatusCode(EcuComErrors.OKAY);
			setJobStatus();
			break;

		case TestAdaptionControls1281.NOT_STATE_BOUND: // NICHT_ZUSTANDSBEHAFTET
		// Same call as NOT_STATE_BOUND, so the parent's stored channel 50 value is never used.
		case TestAdaptionControls1281.INTERMEDIATE:
			doTestAdaption(channelNumber, channelValue);
			break;

		// START
		case TestAdaptionControls1281.START: // krit. Phase
			LOG.info("Disable TesterPresent-Handling");
			comParams.setStringComParamX("CP_TesterPresentHandling", "Disabled");

			doTestAdaption(channelNumber, channelValue);

			LOG.info("TesterPresent austauschen");
			byte[] testerPresentSpecial = new byte[4];
			testerPresentSpecial[0] = 0x22;
			testerPresentSpecial[1] = (byte)channelNumber;
			// The message carries the caller's channelValue, not the returned value, and is
			// installed even if the test failed; channel 3 and value 0x0102 give {0x22, 0x03,
			// 0x01, 0x02}.
			testerPresentSpecial[2] = (byte)(channelValue >> 8);
			testerPresentSpecial[3] = (byte)(channelValue);
			comParams.setBytefieldComParamX("CP_TesterPresentMessage", testerPresentSpecial);

			LOG.info("Enable TesterPresent-Handling");
			comParams.setStringComParamX("CP_TesterPresentHandling", "Enabled");
			break;

		default:
			// Unknown control values give status 7, as in the parent.
			setJobStatusCode(7);
			setJobStatus();
			break;
		}
	}


}
