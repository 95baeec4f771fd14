// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A list of database parameters.
 */
public interface MCDDbParameters extends MCDCollection {
	MCDDbParameter getItemByIndex(long index) throws MCDException;
}
