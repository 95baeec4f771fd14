// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The connector pins of an interface.
 */
public interface MCDDbInterfaceConnectorPins {
	String[] getNames() throws MCDException;
}
