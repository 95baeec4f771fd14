// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A list of values.
 */
public interface MCDValues extends MCDCollection {
	MCDValue getItemByIndex(long index) throws MCDException;
}
