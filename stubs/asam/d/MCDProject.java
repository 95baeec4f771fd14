// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The selected project at runtime.
 */
public interface MCDProject extends MCDNamedObject {
	MCDLogicalLink createLogicalLinkByNameAndInterface(String logicalLinkName, MCDInterface mcdInterface) throws MCDException;

	MCDMonitoringLink createMonitoringLink(MCDInterfaceResource interfaceResource) throws MCDException;

	MCDValue createValue(int dataType) throws MCDException;

	void deselectVehicleInformation() throws MCDException;

	MCDDbVehicleInformation getActiveDbVehicleInformation() throws MCDException;

	MCDDbProject getDbProject() throws MCDException;

	String loadNewFlashPackage_NSF(String fileName) throws MCDException;

	void removeFlashData_NSF(String shortName) throws MCDException;

	void removeLogicalLink(MCDLogicalLink logicalLink) throws MCDException;

	void removeMonitoringLink(MCDMonitoringLink monitoringLink) throws MCDException;

	void selectDbVehicleInformationByName(String name) throws MCDException;
}
