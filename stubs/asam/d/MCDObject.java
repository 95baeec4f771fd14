// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * Base of all MCD objects.
 */
public interface MCDObject {
	int getObjectType() throws MCDException;
}
