// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.ArrayList;
import java.util.Map;

import asam.d.MCDDbInterfaceConnectorPins;
import asam.d.MCDDbPhysicalVehicleLinkOrInterface;
import asam.d.MCDDbVehicleConnectorPin;
import asam.d.MCDDbVehicleConnectorPins;
import asam.d.MCDInterfaceResource;

/**
 * A physical vehicle link (bus) of the vehicle file with its vehicle connector pins; the nested
 * class is the resource of an interface for it.
 */
public class MCDDbPhysicalVehicleLinkOrInterfaceImp extends NamedImp implements MCDDbPhysicalVehicleLinkOrInterface {

	final VehicleFile.PhysicalLink data;

	MCDDbPhysicalVehicleLinkOrInterfaceImp(VehicleFile.PhysicalLink data) {
		super(data.name, data.name, data.name);
		this.data = data;
	}

	@Override
	public String getType() {
		return data.type;
	}

	@Override
	public MCDDbVehicleConnectorPins getDbVehicleConnectorPins() {
		final CollectionImp.DbVehicleConnectorPins pins = new CollectionImp.DbVehicleConnectorPins();
		for (Map.Entry<String, Integer> pin : data.pins.entrySet()) {
			pins.add(pin.getKey(), new Pin(pin.getKey(), pin.getValue()));
		}
		return pins;
	}

	/** The interface connector pins: those of the vehicle connector. */
	@Override
	public MCDDbInterfaceConnectorPins getDbInterfaceConnectorPins() {
		return () -> new ArrayList<>(data.pins.keySet()).toArray(new String[0]);
	}

	/** A pin of the vehicle connector. */
	private static final class Pin extends NamedImp implements MCDDbVehicleConnectorPin {
		private final int number;

		Pin(String name, int number) {
			super(name, name, name);
			this.number = number;
		}

		@Override
		public int getPinNumber() {
			return number;
		}
	}

	/** The resource of an interface for a physical link, with the link's protocol type. */
	static final class Resource extends NamedImp implements MCDInterfaceResource {
		private final MCDDbPhysicalVehicleLinkOrInterfaceImp physicalLink;

		Resource(VehicleFile.PhysicalLink data) {
			super(data.name, data.name, data.protocolType + " on " + data.name);
			this.physicalLink = new MCDDbPhysicalVehicleLinkOrInterfaceImp(data);
		}

		@Override
		public MCDDbPhysicalVehicleLinkOrInterfaceImp getDbPhysicalInterfaceLink() {
			return physicalLink;
		}

		@Override
		public String getProtocolType() {
			return physicalLink.data.protocolType;
		}

		@Override
		public boolean isAvailable() {
			return true;
		}

		@Override
		public boolean isInUse() {
			return false;
		}
	}
}
