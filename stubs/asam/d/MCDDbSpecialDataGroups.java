// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A list of special data groups.
 */
public interface MCDDbSpecialDataGroups extends MCDCollection {
	MCDDbSpecialDataGroup getItemByIndex(long index) throws MCDException;
}
