// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * An ODX file of the project.
 */
public interface MCDDbODXFile {
	String getFileName() throws MCDException;

	String getFileVersion() throws MCDException;
}
