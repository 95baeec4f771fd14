// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A diag com primitive of the database.
 */
public interface MCDDbDiagComPrimitive extends MCDDbObject {
	MCDDbRequest getDbRequest() throws MCDException;
}
