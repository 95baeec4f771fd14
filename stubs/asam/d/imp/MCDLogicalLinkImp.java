// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import asam.d.MCDAccessKey;
import asam.d.MCDAccessKeys;
import asam.d.MCDDbDiagComPrimitive;
import asam.d.MCDDbLogicalLink;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDEventHandler;
import asam.d.MCDException;
import asam.d.MCDLogicalLink;
import asam.d.MCDValue;

/**
 * A logical link to the ECU(s) of one link of the vehicle file. States: 769 CREATED, 770 OFFLINE,
 * 771 ONLINE, 772 COMMUNICATION; each change is reported to the event handlers before the call
 * returns. The ECU answers a request with the responses the vehicle file lists for it.
 */
public class MCDLogicalLinkImp implements MCDLogicalLink {

	private final MCDDbLogicalLinkImp dbLink;
	private final VehicleFile.Link data;
	private final Map<Long, MCDEventHandler> eventHandlers = new LinkedHashMap<>();
	private final Map<String, MCDValue> comParams = new LinkedHashMap<>();
	private long lastEventHandlerId;
	private int state = 769;
	private MCDAccessKeyImp selectedVariant;
	/** The bus monitors of the project that created the link. */
	List<MCDMonitoringLinkImp> monitoringLinks = new ArrayList<>();

	/** A new link; its comparams have their defaults. */
	MCDLogicalLinkImp(MCDDbLogicalLinkImp dbLink) throws MCDException {
		this.dbLink = dbLink;
		this.data = dbLink.getData();
		for (VehicleFile.Param c : data.requestParams.getOrDefault(VehicleFile.PROTOCOL_PARAMETER_SET, new ArrayList<>())) {
			comParams.put(c.name, MCDRequestParameterImp.valueOf(c, c.defaultValue));
		}
	}

	Map<String, MCDValue> getComParams() {
		return comParams;
	}

	/** Whether ECF takes the link for a KWP1281 link: its name ends KWP1281KLINE or KWP1281CAN16. */
	boolean isKwp1281() {
		return data.name.endsWith("KWP1281KLINE") || data.name.endsWith("KWP1281CAN16");
	}

	/**
	 * The ECU's answer: the responses the vehicle file lists for the request (a listed byte ??
	 * matches any byte; the n-th asking on the link while the system lives gets the n-th listing,
	 * the last one repeats), else the negative response 7F SID 11, on a KWP1281 link the NAK block
	 * 0A; an empty request is not sent and gets none.
	 */
	List<byte[]> answer(byte[] request) {
		if (request.length == 0) {
			return Collections.emptyList();
		}
		String key = VehicleFile.hex(request);
		for (String listedKey : data.answers.keySet()) {
			if (!data.answers.containsKey(key) && key.matches(listedKey.replace('?', '.'))) {
				key = listedKey;
			}
		}
		final List<List<String>> sequence = data.answers.get(key);
		if (sequence == null) {
			return Collections.singletonList(isKwp1281() ? new byte[] { 0x0A } : new byte[] { 0x7F, request[0], 0x11 });
		}
		final int asked = data.askings.merge(key, 1, Integer::sum);
		final List<String> listed = sequence.get(Math.min(asked, sequence.size()) - 1);
		final List<byte[]> responses = new ArrayList<>();
		for (String response : listed) {
			responses.add(VehicleFile.bytes(response));
		}
		return responses;
	}

	/** Shows the request and the ECU's responses to the bus monitors. */
	void monitor(byte[] request, List<byte[]> responses) {
		for (MCDMonitoringLinkImp monitoringLink : monitoringLinks) {
			monitoringLink.record(data.name, request, responses);
		}
	}

	/** The location the ECU answers from: the selected variant, else the link's own location. */
	MCDAccessKey getAccessKeyOfLocation() {
		return selectedVariant != null ? selectedVariant : dbLink.getDbLocation().getAccessKey();
	}

	/** Variant identification selects the variant the vehicle file names; it gives false if none. */
	boolean selectVariant() {
		if (data.variant == null) {
			return false;
		}
		selectedVariant = new MCDAccessKeyImp(258, data.variant);
		return true;
	}

	void setState(int newState) {
		if (state == newState) {
			return;
		}
		state = newState;
		for (MCDEventHandler handler : new ArrayList<>(eventHandlers.values())) {
			switch (newState) {
			case 769:
				handler.onLinkStateCreated(this);
				break;
			case 770:
				handler.onLinkStateOffline(this);
				break;
			case 771:
				handler.onLinkStateOnline(this);
				break;
			default:
				handler.onLinkStateCommunication(this);
			}
		}
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public void open() throws MCDException {
		if (state != 769) {
			throw MCDExceptionImp.error("open not allowed in link state " + state);
		}
		setState(770);
	}

	@Override
	public void gotoOnline() throws MCDException {
		if (state != 770 && state != 771) {
			throw MCDExceptionImp.error("gotoOnline not allowed in link state " + state);
		}
		setState(771);
	}

	@Override
	public void close() {
		selectedVariant = null;
		setState(769);
	}

	@Override
	public void reset() {
		close();
	}

	/** Primitives run one after the other, so the queue is idle (25857) between calls. */
	@Override
	public int getQueueState() {
		return 25857;
	}

	@Override
	public MCDDbLogicalLink getDbObject() {
		return dbLink;
	}

	@Override
	public MCDAccessKeys getSelectedVariantAccessKeys() {
		final List<MCDAccessKey> keys = new ArrayList<>();
		if (selectedVariant != null) {
			keys.add(selectedVariant);
		}
		return CollectionImp.of(new CollectionImp.AccessKeys(), keys);
	}

	/**
	 * 1190 hex service, 1193 protocol parameter set, 1201 start and 1202 stop communication (with
	 * the request bytes the link's startCommunication and stopCommunication give), 1206 variant
	 * identification and selection.
	 */
	@Override
	public MCDDiagComPrimitive createDiagComPrimitiveByType(int type) throws MCDException {
		switch (type) {
		case 1190:
			return new MCDDiagComPrimitiveImp.HexService(this);
		case 1193:
			return new MCDProtocolParameterSetImp(this);
		case 1201:
			return new MCDDiagComPrimitiveImp.StartCommunication(this, data.startCommunication);
		case 1202:
			return new MCDDiagComPrimitiveImp.StopCommunication(this, data.stopCommunication);
		case 1206:
			return new MCDDiagComPrimitiveImp.VariantIdentificationAndSelection(this);
		default:
			throw MCDExceptionImp.error("no primitive of type " + type);
		}
	}

	/**
	 * A service of the link with its request bytes from the vehicle file, or a job of the link
	 * (with the request bytes its [Jobs] section gives, if any).
	 */
	@Override
	public MCDDiagComPrimitive createDiagComPrimitiveByName(String name) throws MCDException {
		if (data.services.containsKey(name)) {
			return new MCDDiagComPrimitiveImp.DiagService(this, new MCDDbDiagComPrimitiveImp.DiagService(name, data),
					data.services.get(name));
		}
		if (data.jobs.contains(name)) {
			return new MCDDiagComPrimitiveImp.Job(this, new MCDDbDiagComPrimitiveImp.Job(name, data),
					data.jobRequests.getOrDefault(name, ""));
		}
		throw MCDExceptionImp.error("no service or job '" + name + "' on link " + data.name);
	}

	@Override
	public MCDDiagComPrimitive createDiagComPrimitiveByDbObject(MCDDbDiagComPrimitive dbObject) throws MCDException {
		if (dbObject instanceof MCDDbFlashSessionImp.DbFlashJob) {
			return new MCDDbFlashSessionImp.FlashJob(this, (MCDDbFlashSessionImp.DbFlashJob) dbObject);
		}
		return createDiagComPrimitiveByName(dbObject.getShortName());
	}

	@Override
	public void removeDiagComPrimitive(MCDDiagComPrimitive primitive) {
		// primitives hold nothing on the link
	}

	@Override
	public long setEventHandler(MCDEventHandler eventHandler) {
		eventHandlers.put(++lastEventHandlerId, eventHandler);
		return lastEventHandlerId;
	}

	@Override
	public void releaseEventHandler(long eventHandlerId) throws MCDException {
		if (eventHandlers.remove(eventHandlerId) == null) {
			throw MCDExceptionImp.error("no event handler with id " + eventHandlerId);
		}
	}
}
