// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A list of request parameters.
 */
public interface MCDRequestParameters extends MCDCollection {
	MCDRequestParameter getItemByIndex(long index) throws MCDException;

	MCDRequestParameter getItemByName(String name) throws MCDException;
}
