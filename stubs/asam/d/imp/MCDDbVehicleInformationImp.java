// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.LinkedHashMap;
import java.util.Map;

import asam.d.MCDDbLogicalLink;
import asam.d.MCDDbLogicalLinks;
import asam.d.MCDDbPhysicalVehicleLinkOrInterface;
import asam.d.MCDDbPhysicalVehicleLinkOrInterfaces;
import asam.d.MCDDbVehicleInformation;

/**
 * A vehicle information with its logical links.
 */
public class MCDDbVehicleInformationImp extends NamedImp implements MCDDbVehicleInformation {

	private final Map<String, MCDDbLogicalLink> links = new LinkedHashMap<>();
	private final Map<String, MCDDbPhysicalVehicleLinkOrInterface> physicalLinks = new LinkedHashMap<>();

	MCDDbVehicleInformationImp(VehicleFile vehicleFile, VehicleFile.Vehicle data) {
		super(data.name, data.description, data.description);
		for (VehicleFile.PhysicalLink p : vehicleFile.physicalLinks.values()) {
			physicalLinks.put(p.name, new MCDDbPhysicalVehicleLinkOrInterfaceImp(p));
		}
		for (String name : data.links) {
			links.put(name, new MCDDbLogicalLinkImp(vehicleFile.links.get(name)));
		}
	}

	@Override
	public MCDDbLogicalLinks getDbLogicalLinks() {
		return CollectionImp.of(new CollectionImp.DbLogicalLinks(), links);
	}

	/** The physical links (buses) of the vehicle file. */
	@Override
	public MCDDbPhysicalVehicleLinkOrInterfaces getDbPhysicalVehicleLinkOrInterfaces() {
		return CollectionImp.of(new CollectionImp.DbPhysicalVehicleLinkOrInterfaces(), physicalLinks);
	}
}
