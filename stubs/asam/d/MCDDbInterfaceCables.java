// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A list of interface cables.
 */
public interface MCDDbInterfaceCables extends MCDCollection {
	MCDDbInterfaceCable getItemByIndex(long index) throws MCDException;

	MCDDbInterfaceCable getItemByName(String name) throws MCDException;

	String[] getNames() throws MCDException;
}
