// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import asam.d.MCDDatatypeAsciiStrings;
import asam.d.MCDDbInterfaceCable;
import asam.d.MCDDbInterfaceCables;
import asam.d.MCDException;
import asam.d.MCDInterfaceResources;
import asam.d.MCDValue;
import asam.d.MCDValues;
import asam.d.MCDVersion;
import asam.d.ext.volkswagen.MCDInterface_NSF;

/**
 * An interface of the vehicle file: name, long name, module type, PDU-API, battery voltage (volts),
 * ignition (0 off, 1 on), identity, I/O controls and DoIP entities. Status 29440 READY while
 * connected, 29442 AVAILABLE else. The programming voltage is kept per pin (0 until set).
 */
public class MCDInterfaceImp extends NamedImp implements MCDInterface_NSF {

	final VehicleFile.Interface data;
	private final MCDSystemImp system;
	private final Map<Long, Double> programmingVoltages = new ConcurrentHashMap<>();
	private int status = 29442;
	/** Whether the caller connected this interface (rather than preparing the VCI access layer). */
	boolean connectedByCaller;

	MCDInterfaceImp(MCDSystemImp system, VehicleFile.Interface data) {
		super(data.name, data.longName, data.longName);
		this.system = system;
		this.data = data;
	}

	/** Connects the interface as preparing the VCI access layer does. */
	void connectOnPrepare() {
		status = 29440;
	}

	@Override
	public void connect() {
		connectOnPrepare();
		connectedByCaller = true;
	}

	@Override
	public void disconnect() {
		status = 29442;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public double getBatteryVoltage() {
		return data.batteryVoltage;
	}

	@Override
	public MCDValue getClampState(long pinOnInterfaceConnector, String clampName) throws MCDException {
		if (!"IgnitionClamp".equals(clampName)) {
			throw MCDExceptionImp.error("unknown clamp '" + clampName + "'");
		}
		return new MCDValueImp(7, data.ignition);
	}

	@Override
	public String getModuleTypeName_NSF() {
		return data.moduleType;
	}

	@Override
	public String getPDUApiSoftwareName() {
		return data.pduApi;
	}

	@Override
	public MCDVersion getPDUApiSoftwareVersion() {
		return new MCDVersionImp(data.pduApiVersion);
	}

	/** A vehicle identification request through this interface finds the DoIP entities it lists. */
	@Override
	public void detectInterfaces(String optionString) {
		system.identifyVehicles(this, optionString);
	}

	/** One resource per physical link (bus) of the vehicle file. */
	@Override
	public MCDInterfaceResources getInterfaceResources() {
		final CollectionImp.InterfaceResources resources = new CollectionImp.InterfaceResources();
		for (VehicleFile.PhysicalLink p : data.physicalLinks.values()) {
			resources.add(p.name, new MCDDbPhysicalVehicleLinkOrInterfaceImp.Resource(p));
		}
		return resources;
	}

	@Override
	public MCDDatatypeAsciiStrings getIOControlNames() {
		return CollectionImp.of(new CollectionImp.AsciiStrings(), new ArrayList<>(data.ioControls.keySet()));
	}

	/** Answers an I/O control that the vehicle file lists for this interface with its output values. */
	@Override
	public MCDValues execIOCtrl(String iOCtrlName, MCDValue inputData, long inputDataItemType, long outputDataSize) throws MCDException {
		final List<MCDValueImp> outputs = data.ioControls.get(iOCtrlName);
		if (outputs == null) {
			throw MCDExceptionImp.error("I/O control '" + iOCtrlName + "' not available on " + getShortName());
		}
		final CollectionImp.Values values = new CollectionImp.Values();
		for (MCDValueImp output : outputs) {
			values.add(String.valueOf(values.getCount()), MCDValueImp.copy(output));
		}
		return values;
	}

	/** Resetting disconnects the interface and connects it again. */
	@Override
	public void reset() {
		disconnect();
		connectOnPrepare();
	}

	@Override
	public double getProgrammingVoltage(long pinOnInterfaceConnector) {
		return programmingVoltages.getOrDefault(pinOnInterfaceConnector, 0.0);
	}

	@Override
	public void setProgrammingVoltage(long pinOnInterfaceConnector, double voltage) {
		programmingVoltages.put(pinOnInterfaceConnector, voltage);
	}

	@Override public String getFirmwareName() { return data.firmwareName; }
	@Override public MCDVersion getFirmwareVersion() { return new MCDVersionImp(data.firmwareVersion); }
	@Override public String getHardwareName() { return data.hardwareName; }
	@Override public long getHardwareSerialNumber() { return data.hardwareSerialNumber; }
	@Override public MCDVersion getHardwareVersion() { return new MCDVersionImp(data.hardwareVersion); }
	@Override public MCDVersion getMVCIVersionPart1StandardVersion() { return new MCDVersionImp(data.mvciPart1Version); }
	@Override public MCDVersion getMVCIVersionPart2StandardVersion() { return new MCDVersionImp(data.mvciPart2Version); }
	@Override public String getVendorName() { return data.vendorName; }

	private static MCDException notAvailable() {
		return MCDExceptionImp.error("not available in this stand-in");
	}

	@Override public MCDDbInterfaceCable getCurrentDbInterfaceCable() throws MCDException { throw notAvailable(); }
	@Override public BigInteger getCurrentTime() throws MCDException { throw notAvailable(); }
	@Override public MCDDbInterfaceCables getDbInterfaceCables() throws MCDException { throw notAvailable(); }
}
