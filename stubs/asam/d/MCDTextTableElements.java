// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The elements of a text table.
 */
public interface MCDTextTableElements extends MCDCollection {
	MCDTextTableElement getItemByIndex(long index) throws MCDException;
}
