// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.ArrayList;
import java.util.List;

import asam.d.MCDDatatypeAsciiStrings;
import asam.d.MCDInterfaceResource;

/**
 * A bus monitor on an interface resource. While started it takes each request and response PDU
 * exchanged on a logical link of the resource's physical link as a frame
 * "<microseconds since start, 20 digits> |Tx|<link>|<hex bytes>" (Rx for a response). Whenever
 * the frames not yet fetched reach the number set by setNoOfSampleToFireEvent, the system reports
 * onMonitoringFramesReady.
 */
public class MCDMonitoringLinkImp extends NamedImp implements asam.d.MCDMonitoringLink {

	private final MCDInterfaceResource resource;
	private final MCDDbPhysicalVehicleLinkOrInterfaceImp physicalLink;
	private final MCDSystemImp system;
	private final List<String> frames = new ArrayList<>();
	private boolean started;
	private int samplesToFireEvent;
	private long startNanos;

	/** A monitor on the resource's physical link; the resource may be a view of one of the stand-in's. */
	MCDMonitoringLinkImp(MCDInterfaceResource resource, MCDSystemImp system) {
		this((MCDDbPhysicalVehicleLinkOrInterfaceImp) resource.getDbPhysicalInterfaceLink(), resource, system);
	}

	private MCDMonitoringLinkImp(MCDDbPhysicalVehicleLinkOrInterfaceImp physicalLink, MCDInterfaceResource resource,
			MCDSystemImp system) {
		super("MonitoringLink_" + physicalLink.getShortName(), "Monitoring link " + physicalLink.getShortName(),
				resource.getDescription());
		this.resource = resource;
		this.physicalLink = physicalLink;
		this.system = system;
	}

	/** Takes the request and responses exchanged on the link, if started and on this bus. */
	void record(String linkName, byte[] request, List<byte[]> responses) {
		if (!started || !physicalLink.data.links.contains(linkName)) {
			return;
		}
		frame("Tx", linkName, request);
		for (byte[] response : responses) {
			frame("Rx", linkName, response);
		}
		if (samplesToFireEvent > 0 && frames.size() >= samplesToFireEvent) {
			system.monitoringFramesReady(this);
		}
	}

	private void frame(String direction, String linkName, byte[] pdu) {
		frames.add(String.format("%020d |%s|%s|%s", (System.nanoTime() - startNanos) / 1000, direction, linkName,
				VehicleFile.hex(pdu)));
	}

	/** The frames not yet fetched, the oldest first; count 0 fetches all. */
	@Override
	public MCDDatatypeAsciiStrings fetchMonitoringFrames(long count) {
		final int n = count == 0 ? frames.size() : (int) Math.min(count, frames.size());
		final List<String> fetched = new ArrayList<>(frames.subList(0, n));
		frames.subList(0, n).clear();
		return CollectionImp.of(new CollectionImp.AsciiStrings(), fetched);
	}

	@Override
	public MCDInterfaceResource getInterfaceResource() {
		return resource;
	}

	@Override
	public void setNoOfSampleToFireEvent(int count) {
		samplesToFireEvent = count;
	}

	@Override
	public void start() {
		started = true;
		startNanos = System.nanoTime();
	}

	@Override
	public void stop() {
		started = false;
	}
}
