// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A diagnostic trouble code of the database.
 */
public interface MCDDbDiagTroubleCode {
	MCDDbSpecialDataGroups getDbSDGs() throws MCDException;
}
