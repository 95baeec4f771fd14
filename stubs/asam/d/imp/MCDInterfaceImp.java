// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.math.BigInteger;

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
 * An interface of the vehicle file: name, long name, module type, PDU-API, battery voltage (volts)
 * and ignition (0 off, 1 on). Status 29440 READY while connected, 29442 AVAILABLE else.
 */
public class MCDInterfaceImp extends NamedImp implements MCDInterface_NSF {

	private final VehicleFile.Interface data;
	private int status = 29442;
	/** Whether the caller connected this interface (rather than preparing the VCI access layer). */
	boolean connectedByCaller;

	MCDInterfaceImp(VehicleFile.Interface data) {
		super(data.name, data.longName, data.longName);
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

	@Override
	public void detectInterfaces(String optionString) {
		// no interfaces behind this one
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
		return new CollectionImp.AsciiStrings();
	}

	private static MCDException notAvailable() {
		return MCDExceptionImp.error("not available in this stand-in");
	}

	@Override public MCDValues execIOCtrl(String iOCtrlName, MCDValue inputData, long inputDataItemType, long outputDataSize) throws MCDException { throw notAvailable(); }
	@Override public MCDDbInterfaceCable getCurrentDbInterfaceCable() throws MCDException { throw notAvailable(); }
	@Override public BigInteger getCurrentTime() throws MCDException { throw notAvailable(); }
	@Override public MCDDbInterfaceCables getDbInterfaceCables() throws MCDException { throw notAvailable(); }
	@Override public String getFirmwareName() throws MCDException { throw notAvailable(); }
	@Override public MCDVersion getFirmwareVersion() throws MCDException { throw notAvailable(); }
	@Override public String getHardwareName() throws MCDException { throw notAvailable(); }
	@Override public long getHardwareSerialNumber() throws MCDException { throw notAvailable(); }
	@Override public MCDVersion getHardwareVersion() throws MCDException { throw notAvailable(); }
	@Override public MCDVersion getMVCIVersionPart1StandardVersion() throws MCDException { throw notAvailable(); }
	@Override public MCDVersion getMVCIVersionPart2StandardVersion() throws MCDException { throw notAvailable(); }
	@Override public double getProgrammingVoltage(long pinOnInterfaceConnector) throws MCDException { throw notAvailable(); }
	@Override public String getVendorName() throws MCDException { throw notAvailable(); }
	@Override public void reset() throws MCDException { throw notAvailable(); }
	@Override public void setProgrammingVoltage(long pinOnInterfaceConnector, double voltage) throws MCDException { throw notAvailable(); }
}
