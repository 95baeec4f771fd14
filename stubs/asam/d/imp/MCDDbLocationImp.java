// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.LinkedHashMap;
import java.util.Map;

import asam.d.MCDDbDiagComPrimitive;
import asam.d.MCDDbDiagComPrimitives;
import asam.d.MCDDbDiagService;
import asam.d.MCDDbDiagServices;
import asam.d.MCDDbDiagTroubleCodes;
import asam.d.MCDDbFlashSessions;
import asam.d.MCDDbJob;
import asam.d.MCDDbJobs;
import asam.d.MCDDbLocation;
import asam.d.MCDException;

/**
 * The location of a logical link: its access key, the services and jobs of the link and, if it has
 * comparams, its protocol parameter set; its DTCs.
 */
public class MCDDbLocationImp implements MCDDbLocation {

	private final VehicleFile.Link data;
	private final MCDAccessKeyImp accessKey;

	MCDDbLocationImp(VehicleFile.Link data, MCDAccessKeyImp accessKey) {
		this.data = data;
		this.accessKey = accessKey;
	}

	@Override
	public MCDAccessKeyImp getAccessKey() {
		return accessKey;
	}

	@Override
	public int getType() {
		return accessKey.getLocationType();
	}

	@Override
	public MCDDbDiagServices getDbDiagServices() {
		final Map<String, MCDDbDiagService> services = new LinkedHashMap<>();
		for (String name : data.services.keySet()) {
			services.put(name, new MCDDbDiagComPrimitiveImp.DiagService(name, data));
		}
		return CollectionImp.of(new CollectionImp.DbDiagServices(), services);
	}

	@Override
	public MCDDbJobs getDbJobs() {
		final Map<String, MCDDbJob> jobs = new LinkedHashMap<>();
		for (String name : data.jobs) {
			jobs.put(name, new MCDDbDiagComPrimitiveImp.Job(name, data));
		}
		return CollectionImp.of(new CollectionImp.DbJobs(), jobs);
	}

	@Override
	public MCDDbDiagComPrimitives getDbDiagComPrimitives() throws MCDException {
		final Map<String, MCDDbDiagComPrimitive> primitives = new LinkedHashMap<>();
		for (String name : getDbDiagServices().getNames()) {
			primitives.put(name, getDbDiagServices().getItemByName(name));
		}
		for (String name : getDbJobs().getNames()) {
			primitives.put(name, getDbJobs().getItemByName(name));
		}
		if (data.requestParams.containsKey(VehicleFile.PROTOCOL_PARAMETER_SET)) {
			primitives.put(VehicleFile.PROTOCOL_PARAMETER_SET,
					new MCDDbDiagComPrimitiveImp(VehicleFile.PROTOCOL_PARAMETER_SET, data));
		}
		return CollectionImp.of(new CollectionImp.DbDiagComPrimitives(), primitives);
	}

	/** The DTCs of the link that the vehicle file gives special data, whatever range is asked. */
	@Override
	public MCDDbDiagTroubleCodes getDbDTCs(int from, int to) {
		return MCDDbDiagTroubleCodeImp.of(data);
	}

	/** The flash sessions of the loaded flash data for this link. */
	@Override
	public MCDDbFlashSessions getDbFlashSessions() {
		return MCDDbFlashSessionImp.of(data);
	}
}
