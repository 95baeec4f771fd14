// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The diagnostic services of a location.
 */
public interface MCDDbDiagServices extends MCDCollection {
	MCDDbDiagService getItemByName(String name) throws MCDException;

	String[] getNames() throws MCDException;
}
