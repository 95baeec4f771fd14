// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.LinkedHashMap;
import java.util.Map;

import asam.d.MCDDbLogicalLink;
import asam.d.MCDDbLogicalLinks;
import asam.d.MCDDbPhysicalVehicleLinkOrInterfaces;
import asam.d.MCDDbVehicleInformation;
import asam.d.MCDException;

/**
 * A vehicle information with its logical links.
 */
public class MCDDbVehicleInformationImp extends NamedImp implements MCDDbVehicleInformation {

	private final Map<String, MCDDbLogicalLink> links = new LinkedHashMap<>();

	MCDDbVehicleInformationImp(VehicleFile vehicleFile, VehicleFile.Vehicle data) {
		super(data.name, data.description, data.description);
		for (String name : data.links) {
			links.put(name, new MCDDbLogicalLinkImp(vehicleFile.links.get(name)));
		}
	}

	@Override
	public MCDDbLogicalLinks getDbLogicalLinks() {
		return CollectionImp.of(new CollectionImp.DbLogicalLinks(), links);
	}

	@Override
	public MCDDbPhysicalVehicleLinkOrInterfaces getDbPhysicalVehicleLinkOrInterfaces() throws MCDException {
		throw MCDExceptionImp.error("not available in this stand-in");
	}
}
