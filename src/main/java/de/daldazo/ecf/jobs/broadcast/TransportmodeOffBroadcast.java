/*
 * Takes ECUs out of transport mode by one of two paths, chosen by isVAS6154 from the base job. On
 * that path it starts hex service 0x03, waits, and cancels it. It sets OKAY only when the service
 * started and the thread was not interrupted. Otherwise it sends two fixed CAN frames
 * synchronously. It shares no link state with the mute jobs and returns no responses.
 */
package de.daldazo.ecf.jobs.broadcast;

import de.daldazo.ecf.runtime.generic.EcuComDiagRequest;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComHexService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransportmodeOffBroadcast extends AbstractBroadcastJob implements IEcuComMcdJob {

	private static final Log LOG = LogFactory.getLog(TransportmodeOffBroadcast.class);

	private static final String JOB_SHORT_NAME = "TransportmodeOffBroadcast";
	private static final String JOB_LONG_NAME = "Turn Transportmode Off per Broadcast";
	private static final String JOB_DESC = "Dieser Job versetzt mittels TP 2.0 Broadcast alle Steuergeräte in den Normalmodus.";

	private static final String REQUEST_SHORT_NAME = "Req_" + JOB_SHORT_NAME;
	private static final String REQUEST_LONG_NAME = "Request " + JOB_LONG_NAME;
	private static final String REQUEST_DESC = "Request zum Ausschalten des Transportmodus per Broadcast gemäß TP2.0 Anhang.";

	/**
	 * The payloads differ only in the last two bytes. Compared with the mute jobs the tails are
	 * swapped: here the first payload ends in -86.
	 */
	private static final byte[] BC_PDU_1 = new byte[] { -2, 35, 59, 0, 0, -86, -86 };
	private static final byte[] BC_PDU_2 = new byte[] { -2, 35, 59, 0, 0, 85, 85 };

	private EcuComDiagRequest diagRequest = null;

	public TransportmodeOffBroadcast(final IAbstractEcuComDiagLogicalLink parentLogicalLink, final IEcuComMcdServer mcdServer)
			throws EcuComException {
		super(parentLogicalLink, mcdServer);

		diagRequest = new EcuComDiagRequest(REQUEST_SHORT_NAME, REQUEST_LONG_NAME, REQUEST_DESC);
	}


	@Override
	public List<IEcuComDiagResponse> executeJobSync() {

		final List<IEcuComDiagResponse> ecuComDiagResponses = new ArrayList<IEcuComDiagResponse>();
		resetLastError();
		// The status stays 2 on the frame path, on a failed start, and on an interrupted wait.
		setJobStatusCode(2);

		boolean isVAS6154 = isVAS6154();

		if (isVAS6154) {
			final byte [] pdu = new byte[] { 0x03 };
			IEcuComHexService service = getParentLogicalLink().createEcuComHexService();
			service.executeServiceAsync(pdu);
			// A status other than OKAY skips the wait and the cancel and leaves the status at 2.
			if (service.getServiceStatusCode() == EcuComErrors.OKAY)
			{
				LOG.info("SERVICE 3 erfolgreich gestartet");

				try {
					// Unlike the mute-on service, this one runs for only one second before it is
					// cancelled. An interrupt prints a stack trace and keeps the interrupt flag;
					// the cancel still follows, but the status stays 2.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}

				service.cancel();
				LOG.info("SERVICE 3 abgebrochen");
				// isInterrupted reads the flag restored in the catch without clearing it, so the
				// caller still sees the interrupt.
				if (!Thread.currentThread().isInterrupted()) {
					setJobStatusCode(EcuComErrors.OKAY);
				}
			}
			else
			{
				LOG.fatal("Ausführung des Broadcast-Services '0x03' fehlgeschlagen.");
			}
		} else {

			final List<CanBroadcastMsg> msgs = new ArrayList<CanBroadcastMsg>();
			// Payload 1 goes with second argument 3 and payload 2 with 2. Both frames use 40000 as
			// the third argument, and their fourth arguments are 0 and 20000.
			CanBroadcastMsg msg = new CanBroadcastMsg(0x200, 3, 40000, 0, BC_PDU_1.length, BC_PDU_1);
			CanBroadcastMsg msg2 = new CanBroadcastMsg(0x200, 2, 40000, 20000, BC_PDU_2.length, BC_PDU_2);

			msgs.add(msg);
			msgs.add(msg2);
			// Blocks with 500 as the extra argument; the status is not changed on this path.
			sendCanFramesSync(msgs, 500);
		}

		// Always empty and unmodifiable.
		return Collections.unmodifiableList(ecuComDiagResponses);
	}

	@Override
	public String getDescription() {
		return JOB_DESC;
	}

	@Override
	public String getLongName() {
		return JOB_LONG_NAME;
	}

	@Override
	public IEcuComDiagRequest getRequest() throws EcuComException {
		return diagRequest;
	}

	@Override
	public String getShortName() {
		return JOB_SHORT_NAME;
	}
}
