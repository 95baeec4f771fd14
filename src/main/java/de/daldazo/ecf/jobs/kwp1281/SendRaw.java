/*
 * Runs a job that sends a caller-supplied byte frame through the SendRaw service and keeps the
 * bytes the service returns for getData. When job logging is active the frame is logged as hex,
 * and it is passed on unchecked. The job status is 3 if the service cannot be created and
 * otherwise mirrors the service status.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISendRaw;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendRaw extends EcuComJobKWP1281 implements ISendRaw {

	private static final Log LOG = LogFactory.getLog(SendRaw.class);
	
	/**
	 * Holds the reply of the last successful send; it is null before one and unchanged by a failed
	 * call.
	 */
	private byte[] data;

	protected SendRaw(EcuComDiagLogicalLinkKWP1281 myParent) throws EcuComException {
		super(myParent);
	}

	public void executeSync(byte[] sendData) {
		if (JobLogger.isActive()) {
			LOG.info("JOB: SendRaw");
			LOG.info("   Argument 'sendData' = " + FrameworkUtils.byteArrayToHexStringWithSpaces(sendData));
		}
		
		de.daldazo.ecf.services.kwp1281.SendRaw sendRaw;
		try {
			sendRaw = (de.daldazo.ecf.services.kwp1281.SendRaw) this.getLogicalLink().createEcuComService("SendRaw");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			setJobStatus();
			return;
		}

		sendRaw.executeSync(sendData);
		setJobStatusCode(sendRaw.getServiceStatusCode());

		// Only an OKAY service status replaces the stored reply.
		if (sendRaw.getServiceStatusCode() == EcuComErrors.OKAY) {
			this.data = sendRaw.getData();
		}

		setJobStatus();
	}

	@JobResult
	public byte[] getData() {
		return this.data;
	}

}
