// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.ArrayList;
import java.util.List;

import asam.d.MCDDbProject;
import asam.d.MCDDbVehicleInformation;
import asam.d.MCDException;
import asam.d.MCDInterface;
import asam.d.MCDInterfaceResource;
import asam.d.MCDLogicalLink;
import asam.d.MCDMonitoringLink;
import asam.d.MCDProject;
import asam.d.MCDValue;

/**
 * The selected project: one vehicle information may be selected, and logical links are created
 * on it.
 */
public class MCDProjectImp extends NamedImp implements MCDProject {

	private final MCDSystemImp system;
	private final MCDDbProjectImp dbProject;
	private final List<MCDLogicalLinkImp> logicalLinks = new ArrayList<>();
	private final List<MCDMonitoringLinkImp> monitoringLinks = new ArrayList<>();
	private MCDDbVehicleInformationImp activeVehicle;

	MCDProjectImp(MCDSystemImp system, VehicleFile.Project data) {
		super(data.name, data.name, data.description);
		this.system = system;
		this.dbProject = new MCDDbProjectImp(system.getVehicleFile(), data);
	}

	@Override
	public MCDDbProject getDbProject() {
		return dbProject;
	}

	@Override
	public void selectDbVehicleInformationByName(String name) throws MCDException {
		if (system.getState() != 2306) {
			throw MCDExceptionImp.error("selectDbVehicleInformation not allowed in system state " + system.getState());
		}
		activeVehicle = dbProject.getVehicle(name);
		system.setState(2308);
	}

	@Override
	public void deselectVehicleInformation() throws MCDException {
		if (activeVehicle == null) {
			throw MCDExceptionImp.error("no vehicle information selected");
		}
		activeVehicle = null;
		logicalLinks.clear();
		system.setState(2306);
	}

	@Override
	public MCDDbVehicleInformation getActiveDbVehicleInformation() {
		return activeVehicle;
	}

	@Override
	public MCDLogicalLink createLogicalLinkByNameAndInterface(String logicalLinkName, MCDInterface mcdInterface)
			throws MCDException {
		if (activeVehicle == null) {
			throw MCDExceptionImp.error("no vehicle information selected");
		}
		if (mcdInterface == null) {
			throw MCDExceptionImp.error("no interface for logical link '" + logicalLinkName + "'");
		}
		final MCDLogicalLinkImp link = new MCDLogicalLinkImp(
				(MCDDbLogicalLinkImp) activeVehicle.getDbLogicalLinks().getItemByName(logicalLinkName));
		link.monitoringLinks = monitoringLinks;
		logicalLinks.add(link);
		return link;
	}

	@Override
	public void removeLogicalLink(MCDLogicalLink logicalLink) throws MCDException {
		if (!logicalLinks.remove(logicalLink)) {
			throw MCDExceptionImp.error("logical link not created by this project");
		}
	}

	@Override
	public MCDValue createValue(int dataType) {
		return new MCDValueImp(dataType, null);
	}

	/** A bus monitor on a resource of an interface of the vehicle file. */
	@Override
	public MCDMonitoringLink createMonitoringLink(MCDInterfaceResource interfaceResource) {
		final MCDMonitoringLinkImp monitoringLink = new MCDMonitoringLinkImp(interfaceResource, system);
		monitoringLinks.add(monitoringLink);
		return monitoringLink;
	}

	@Override
	public void removeMonitoringLink(MCDMonitoringLink monitoringLink) throws MCDException {
		if (!monitoringLinks.remove(monitoringLink)) {
			throw MCDExceptionImp.error("monitoring link not created by this project");
		}
	}

	/** Loads a flash data file (format: stubs/vehicle.ini); gives its short name. */
	@Override
	public String loadNewFlashPackage_NSF(String fileName) throws MCDException {
		return MCDDbFlashSessionImp.load(system.getVehicleFile(), fileName);
	}

	@Override
	public void removeFlashData_NSF(String shortName) throws MCDException {
		MCDDbFlashSessionImp.remove(system.getVehicleFile(), shortName);
	}
}
