// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import asam.d.MCDDatatypeAsciiStrings;
import asam.d.MCDDbProjectDescription;
import asam.d.MCDDbProjectDescriptions;
import asam.d.MCDEnumValue;
import asam.d.MCDEventHandler;
import asam.d.MCDException;
import asam.d.MCDInterfaces;
import asam.d.MCDProject;
import asam.d.MCDSystem;
import asam.d.MCDValue;
import asam.d.MCDVersion;

/**
 * The MCD system (first stand-in: a system without projects or interfaces).
 */
public class MCDSystemImp implements MCDSystem {

	public static boolean isAuthorized_NSF() {
		return false;
	}

	public static byte[] getSeedForMac_NSF(String application) {
		return new byte[8];
	}

	public static void sendMac_NSF(byte[] mac) {
		// grants nothing
	}

	public MCDSystemImp() throws MCDException {
	}

	private static MCDException notAvailable() {
		return new MCDExceptionImp(0x00d089L, "not available in this stand-in");
	}

	@Override public void deselectProject() throws MCDException { throw notAvailable(); }
	@Override public void detectInterfaces(String optionString) throws MCDException { throw notAvailable(); }
	@Override public MCDVersion getASAMMCDVersion() throws MCDException { throw notAvailable(); }
	@Override public MCDProject getActiveProject() throws MCDException { throw notAvailable(); }
	@Override public MCDInterfaces getConnectedInterfaces() { return null; }
	@Override public MCDInterfaces getCurrentInterfaces() throws MCDException { throw notAvailable(); }
	@Override public MCDDbProjectDescriptions getDbProjectDescriptions() throws MCDException { throw notAvailable(); }
	@Override public MCDEnumValue getEnumValue() throws MCDException { throw notAvailable(); }
	@Override public int getLockState() throws MCDException { throw notAvailable(); }
	@Override public MCDDatatypeAsciiStrings getPduApiNames_NSF() throws MCDException { throw notAvailable(); }
	@Override public MCDValue getProperty(String name) throws MCDException { throw notAvailable(); }
	@Override public MCDDatatypeAsciiStrings getPropertyNames() throws MCDException { throw notAvailable(); }
	@Override public int getState() throws MCDException { throw notAvailable(); }
	@Override public MCDValue getSystemParameter(String name) throws MCDException { throw notAvailable(); }
	@Override public MCDVersion getVersion() throws MCDException { throw notAvailable(); }
	@Override public boolean isUnsupportedComParametersAccepted() throws MCDException { throw notAvailable(); }
	@Override public void lockServer() throws MCDException { throw notAvailable(); }
	@Override public void prepareVciAccessLayer() throws MCDException { throw notAvailable(); }
	@Override public void releaseEventHandler(long eventHandlerId) throws MCDException { throw notAvailable(); }
	@Override public MCDProject selectProject(MCDDbProjectDescription projectDescription) throws MCDException { throw notAvailable(); }
	@Override public void selectProjectByName(String projectName) throws MCDException { throw notAvailable(); }
	@Override public long setEventHandler(MCDEventHandler eventHandler) throws MCDException { throw notAvailable(); }
	@Override public void setProperty(String name, MCDValue value) throws MCDException { throw notAvailable(); }
	@Override public void unlockServer() throws MCDException { throw notAvailable(); }
	@Override public void unprepareVciAccessLayer() throws MCDException { throw notAvailable(); }
	@Override public void unsupportedComParametersAccepted(boolean accepted) throws MCDException { throw notAvailable(); }
}
