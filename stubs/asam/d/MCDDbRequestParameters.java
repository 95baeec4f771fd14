// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The request parameters of a database request.
 */
public interface MCDDbRequestParameters extends MCDCollection {
	MCDDbRequestParameter getItemByIndex(long index) throws MCDException;

	MCDDbRequestParameter getItemByName(String name) throws MCDException;
}
