// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The responses of a result.
 */
public interface MCDResponses extends MCDCollection {
	MCDResponse getItemByIndex(long index) throws MCDException;
}
