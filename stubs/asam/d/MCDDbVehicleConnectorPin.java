// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A pin of the vehicle connector.
 */
public interface MCDDbVehicleConnectorPin extends MCDDbObject {
	int getPinNumber() throws MCDException;
}
