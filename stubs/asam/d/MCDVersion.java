// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A version: major, minor, revision.
 */
public interface MCDVersion {
	long getMajor() throws MCDException;

	long getMinor() throws MCDException;

	long getRevision() throws MCDException;
}
