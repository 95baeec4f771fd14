// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The MCD-3D system: projects, interfaces, properties, state and lock.
 */
public interface MCDSystem {
	void deselectProject() throws MCDException;

	void detectInterfaces(String optionString) throws MCDException;

	MCDVersion getASAMMCDVersion() throws MCDException;

	MCDProject getActiveProject() throws MCDException;

	MCDInterfaces getConnectedInterfaces();

	MCDInterfaces getCurrentInterfaces() throws MCDException;

	MCDDbProjectDescriptions getDbProjectDescriptions() throws MCDException;

	MCDEnumValue getEnumValue() throws MCDException;

	int getLockState() throws MCDException;

	MCDDatatypeAsciiStrings getPduApiNames_NSF() throws MCDException;

	MCDValue getProperty(String name) throws MCDException;

	MCDDatatypeAsciiStrings getPropertyNames() throws MCDException;

	int getState() throws MCDException;

	MCDValue getSystemParameter(String name) throws MCDException;

	MCDVersion getVersion() throws MCDException;

	boolean isUnsupportedComParametersAccepted() throws MCDException;

	void lockServer() throws MCDException;

	void prepareVciAccessLayer() throws MCDException;

	void releaseEventHandler(long eventHandlerId) throws MCDException;

	MCDProject selectProject(MCDDbProjectDescription projectDescription) throws MCDException;

	void selectProjectByName(String projectName) throws MCDException;

	long setEventHandler(MCDEventHandler eventHandler) throws MCDException;

	void setProperty(String name, MCDValue value) throws MCDException;

	void unlockServer() throws MCDException;

	void unprepareVciAccessLayer() throws MCDException;

	void unsupportedComParametersAccepted(boolean accepted) throws MCDException;
}
