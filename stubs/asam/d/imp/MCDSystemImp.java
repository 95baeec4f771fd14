// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import asam.d.MCDDatatypeAsciiStrings;
import asam.d.MCDDbProjectDescription;
import asam.d.MCDDbProjectDescriptions;
import asam.d.MCDEnumValue;
import asam.d.MCDEventHandler;
import asam.d.MCDException;
import asam.d.MCDInterface;
import asam.d.MCDInterfaces;
import asam.d.MCDMonitoringLink;
import asam.d.MCDProject;
import asam.d.MCDSystem;
import asam.d.MCDValue;
import asam.d.MCDVersion;

/**
 * The MCD system, built from the vehicle file that the system property
 * {@value VehicleFile#PROPERTY} names. States: 2305 INITIALIZED, 2306 PROJECT_SELECTED, 2308
 * LOGICALLY_CONNECTED (a vehicle information is selected); lock states: 513 UNLOCKED, 514 LOCKED
 * by this object.
 */
public class MCDSystemImp implements MCDSystem {

	/** The property with the project root directory; the vehicle file's directory by default. */
	static final String PROJECT_ROOT_PROPERTY = "de.daldazo.MCD3D_ProjectRootDir_001";

	/** The property with the current PDU-API; the first interface's PDU-API by default. */
	static final String PDU_API_PROPERTY = "de.daldazo.MCD3D_MVCI_PDU_API_Shortname";

	public static boolean isAuthorized_NSF() {
		return false;
	}

	public static byte[] getSeedForMac_NSF(String application) {
		return new byte[8];
	}

	public static void sendMac_NSF(byte[] mac) {
		// grants nothing
	}

	private final VehicleFile vehicleFile;
	private final Map<String, String> properties = new LinkedHashMap<>();
	private final List<MCDInterfaceImp> interfaces = new CopyOnWriteArrayList<>();
	/** The DoIP entities of the vehicle file that no vehicle identification has found yet. */
	private final Map<String, MCDInterfaceImp> unfoundEntities = new LinkedHashMap<>();
	private final Map<Long, MCDEventHandler> eventHandlers = new LinkedHashMap<>();
	private long lastEventHandlerId;
	private int state = 2305;
	private int lockState = 513;
	private boolean unsupportedComParametersAccepted;
	private MCDProjectImp activeProject;

	public MCDSystemImp() throws MCDException {
		try {
			vehicleFile = VehicleFile.read();
		} catch (IOException | RuntimeException e) {
			throw MCDExceptionImp.error("vehicle file not readable: " + e.getMessage());
		}
		final Set<String> entities = new LinkedHashSet<>();
		for (VehicleFile.Interface i : vehicleFile.interfaces.values()) {
			entities.addAll(i.doipEntities);
		}
		for (VehicleFile.Interface i : vehicleFile.interfaces.values()) {
			if (entities.contains(i.name)) {
				unfoundEntities.put(i.name, new MCDInterfaceImp(this, i));
			} else {
				interfaces.add(new MCDInterfaceImp(this, i));
			}
		}
		final String directory = new File(System.getProperty(VehicleFile.PROPERTY)).getAbsoluteFile().getParent();
		properties.put(PROJECT_ROOT_PROPERTY, directory);
		properties.put(PDU_API_PROPERTY, interfaces.isEmpty() ? "" : interfaces.get(0).getPDUApiSoftwareName());
		properties.putAll(vehicleFile.properties);
	}

	private void checkState(int expected, String action) throws MCDException {
		if (state != expected) {
			throw MCDExceptionImp.error(action + " not allowed in system state " + state);
		}
	}

	VehicleFile getVehicleFile() {
		return vehicleFile;
	}

	void setState(int state) {
		this.state = state;
	}

	@Override
	public MCDProject selectProject(MCDDbProjectDescription projectDescription) throws MCDException {
		selectProjectByName(projectDescription.getShortName());
		return activeProject;
	}

	@Override
	public void selectProjectByName(String projectName) throws MCDException {
		checkState(2305, "selectProject");
		final VehicleFile.Project project = vehicleFile.projects.get(projectName);
		if (project == null) {
			throw MCDExceptionImp.error("unknown project '" + projectName + "'");
		}
		activeProject = new MCDProjectImp(this, project);
		state = 2306;
	}

	@Override
	public void deselectProject() throws MCDException {
		checkState(2306, "deselectProject");
		activeProject = null;
		state = 2305;
	}

	@Override
	public MCDProject getActiveProject() throws MCDException {
		if (activeProject == null) {
			throw MCDExceptionImp.error("no project selected");
		}
		return activeProject;
	}

	@Override
	public MCDDbProjectDescriptions getDbProjectDescriptions() {
		final Map<String, MCDDbProjectDescription> descriptions = new LinkedHashMap<>();
		for (VehicleFile.Project p : vehicleFile.projects.values()) {
			descriptions.put(p.name, new ProjectDescription(p));
		}
		return CollectionImp.of(new CollectionImp.DbProjectDescriptions(), descriptions);
	}

	/** The description of a project of the vehicle file. */
	private static final class ProjectDescription extends NamedImp implements MCDDbProjectDescription {
		ProjectDescription(VehicleFile.Project p) {
			super(p.name, p.name, p.description);
		}
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public int getLockState() {
		return lockState;
	}

	@Override
	public void lockServer() {
		lockState = 514;
	}

	@Override
	public void unlockServer() {
		lockState = 513;
	}

	@Override
	public MCDVersion getASAMMCDVersion() {
		return new MCDVersionImp("3.0.0");
	}

	@Override
	public MCDVersion getVersion() {
		return new MCDVersionImp("1.0.0");
	}

	@Override
	public MCDEnumValue getEnumValue() {
		return value -> {
			throw MCDExceptionImp.error("no name for enum value " + value);
		};
	}

	/**
	 * Preparing the VCI access layer connects the first interface of the current PDU-API, unless
	 * the caller has connected an interface itself: then the caller connects (again).
	 */
	@Override
	public void prepareVciAccessLayer() {
		for (MCDInterfaceImp i : interfaces) {
			if (i.connectedByCaller) {
				return;
			}
		}
		for (MCDInterfaceImp i : interfaces) {
			if (i.getPDUApiSoftwareName().equals(properties.get(PDU_API_PROPERTY))) {
				i.connectOnPrepare();
				return;
			}
		}
	}

	@Override
	public void unprepareVciAccessLayer() {
		for (MCDInterfaceImp i : interfaces) {
			i.disconnect();
		}
	}

	/** A vehicle identification request goes through every interface of the current PDU-API. */
	@Override
	public void detectInterfaces(String optionString) {
		for (MCDInterfaceImp i : interfaces) {
			if (i.getPDUApiSoftwareName().equals(properties.get(PDU_API_PROPERTY))) {
				identifyVehicles(i, optionString);
			}
		}
	}

	/**
	 * Answers a vehicle identification request (PDU_IOCTL_VEHICLE_ID_REQUEST) through an interface:
	 * the DoIP entities that the interface lists become current interfaces.
	 */
	synchronized void identifyVehicles(MCDInterfaceImp through, String optionString) {
		if (optionString.contains("PDU_IOCTL='PDU_IOCTL_VEHICLE_ID_REQUEST'")) {
			for (String name : through.data.doipEntities) {
				if (unfoundEntities.containsKey(name)) {
					interfaces.add(unfoundEntities.remove(name));
				}
			}
		}
	}

	@Override
	public MCDInterfaces getCurrentInterfaces() {
		return CollectionImp.of(new CollectionImp.Interfaces(), interfaces);
	}

	@Override
	public MCDInterfaces getConnectedInterfaces() {
		final List<MCDInterface> connected = new ArrayList<>();
		for (MCDInterfaceImp i : interfaces) {
			if (i.getStatus() == 29440) {
				connected.add(i);
			}
		}
		return CollectionImp.of(new CollectionImp.Interfaces(), connected);
	}

	@Override
	public MCDDatatypeAsciiStrings getPduApiNames_NSF() {
		final Set<String> names = new LinkedHashSet<>();
		for (MCDInterfaceImp i : interfaces) {
			names.add(i.getPDUApiSoftwareName());
		}
		return CollectionImp.of(new CollectionImp.AsciiStrings(), new ArrayList<>(names));
	}

	/**
	 * Every property is an ASCII string; one that was never set reads as "".
	 */
	@Override
	public MCDValue getProperty(String name) {
		return MCDValueImp.ascii(properties.getOrDefault(name, ""));
	}

	@Override
	public void setProperty(String name, MCDValue value) throws MCDException {
		properties.put(name, value.getValueAsString());
	}

	@Override
	public MCDDatatypeAsciiStrings getPropertyNames() {
		return CollectionImp.of(new CollectionImp.AsciiStrings(), new ArrayList<>(properties.keySet()));
	}

	@Override
	public MCDValue getSystemParameter(String name) {
		return MCDValueImp.ascii("");
	}

	@Override
	public boolean isUnsupportedComParametersAccepted() {
		return unsupportedComParametersAccepted;
	}

	@Override
	public void unsupportedComParametersAccepted(boolean accepted) {
		this.unsupportedComParametersAccepted = accepted;
	}

	/** Reports to the event handlers that a bus monitor has frames ready. */
	void monitoringFramesReady(MCDMonitoringLink monitoringLink) {
		for (MCDEventHandler handler : new ArrayList<>(eventHandlers.values())) {
			handler.onMonitoringFramesReady(monitoringLink);
		}
	}

	@Override
	public long setEventHandler(MCDEventHandler eventHandler) {
		eventHandlers.put(++lastEventHandlerId, eventHandler);
		return lastEventHandlerId;
	}

	@Override
	public void releaseEventHandler(long eventHandlerId) throws MCDException {
		if (eventHandlers.remove(eventHandlerId) == null) {
			throw MCDExceptionImp.error("no event handler with id " + eventHandlerId);
		}
	}
}
