/*
 * Turns broadcast muting on by one of two paths, chosen by isVAS6154 from the base job. On that
 * path it starts hex service 0x04 and leaves it running. It stores the service on the shared
 * broadcast link so that MuteOffBroadcast can cancel it later, which means this job must run
 * first. Otherwise it queues seven CAN frames for asynchronous sending and returns without waiting
 * for them. The result shows only in the job status code, and the returned list is empty.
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

public class MuteOnBroadcast extends AbstractBroadcastJob implements IEcuComMcdJob {

	private static final Log LOG = LogFactory.getLog(MuteOnBroadcast.class);

	private static final String JOB_SHORT_NAME = "MuteOnBroadcast";
	private static final String JOB_LONG_NAME = "Mute On Broadcast On TP2.0 ECUs";
	private static final String JOB_DESC = "Dieser Job schaltet mittels TP 2.0 Broadcast alle Steuergeräte stumm.";

	private static final String REQUEST_SHORT_NAME = "Req_" + JOB_SHORT_NAME;
	private static final String REQUEST_LONG_NAME = "Request Mute On per Broadcast";
	private static final String REQUEST_DESC = "Request Mute On per Broadcast gemäß TP2.0 Anhang.";

	/**
	 * These match the mute-off payloads except the fourth byte, which is 1 here instead of 0.
	 */
	private static final byte[] BC_PDU_1 = new byte[] { -2, 35, 40, 1, 0, 85, 85 };
	private static final byte[] BC_PDU_2 = new byte[] { -2, 35, 40, 1, 0, -86, -86 };

	private EcuComDiagRequest diagRequest = null;

	public MuteOnBroadcast(final IAbstractEcuComDiagLogicalLink parentLogicalLink, final IEcuComMcdServer mcdServer)
			throws EcuComException {
		super(parentLogicalLink, mcdServer);

		diagRequest = new EcuComDiagRequest(REQUEST_SHORT_NAME, REQUEST_LONG_NAME, REQUEST_DESC);
	}


	@Override
	public List<IEcuComDiagResponse> executeJobSync() {

		final List<IEcuComDiagResponse> ecuComDiagResponses = new ArrayList<IEcuComDiagResponse>();
		resetLastError();
		// The status stays 2 unless the hex service starts with OKAY.
		setJobStatusCode(2);

		boolean isVAS6154 = isVAS6154();

		if (isVAS6154) {
			final byte [] pdu = new byte[] { 0x04 };
			IEcuComHexService service = getParentLogicalLink().createEcuComHexService();
			service.executeServiceAsync(pdu);
			// On OKAY the service is not cancelled; it keeps running after this method returns.
			// The parent link must be an EcuComDiagLogicalLinkBroadcast, or the cast below throws
			// ClassCastException.
			if (service.getServiceStatusCode() == EcuComErrors.OKAY)
			{
				LOG.info("SERVICE 4 erfolgreich gestartet");
				((EcuComDiagLogicalLinkBroadcast)getParentLogicalLink()).setMuteService(service);
				setJobStatusCode(EcuComErrors.OKAY);
			}
			else
			{
				// On failure no new service is stored on the link and the status stays 2.
				LOG.fatal("Ausführung des Broadcast-Services '0x04' fehlgeschlagen.");
			}
		}
		else
		{

			final List<CanBroadcastMsg> msgs = new ArrayList<CanBroadcastMsg>();
			// The first five frames repeat MuteOffBroadcast's arguments: the fourth steps by 20000
			// from 0 to 80000, and the payloads alternate 1, 2, 1, 2, 1.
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

			// The next two frames use 1000 and 2000000 as their second and third arguments. Their
			// fourth arguments are 1000000 and 2000000, and they carry payload 2 and then payload
			// 1.
			msg = new CanBroadcastMsg(0x200, 1000, 2000000, 1000000, BC_PDU_2.length, BC_PDU_2);
			msgs.add(msg);
			msg = new CanBroadcastMsg(0x200, 1000, 2000000, 2000000, BC_PDU_1.length, BC_PDU_1);
			msgs.add(msg);


			// Queued asynchronously, so the method returns without waiting. MuteOffBroadcast calls
			// stopAsyncCanFrames to end this sending.
			sendCanFramesAsync(msgs);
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
