// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The logical links of a vehicle information.
 */
public interface MCDDbLogicalLinks extends MCDCollection {
	MCDDbLogicalLink getItemByIndex(long index) throws MCDException;

	MCDDbLogicalLink getItemByName(String name) throws MCDException;
}
