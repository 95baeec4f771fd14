/*
 * Turns broadcast muting off, and picks one of two paths by what isVAS6154 from the base job
 * reports. On that path it first cancels any mute service that MuteOnBroadcast stored on the
 * shared broadcast link. It then starts hex service 0x05, lets it run for one second and cancels
 * it. Otherwise it stops frames still being sent asynchronously and sends five fixed CAN frames
 * synchronously. The outcome is reported only through the job status code.
 */
package de.daldazo.ecf.jobs.broadcast;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkBroadcast;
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

public class MuteOffBroadcast extends AbstractBroadcastJob implements IEcuComMcdJob {

	private static final Log LOG = LogFactory.getLog(MuteOffBroadcast.class);

	private static final String JOB_SHORT_NAME = "MuteOffBroadcast";
	private static final String JOB_LONG_NAME = "Mute Off Broadcast On TP2.0 ECUs";
	private static final String JOB_DESC = "Dieser Job schaltet mittels TP 2.0 Broadcast alle Steuergeräte unstumm.";

	private static final String REQUEST_SHORT_NAME = "Req_" + JOB_SHORT_NAME;
	private static final String REQUEST_LONG_NAME = "Request Mute Off per Broadcast";
	private static final String REQUEST_DESC = "Request Mute Off per Broadcast gemäß TP2.0 Anhang.";

	/**
	 * The two payloads differ only in their last two bytes; the frames below alternate them,
	 * starting and ending with the first.
	 */
	private static final byte[] BC_PDU_1 = new byte[] { -2, 35, 40, 0, 0, 85, 85 };
	private static final byte[] BC_PDU_2 = new byte[] { -2, 35, 40, 0, 0, -86, -86 };

	/**
	 * Built once in the constructor and handed out unchanged by getRequest; executeJobSync does
	 * not use it.
	 */
	private EcuComDiagRequest diagRequest = null;

	public MuteOffBroadcast(final IAbstractEcuComDiagLogicalLink parentLogicalLink, final IEcuComMcdServer mcdServer)
			throws EcuComException {
		super(parentLogicalLink, mcdServer);

		diagRequest = new EcuComDiagRequest(REQUEST_SHORT_NAME, REQUEST_LONG_NAME, REQUEST_DESC);
	}


	@Override
	public List<IEcuComDiagResponse> executeJobSync() {

		final List<IEcuComDiagResponse> ecuComDiagResponses = new ArrayList<IEcuComDiagResponse>();
		resetLastError();
		// The status starts at 2 and becomes OKAY only when the hex service starts and is
		// cancelled.
		setJobStatusCode(2);

		boolean isVAS6154 = isVAS6154();

		if (isVAS6154) {
			// stop a still running mute-on service first
			IEcuComHexService muteService = ((EcuComDiagLogicalLinkBroadcast)getParentLogicalLink()).getMuteService();
			// Null means no mute-on service is stored. Clearing the field after the cancel means a
			// second run finds nothing left to cancel.
			if (muteService != null)
			{
				muteService.cancel();
				((EcuComDiagLogicalLinkBroadcast)getParentLogicalLink()).setMuteService(null);
				LOG.info("SERVICE 4 abgebrochen");
			}

			final byte[] pdu = new byte[] { 0x05 };
			IEcuComHexService service = getParentLogicalLink().createEcuComHexService();
			service.executeServiceAsync(pdu);
			// On any status other than OKAY there is no wait and no cancel, and the job status
			// stays 2.
			if (service.getServiceStatusCode() == EcuComErrors.OKAY)
			{
				LOG.info("SERVICE 5 erfolgreich gestartet");

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// The flag is restored for the caller, and the cancel and the OKAY status
					// below still follow.
					Thread.currentThread().interrupt();
				}

				service.cancel();
				LOG.info("SERVICE 5 abgebrochen");
				setJobStatusCode(EcuComErrors.OKAY);
			}
			else
			{
				LOG.fatal("Ausführung des Broadcast-Services '0x05' fehlgeschlagen.");
			}
		} else {


			// Frames that MuteOnBroadcast left sending asynchronously are stopped before the
			// unmute frames go out.
			stopAsyncCanFrames( );
			final List<CanBroadcastMsg> msgs = new ArrayList<CanBroadcastMsg>();
			// Each frame shares the first three arguments. The fourth argument steps 0, 20000,
			// 40000, 60000, 80000, and the payload alternates 1, 2, 1, 2, 1.
			CanBroadcastMsg msg = new CanBroadcastMsg(0x200, 1, 1000000, 0, BC_PDU_1.length, BC_PDU_1);
			msgs.add(msg);
			msg = new CanBroadcastMsg(0x200, 1, 1000000, 20000, BC_PDU_2.length, BC_PDU_2);
			msgs.add(msg);
			msg = new CanBroadcastMsg(0x200, 1, 1000000, 40000, BC_PDU_1.length, BC_PDU_1);
			msgs.add(msg);
			msg = new CanBroadcastMsg(0x200, 1, 1000000, 60000, BC_PDU_2.length, BC_PDU_2);
			msgs.add(msg);
			msg = new CanBroadcastMsg(0x200, 1, 1000000, 80000, BC_PDU_1.length, BC_PDU_1);
			msgs.add(msg);

			sendCanFramesSync(msgs, 200);
		}

		// Nothing is ever added, so the caller gets an empty list that cannot be changed.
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
