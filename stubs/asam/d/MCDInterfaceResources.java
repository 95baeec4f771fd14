// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The resources of an interface.
 */
public interface MCDInterfaceResources extends MCDCollection {
	MCDInterfaceResource getItemByIndex(long index) throws MCDException;

	MCDInterfaceResource getItemByName(String name) throws MCDException;

	String[] getNames() throws MCDException;
}
