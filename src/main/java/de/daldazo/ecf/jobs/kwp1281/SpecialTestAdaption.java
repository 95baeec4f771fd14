/*
 * Runs a KWP1281 adaption test that needs a fingerprint, either as a single request or as a
 * START/INTERMEDIATE/STOP sequence chosen by control. executeSync checks the channel, the value
 * and the fingerprint, and turns the value into a help code through the fingerprint.
 * doSpecialTestAdaption sends that code through a new SpecialTestAdaption service and copies
 * channel, value and measurement values into the result fields. START and STOP also rewrite the
 * link's tester present parameters. The value the ECU returned on a successful START is kept so
 * later INTERMEDIATE calls resend it.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.internal.Fingerprint1281;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.ComParams;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.ecf.utils.measurementvalue.MeasurementValues;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISpecialTestAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.TestAdaptionControls1281;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpecialTestAdaption extends EcuComJobKWP1281 implements ISpecialTestAdaption
{
	private static final Log LOG = LogFactory.getLog(SpecialTestAdaption.class);

	private int adaptionChannel;
	private int adaptionValue;
	/**
	 * Value returned on the last START, resent by INTERMEDIATE while isCyclicTestAdaption is set;
	 * executeSync resets neither, so both persist until STOP or another START.
	 */
	private int lastAdaptionValue;
	private List<IMeasurementValue> measurementValueList;
	private boolean isCyclicTestAdaption = false;

	/**
	* Konstruktor, Instanziieren des ECOM-Jobs: SpecialTestAdaption
	*
	* @param parentLogicalLink private Link zum logischen Link
	**/
	protected SpecialTestAdaption(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException
	{
		super(parentLogicalLink);

		adaptionChannel = 0;
		adaptionValue = 0;
		lastAdaptionValue = 0;
		measurementValueList = new ArrayList<IMeasurementValue>();
		isCyclicTestAdaption = false;
	}

	/**
	 * @see de.daldazo.ecf.jobs.kwp1281.EcuComJobKWP1281#isStateDependend()
	 */
	@Override
	public boolean isStateDependend()
	{
		return true;
	}

	/**
	 * @see de.daldazo.ecf.jobs.kwp1281.EcuComJobKWP1281#getControlParameterIndex()
	 */
	@Override
	public int getControlParameterIndex()
	{
		// Matches the zero-based position of control in executeSync, after fingerprintString,
		// channelNumber and channelValue.
		return 3;
	}

	/**
	 * @see de.daldazo.ecf.jobs.kwp1281.EcuComJobKWP1281#getSpecialDiagnosticStates()
	 */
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

	/**
	* Teste Kanal / Start des ECOM-Jobs: SpecialTestAdaption
	*
	* @param fingerprintString - FD Erkennung und FDP 
	* @param channelNumber - AnpassKanal des Steuergeraetes
	* @param channelValue - Zu pruefender Anpasswert
	* @param control - Steuerungskonstante
	**/
	public void executeSync(String fingerprintString,
							int channelNumber,
							int channelValue,
							int control
							)
	{
		if(JobLogger.isActive())
		{
			LOG.info("JOB: SpecialTestAdaption");
			LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
			LOG.info("   Argument 'channelNumber' = " + channelNumber);
			LOG.info("   Argument 'channelValue' = " + channelValue);
			LOG.info("   Argument 'control' = " + control);
		}

		// Results are reset before any check, so a rejected call reports channel 0, value 0 and no
		// measurement values.
		adaptionChannel = 0;
		adaptionValue = 0;
		measurementValueList.clear();

		setJobStatusCode(EcuComErrors.OKAY);
		setJobStatus();

		LOG.info("fingerprint=<" + fingerprintString + "> channelNumber=<" + channelNumber + "> channelValue=<" + channelValue + "> control=<" + TestAdaptionControls1281.toString(control) + ">");

		// Channel must fit one byte and value two bytes, as they are packed into the tester
		// present message; failures give status 6 or 7, and an invalid fingerprint gives 5.
		if (channelNumber < 0 || channelNumber > 255)
		{
			setJobStatusCode(6);
			setJobStatus();
			return;
		}

		if (channelValue < 0 || channelValue > 65535)
		{
			setJobStatusCode(7);
			setJobStatus();
			return;
		}

		Fingerprint1281 fingerprint = new Fingerprint1281(fingerprintString);
		if (!fingerprint.isValid()) {
			setJobStatusCode(5);
			setJobStatus();
			return;
		}

		// The ECU receives this help code, not channelValue, except on a cyclic INTERMEDIATE call.
		int helpCode = fingerprint.getHelpCode(channelValue);
		ComParams comParams = getLogicalLink().getComParams();

		switch (control)
		{
		// STOP
		case TestAdaptionControls1281.STOP:
			isCyclicTestAdaption = false;
			LOG.info("TesterPresent restaurieren");
			// STOP only restores the one-byte message and ends the cyclic state; nothing is sent
			// to the ECU and the handling setting is left as it is.
			byte[] testerPresentNormal = { 0x09 };
			comParams.setBytefieldComParamX("CP_TesterPresentMessage", testerPresentNormal);

			setJobStatusCode(EcuComErrors.OKAY);
			setJobStatus();
			break;

		case TestAdaptionControls1281.NOT_STATE_BOUND: // NICHT_ZUSTANDSBEHAFTET
			doSpecialTestAdaption(channelNumber, helpCode);
			break;

		// START
		case TestAdaptionControls1281.START: // krit. Phase
			LOG.info("Disable TesterPresent-Handling");
			comParams.setStringComParamX("CP_TesterPresentHandling", "Disabled");

			doSpecialTestAdaption(channelNumber, helpCode);
			// A failed START leaves adaptionValue at the 0 set above, so lastAdaptionValue becomes
			// 0 and the cyclic state stays off.
			isCyclicTestAdaption = (this.getJobStatusCode() == EcuComErrors.OKAY);
			lastAdaptionValue = adaptionValue;

			if (this.getJobStatusCode() == EcuComErrors.OKAY) {
								LOG.info("TesterPresent austauschen");
				// Built only after an OKAY START as 0x22, channel, then the returned value high
				// byte first; channel 12 and value 0x1234 give {0x22, 0x0C, 0x12, 0x34}.
				byte[] testerPresentSpecial = new byte[4];
				testerPresentSpecial[0] = 0x22;
				testerPresentSpecial[1] = (byte)channelNumber;
				testerPresentSpecial[2] = (byte)(lastAdaptionValue >> 8);
				testerPresentSpecial[3] = (byte)(lastAdaptionValue);

				comParams.setBytefieldComParamX("CP_TesterPresentMessage", testerPresentSpecial);
			}
			// Reached whether or not START succeeded, so handling is re-enabled on every START
			// path.
			LOG.info("Enable TesterPresent-Handling");
			comParams.setStringComParamX("CP_TesterPresentHandling", "Enabled");
			break;

		case TestAdaptionControls1281.INTERMEDIATE: // INTERMEDIATE, weitere Stellenwertte
			// While cyclic, the ECU's value from START is sent again and channelValue is ignored.
			if (isCyclicTestAdaption) {
					LOG.info("Test mit Anpasswert vom ECU.");
					doSpecialTestAdaption(channelNumber, lastAdaptionValue);
					
			} else {
				
				doSpecialTestAdaption(channelNumber, helpCode);
			}
			
			break;
		default:
			// Any other control value gives status 8.
			setJobStatusCode(8);
			setJobStatus();
			break;
		}
	}

	private void doSpecialTestAdaption(int channelNumber, int channelValue) {
		de.daldazo.ecf.services.kwp1281.SpecialTestAdaption specialTestAdaption;
		try
		{
			// A new service is created on every call; if creation fails the job gets status 3 and
			// the results stay as reset.
			specialTestAdaption = (de.daldazo.ecf.services.kwp1281.SpecialTestAdaption)(getLogicalLink().createEcuComService("SpecialTestAdaption"));
		}
		catch (EcuComException e)
		{
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			setJobStatus();
			return;
		}

		specialTestAdaption.executeSync(channelNumber, channelValue);
		setJobStatusCode(specialTestAdaption.getServiceStatusCode());
		if (this.getJobStatusCode() == EcuComErrors.OKAY) {

			adaptionChannel = specialTestAdaption.getAdaptionChannel();
			adaptionValue = specialTestAdaption.getAdaptionValue();

			if (specialTestAdaption.getMeasurementValueCount() > 0)
			{
				MeasurementValues measurementValues = new MeasurementValues();
				// Values are computed starting at 1 from the raw buffer, using parameter tables
				// when the service has them; with a count of 0 the list stays as cleared in
				// executeSync.
				if (specialTestAdaption.isMeasurementParameterTables()) {
					measurementValueList = measurementValues.computeMeasurementValues(1, specialTestAdaption.getMeasurementValueCount(), specialTestAdaption.getMeasurementValueBuffer(), specialTestAdaption.getMeasurementParameterTables());
				} else {
					measurementValueList = measurementValues.computeMeasurementValues(1, specialTestAdaption.getMeasurementValueCount(), specialTestAdaption.getMeasurementValueBuffer());
				}
			}
		}

		setJobStatus();
	}

	/**								JOB Stempling									**/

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
		// Valid indexes run from 0 to getResultSets() - 1; others make the list throw
		// IndexOutOfBoundsException.
		return measurementValueList.get(index);
	}

}
