// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A diagnostic service of the database.
 */
public interface MCDDbDiagService extends MCDDbService {
	int getRuntimeMode() throws MCDException;
}
