// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import asam.d.MCDDbEcuBaseVariant;
import asam.d.MCDDbEcuBaseVariants;
import asam.d.MCDDbEcuVariants;
import asam.d.MCDDbEcuMems;
import asam.d.MCDDbODXFiles;
import asam.d.MCDDbProject;
import asam.d.MCDDbVehicleInformations;
import asam.d.MCDException;
import asam.d.MCDVersion;

/**
 * The database of a project: its version, vehicle informations and base variants.
 */
public class MCDDbProjectImp implements MCDDbProject {

	private final String version;
	private final VehicleFile vehicleFile;
	private final Map<String, MCDDbVehicleInformationImp> vehicles = new LinkedHashMap<>();

	MCDDbProjectImp(VehicleFile vehicleFile, VehicleFile.Project data) {
		this.version = data.version;
		this.vehicleFile = vehicleFile;
		for (String name : data.vehicles) {
			vehicles.put(name, new MCDDbVehicleInformationImp(vehicleFile, vehicleFile.vehicles.get(name)));
		}
	}

	MCDDbVehicleInformationImp getVehicle(String name) throws MCDException {
		final MCDDbVehicleInformationImp vehicle = vehicles.get(name);
		if (vehicle == null) {
			throw MCDExceptionImp.error("unknown vehicle information '" + name + "'");
		}
		return vehicle;
	}

	@Override
	public MCDDbVehicleInformations getDbVehicleInformations() {
		return CollectionImp.of(new CollectionImp.DbVehicleInformations(), vehicles);
	}

	@Override
	public MCDVersion getVersion() {
		return new MCDVersionImp(version);
	}

	/** The ECU memories of the loaded flash data. */
	@Override
	public MCDDbEcuMems getDbEcuMems() {
		return MCDDbFlashSessionImp.ecuMems(vehicleFile);
	}

	private static MCDException notAvailable() {
		return MCDExceptionImp.error("not available in this stand-in");
	}

	/**
	 * The base variants of the links of the project's vehicles (not of the functional links), each
	 * with the ECU variants that its links' variant identification selects.
	 */
	@Override
	public MCDDbEcuBaseVariants getDbEcuBaseVariants() {
		final Map<String, EcuVariants> variants = new LinkedHashMap<>();
		for (String vehicle : vehicles.keySet()) {
			for (String name : vehicleFile.vehicles.get(vehicle).links) {
				final VehicleFile.Link link = vehicleFile.links.get(name);
				if (!link.functional) {
					final EcuVariants ecuVariants = variants.computeIfAbsent(link.baseVariant, b -> new EcuVariants());
					if (link.variant != null && !Arrays.asList(ecuVariants.getNames()).contains(link.variant)) {
						ecuVariants.add(link.variant, link.variant);
					}
				}
			}
		}
		final BaseVariants result = new BaseVariants();
		for (Map.Entry<String, EcuVariants> baseVariant : variants.entrySet()) {
			result.add(baseVariant.getKey(), baseVariant::getValue);
		}
		return result;
	}

	static final class BaseVariants extends CollectionImp<MCDDbEcuBaseVariant> implements MCDDbEcuBaseVariants {
	}

	static final class EcuVariants extends CollectionImp<String> implements MCDDbEcuVariants {
	}

	@Override public MCDDbODXFiles getDbODXFiles_NSF() throws MCDException { throw notAvailable(); }
}
