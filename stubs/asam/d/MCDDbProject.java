// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The database part of a project.
 */
public interface MCDDbProject {
	MCDDbEcuBaseVariants getDbEcuBaseVariants() throws MCDException;

	MCDDbEcuMems getDbEcuMems() throws MCDException;

	MCDDbODXFiles getDbODXFiles_NSF() throws MCDException;

	MCDDbVehicleInformations getDbVehicleInformations() throws MCDException;

	MCDVersion getVersion() throws MCDException;
}
