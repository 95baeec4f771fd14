// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A list of access keys.
 */
public interface MCDAccessKeys extends MCDCollection {
	MCDAccessKey getItemByIndex(long index) throws MCDException;
}
