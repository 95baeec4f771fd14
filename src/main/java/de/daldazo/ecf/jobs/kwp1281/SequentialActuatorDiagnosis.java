/*
 * Runs a state-dependent actuator test that repeated calls step through with a control value: 1
 * starts it, 2 and 3 advance it and 4 stops it. Start disables frame concatenation on the link,
 * and Stop re-enables it, reads fault codes and waits two seconds. Controls 1 to 3 send the
 * SequentialActuatorDiagnosis service and update the actuator code and test status from the kind
 * of answer received. The test status field persists across calls, so getActuatorTestStatus
 * reports the value set by the last step that changed it.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.ecf.services.kwp1281.SequentialActuatorDiagnosis.AnswerContent;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISequentialActuatorDiagnosis;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SequentialActuatorDiagnosis extends EcuComJobKWP1281 implements ISequentialActuatorDiagnosis {

	private static final Log LOG = LogFactory.getLog(SequentialActuatorDiagnosis.class);

	/**
	 * The actuator code is reset to 0 on each call and set only when an answer carries an
	 * actuator.
	 */
	private int actuatorCode;
	private int actuatorTestStatus;

	protected SequentialActuatorDiagnosis(EcuComDiagLogicalLinkKWP1281 myParent) throws EcuComException {
		super(myParent);

		actuatorCode = 0;
		// The test status starts at 2, the same value set whenever a step resets the test.
		actuatorTestStatus = 2;
	}
	
	@Override
	public boolean isStateDependend() {
		return true;
	}

	@Override
	public int getControlParameterIndex() {
		// Index 0 selects control, the only argument of executeSync.
		return 0;
	}

	@Override
	public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates() {
		Map<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();
		
		map.put(1, SpecialDiagnosticState.START);
		map.put(2, SpecialDiagnosticState.INTERMEDIATE);
		// Controls 2 and 3 both map to INTERMEDIATE.
		map.put(3, SpecialDiagnosticState.INTERMEDIATE);
		map.put(4, SpecialDiagnosticState.STOP);
		return map;
	}

	public void executeSync(int control) {
		if (JobLogger.isActive()) {
			LOG.info("JOB: SequentialActuatorDiagnosis");
			LOG.info("   Argument 'control' = " + control);
		}
		
		de.daldazo.ecf.services.kwp1281.SequentialActuatorDiagnosis sad = null;

		actuatorCode = 0;
		setJobStatusCode(EcuComErrors.OKAY);

		switch (control) {
			case 1 : // Start
				// Concatenation stays disabled across the following intermediate calls until a
				// Stop call enables it again.
				getLogicalLink().getComParams().setStringComParamX("CP_EnableConcatenation", "Disabled");
				break;
			case 3 : // Intermediate
				// continue
			case 2 : // Intermediate
				break;
			case 4 : // Stop
			{	
				getLogicalLink().getComParams().setStringComParamX("CP_EnableConcatenation", "Enabled");
				
				de.daldazo.ecf.services.kwp1281.ReadDTC readDTC;
				try {
					readDTC = (de.daldazo.ecf.services.kwp1281.ReadDTC) this.getLogicalLink()
							.createEcuComService("ReadDTC");
				} catch (EcuComException e) {
					LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
					LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
					setJobStatusCode(3);
					setJobStatus();
					return;
				}
				// The fault-code read's status is not checked, so Stop reports OKAY unless service
				// creation failed.
				readDTC.executeSync();
	
				// After the fault codes are read, the call blocks for 2000 ms before marking the
				// test finished.
				int duration = 2000; // wait 2 seconds
				FrameworkUtils.sleep(duration);
	
				actuatorCode = 0;
				actuatorTestStatus = 3; // finished
				setJobStatus();
	
				return;
			}
			default :
				// Any control outside 1 to 4 gives status 5 before any service is created.
				setJobStatusCode(5);
				setJobStatus();
				return;
		}

		try {
			sad = (de.daldazo.ecf.services.kwp1281.SequentialActuatorDiagnosis) this.getLogicalLink()
					.createEcuComService("SequentialActuatorDiagnosis");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			setJobStatus();
			return;
		}

		sad.executeSync();
		// The service status is taken first, and the answer kind below may overwrite it.
		setJobStatusCode(sad.getServiceStatusCode());

		switch (sad.getAnswerContent()) {

			// A NACK on Start sets status 0x2001; on control 2 or 3 it sets test status 2 and
			// clears the code.
			case AnswerContent.RECEIVED_NACK :
				if (control == 1) {
					setJobStatusCode(0x2001);
				} else if ((control == 3) || (control == 2)) {
					actuatorTestStatus = 2;
					actuatorCode = 0;
				}
				break;

			// An ACK counts as job status 2 on controls 1 and 2, but on control 3 it sets test
			// status 2 with no actuator.
			case AnswerContent.RECEIVED_ACK :
				if ((control == 1) || (control == 2)) {
					setJobStatusCode(2);
				} else if (control == 3) {
					actuatorTestStatus = 2;
					actuatorCode = 0;
				}
				break;

			// An F5 answer carries an actuator code. Code 0x04ab sets test status 2 and sends the
			// service once more without reading that answer; any other code sets test status 1.
			case AnswerContent.RECEIVED_F5 :
				actuatorCode = sad.getActuatorCode();
				if (actuatorCode == 0x04ab) {
					// in this case the diagnosis has to be reset!
					actuatorTestStatus = 2;
					sad.executeSync();
				} else {
					actuatorTestStatus = 1;
				}
				break;

			// A 00 answer on control 2 sets test status 4; any other unlisted answer on controls 1
			// to 3 sets job status 2.
			default :
				if ((sad.getAnswerContent() == AnswerContent.RECEIVED_00 && (control == 2))) {
					actuatorTestStatus = 4;
					actuatorCode = 0;
				} else if (control == 4) {
					// if (control = 4) then dont act!
				} else {
					setJobStatusCode(2);
				}
				break;
		}

		setJobStatus();
	}

	@JobResult
	public int getActuatorCode() {
		return this.actuatorCode;
	}

	@JobResult
	public int getActuatorTestStatus() {
		return this.actuatorTestStatus;
	}
}
