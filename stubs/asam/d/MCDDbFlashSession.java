// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A flash session of the database.
 */
public interface MCDDbFlashSession extends MCDDbObject {
	MCDDbFlashIdents getDbExpectedIdents() throws MCDException;

	MCDDbFlashJob getDbFlashJob() throws MCDException;
}
