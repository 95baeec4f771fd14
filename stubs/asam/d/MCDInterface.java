// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

import java.math.BigInteger;

/**
 * A vehicle communication interface (VCI).
 */
public interface MCDInterface extends MCDNamedObject {
	void connect() throws MCDException;

	void detectInterfaces(String optionString) throws MCDParameterizationException, MCDSystemException,
			MCDProgramViolationException;

	void disconnect() throws MCDException;

	MCDValues execIOCtrl(String iOCtrlName, MCDValue inputData, long inputDataItemType, long outputDataSize) throws MCDException;

	double getBatteryVoltage() throws MCDException;

	MCDValue getClampState(long pinOnInterfaceConnector, String clampName) throws MCDException;

	MCDDbInterfaceCable getCurrentDbInterfaceCable() throws MCDException;

	BigInteger getCurrentTime() throws MCDException;

	MCDDbInterfaceCables getDbInterfaceCables() throws MCDException;

	String getFirmwareName() throws MCDException;

	MCDVersion getFirmwareVersion() throws MCDException;

	String getHardwareName() throws MCDException;

	long getHardwareSerialNumber() throws MCDException;

	MCDVersion getHardwareVersion() throws MCDException;

	MCDInterfaceResources getInterfaceResources() throws MCDException;

	MCDDatatypeAsciiStrings getIOControlNames();

	MCDVersion getMVCIVersionPart1StandardVersion() throws MCDException;

	MCDVersion getMVCIVersionPart2StandardVersion() throws MCDException;

	String getModuleTypeName_NSF();

	String getPDUApiSoftwareName() throws MCDException;

	MCDVersion getPDUApiSoftwareVersion() throws MCDException;

	double getProgrammingVoltage(long pinOnInterfaceConnector) throws MCDException;

	int getStatus() throws MCDException;

	String getVendorName() throws MCDException;

	void reset() throws MCDException;

	void setProgrammingVoltage(long pinOnInterfaceConnector, double voltage) throws MCDException;
}
