// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.Collections;
import java.util.List;

import asam.d.MCDDbDiagComPrimitive;
import asam.d.MCDDbDiagService;
import asam.d.MCDDbJob;
import asam.d.MCDDbRequest;
import asam.d.MCDException;

/**
 * A primitive of the database, known by its name, with the request and response parameters the
 * vehicle file declares for it on its link; the nested classes are its services and jobs.
 */
public class MCDDbDiagComPrimitiveImp extends NamedImp implements MCDDbDiagComPrimitive {

	final List<VehicleFile.Param> requestParams;
	final List<VehicleFile.Param> responseParams;

	MCDDbDiagComPrimitiveImp(String shortName) {
		this(shortName, null);
	}

	MCDDbDiagComPrimitiveImp(String shortName, VehicleFile.Link link) {
		super(shortName, shortName, shortName);
		this.requestParams = link == null ? Collections.emptyList()
				: link.requestParams.getOrDefault(shortName, Collections.emptyList());
		this.responseParams = link == null ? Collections.emptyList()
				: link.responseParams.getOrDefault(shortName, Collections.emptyList());
	}

	static MCDException notAvailable() {
		return MCDExceptionImp.error("not available in this stand-in");
	}

	@Override
	public MCDDbRequest getDbRequest() {
		return new MCDDbParameterImp.Request(getShortName(), requestParams);
	}

	/** A diagnostic service of the database. */
	public static final class DiagService extends MCDDbDiagComPrimitiveImp implements MCDDbDiagService {
		DiagService(String shortName) {
			super(shortName);
		}

		DiagService(String shortName, VehicleFile.Link link) {
			super(shortName, link);
		}

		/** 26881: the service runs once when executed (not cyclic). */
		@Override
		public int getRuntimeMode() {
			return 26881;
		}

		@Override public int getAddressingMode() throws MCDException { throw notAvailable(); }
	}

	/** A job of the database. */
	public static final class Job extends MCDDbDiagComPrimitiveImp implements MCDDbJob {
		Job(String shortName) {
			super(shortName);
		}

		Job(String shortName, VehicleFile.Link link) {
			super(shortName, link);
		}
	}
}
