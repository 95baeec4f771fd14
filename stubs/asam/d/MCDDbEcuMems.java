// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The ECU memories of a project.
 */
public interface MCDDbEcuMems extends MCDCollection {
	MCDDbEcuMem getItemByIndex(long index) throws MCDException;
}
