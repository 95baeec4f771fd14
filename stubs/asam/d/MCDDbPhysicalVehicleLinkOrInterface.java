// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A physical vehicle link or interface of the database.
 */
public interface MCDDbPhysicalVehicleLinkOrInterface extends MCDDbObject {
	MCDDbInterfaceConnectorPins getDbInterfaceConnectorPins();

	MCDDbVehicleConnectorPins getDbVehicleConnectorPins() throws MCDException;

	String getType() throws MCDException;
}
