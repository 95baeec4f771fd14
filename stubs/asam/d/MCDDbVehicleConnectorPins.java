// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The pins of the vehicle connector.
 */
public interface MCDDbVehicleConnectorPins extends MCDCollection {
	MCDDbVehicleConnectorPin getItemByIndex(long index) throws MCDException;
}
