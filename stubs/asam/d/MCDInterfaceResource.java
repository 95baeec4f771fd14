// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A resource (bus and protocol) of an interface.
 */
public interface MCDInterfaceResource extends MCDNamedObject {
	MCDDbPhysicalVehicleLinkOrInterface getDbPhysicalInterfaceLink();

	String getProtocolType();

	boolean isAvailable() throws MCDException;

	boolean isInUse() throws MCDException;
}
