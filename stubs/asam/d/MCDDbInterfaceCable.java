// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * An interface cable of the database.
 */
public interface MCDDbInterfaceCable extends MCDDbObject {
	MCDDbInterfaceConnectorPins getDbInterfaceConnectorPins() throws MCDException;

	String getInterfaceConnectorType();
}
