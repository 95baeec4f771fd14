// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The jobs of a location.
 */
public interface MCDDbJobs extends MCDCollection {
	MCDDbJob getItemByName(String name) throws MCDException;

	String[] getNames() throws MCDException;
}
