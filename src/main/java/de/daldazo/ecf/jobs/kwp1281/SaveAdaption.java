/*
 * Runs a job that checks its arguments, writes a value to an adaption channel and keeps the
 * channel and value that the SaveAdaption service returns. The fingerprint string is parsed into a
 * Fingerprint1281, which must be valid before the channel and value ranges are checked. Each
 * failed check sets its own status code and returns before any service is created.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.internal.Fingerprint1281;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISaveAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISpecialSaveAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveAdaption extends EcuComJobKWP1281 implements ISaveAdaption, ISpecialSaveAdaption {

	private static final Log LOG = LogFactory.getLog(SaveAdaption.class);

	/**
	 * Both results are cleared at the start of every call, so they read 0 after any failure.
	 */
	private int adaptionChannel = 0;
	private int adaptionValue = 0;

	protected SaveAdaption(EcuComDiagLogicalLinkKWP1281 myParent) throws EcuComException {
		super(myParent);
	}

	public void executeSync(String fingerprintString, int channelNumber, int channelValue) {

		if (JobLogger.isActive()) {
			LOG.info("JOB: SaveAdaption");
			LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
			LOG.info("   Argument 'channelNumber' = " + channelNumber);
			LOG.info("   Argument 'channelValue' = " + channelValue);
		}

		this.adaptionChannel = 0;
		this.adaptionValue = 0;

		// The status is published as OKAY first, then published again by whichever path ends the
		// call.
		setJobStatusCode(EcuComErrors.OKAY);
		setJobStatus();

		Fingerprint1281 fp = new Fingerprint1281(fingerprintString);

		if (!fp.isValid()) {
			setJobStatusCode(5);
			setJobStatus();
			return;
		}

		// Channel must fit one byte and value two bytes; for example channel 300 gives status 6
		// and value 70000 gives status 7. The checks run in order, so an invalid fingerprint gives
		// 5 even when a range is also wrong.
		if ((channelNumber < 0) || (channelNumber > 255)) {
			setJobStatusCode(6);
			setJobStatus();
			return;
		}

		if ((channelValue < 0) || (channelValue > 65535)) {
			setJobStatusCode(7);
			setJobStatus();
			return;
		}

		de.daldazo.ecf.services.kwp1281.SaveAdaption saveAdaption;
		try {
			saveAdaption = (de.daldazo.ecf.services.kwp1281.SaveAdaption) this.getLogicalLink().createEcuComService("SaveAdaption");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			setJobStatus();
			return;
		}

		saveAdaption.executeSync(fp, channelNumber, channelValue);

		setJobStatusCode(saveAdaption.getServiceStatusCode());

		// Channel and value are taken from the service's reply, not from the arguments, and are
		// stored only on OKAY.
		if (getJobStatusCode() == EcuComErrors.OKAY) {
			this.adaptionChannel = saveAdaption.getAdaptionChannel();
			this.adaptionValue = saveAdaption.getAdaptionValue();
		}

		setJobStatus();
	}

	@JobResult
	public int getAdaptionChannel() {
		return this.adaptionChannel;
	}

	@JobResult
	public int getAdaptionValue() {
		return this.adaptionValue;
	}

}
