// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import asam.d.MCDDbDiagComPrimitive;
import asam.d.MCDDbDiagService;
import asam.d.MCDDbJob;
import asam.d.MCDDbRequest;
import asam.d.MCDException;

/**
 * A primitive of the database, known by its name; the nested classes are its services and jobs.
 */
public class MCDDbDiagComPrimitiveImp extends NamedImp implements MCDDbDiagComPrimitive {

	MCDDbDiagComPrimitiveImp(String shortName) {
		super(shortName, shortName, shortName);
	}

	static MCDException notAvailable() {
		return MCDExceptionImp.error("not available in this stand-in");
	}

	@Override
	public MCDDbRequest getDbRequest() throws MCDException {
		throw notAvailable();
	}

	/** A diagnostic service of the database. */
	public static final class DiagService extends MCDDbDiagComPrimitiveImp implements MCDDbDiagService {
		DiagService(String shortName) {
			super(shortName);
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
	}
}
