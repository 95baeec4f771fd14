// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * Base of the MCD collections.
 */
public interface MCDCollection extends MCDObject {
	long getCount() throws MCDException;
}
