// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A service of the database.
 */
public interface MCDDbService extends MCDDbDataPrimitive {
	int getAddressingMode() throws MCDException;
}
