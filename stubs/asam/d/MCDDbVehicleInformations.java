// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The vehicle informations of a project.
 */
public interface MCDDbVehicleInformations extends MCDCollection {
	MCDDbVehicleInformation getItemByIndex(long index) throws MCDException;
}
