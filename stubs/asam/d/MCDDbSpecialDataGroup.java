// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A special data group.
 */
public interface MCDDbSpecialDataGroup extends MCDCollection {
	MCDDbSpecialDataGroupCaption getCaption() throws MCDException;

	MCDDbSpecialData getItemByIndex(long index) throws MCDException;

	boolean hasCaption();
}
