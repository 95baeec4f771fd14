// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The ODX files of a project.
 */
public interface MCDDbODXFiles extends MCDCollection {
	MCDDbODXFile getItemByIndex(long index) throws MCDException;
}
