// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The project descriptions of the system.
 */
public interface MCDDbProjectDescriptions extends MCDCollection {
	MCDDbProjectDescription getItemByIndex(long index) throws MCDException;

	MCDDbProjectDescription getItemByName(String name) throws MCDException;
}
