// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A vehicle information of the database.
 */
public interface MCDDbVehicleInformation extends MCDDbObject {
	MCDDbLogicalLinks getDbLogicalLinks() throws MCDException;

	MCDDbPhysicalVehicleLinkOrInterfaces getDbPhysicalVehicleLinkOrInterfaces() throws MCDException;
}
