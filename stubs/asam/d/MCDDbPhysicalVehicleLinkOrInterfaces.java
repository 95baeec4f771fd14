// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The physical vehicle links or interfaces of a vehicle information.
 */
public interface MCDDbPhysicalVehicleLinkOrInterfaces extends MCDCollection {
	MCDDbPhysicalVehicleLinkOrInterface getItemByIndex(long index) throws MCDException;
}
