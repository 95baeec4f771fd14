/*
 * Declares the server facade over an ASAM MCD-3D system. It gives access to the MCDSystem and
 * project, resolves text IDs and captions for database parameters, and creates logical links and
 * link monitors. It also runs interface detection, preparation, locking and PDU API selection, and
 * hands out sub-facades for events, flash, info and trace. Getters marked @Nonnull spare callers a
 * null check; methods that throw MCDException pass MCD-layer failures through, while those that
 * throw EcuComException report framework failures.
 */
package de.daldazo.framework.server;

import asam.d.MCDDbIdentDescription;
import asam.d.MCDDbProject;
import asam.d.MCDDbResponseParameter;
import asam.d.MCDDbSpecialDataGroup;
import asam.d.MCDDbSpecialDataGroupCaption;
import asam.d.MCDDiagService;
import asam.d.MCDException;
import asam.d.MCDInterface;
import asam.d.MCDLogicalLink;
import asam.d.MCDParameter;
import asam.d.MCDProject;
import asam.d.MCDRequestParameter;
import asam.d.MCDResponseParameter;
import asam.d.MCDSystem;
import asam.d.MCDValue;

import de.daldazo.ecf.trace.EcuComFrameworkTrace;
import de.daldazo.framework.IReleaseVersions;
import de.daldazo.framework.interfaces.IEcuComStandardInterfaceIntern;
import de.daldazo.framework.interfaces.IEcuComStandardInterfacesIntern;
import de.daldazo.framework.interfaces.VciPowerState;
import de.daldazo.framework.services.IServiceStatusCodeResolver;
import de.daldazo.framework.trace.BusName;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComInterfaceResource;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterface;
import de.daldazo.smardlang.corpext.ecucom.framework.monitor.IEcuComLogicalLinkMonitor;

import java.util.List;

import javax.annotation.Nonnull;

public interface IEcuComMcdServer {
	public IReleaseVersions getReleaseVersions();

	@Nonnull
	public MCDSystem getMcdSystem();

	public MCDProject getMcdProject();

	public String getUnitTextID(MCDParameter parameter) throws MCDException;

	/**
	 * Java picks among the three getLongNameID overloads by the argument's compile-time type, not
	 * its runtime class.
	 */
	public String getLongNameID(MCDParameter parameter) throws MCDException;

	public String getLongNameID(MCDRequestParameter parameter) throws MCDException;

	public String getLongNameID(MCDResponseParameter responseParameter) throws MCDException;

	public String getValueTextID(MCDResponseParameter responseParameter) throws MCDException;

	/**
	 * The two monitor factories differ only in how the bus is named: by BusName constant or by
	 * interface resource.
	 */
	IEcuComLogicalLinkMonitor createEcuComLogicalLinkMonitor(BusName busName) throws EcuComException;

	IEcuComLogicalLinkMonitor createEcuComLogicalLinkMonitor(IEcuComInterfaceResource iEcuComInterfaceResource) throws EcuComException;

	String getProjectPath() throws EcuComException;

	void setProjectPath(String consoleProjectPath) throws EcuComException;

	/**
	 * Returns a List and may throw, whereas getStandardInterfaceNames returns an array and
	 * declares no exception.
	 */
	List<String> getInterfaceNames() throws EcuComException;

	/**
	 * Reports its outcome as a boolean instead of throwing.
	 */
	boolean uninitializeServer();

	String getRevisionLabel(MCDDbProject dbProject);

	MCDDbResponseParameter getDbResponseParameter(MCDDbIdentDescription identDescr);

	boolean hasCaption(MCDDbSpecialDataGroup mcddbSpecialDataGroup) throws EcuComException;

	MCDDbSpecialDataGroupCaption getCaption(MCDDbSpecialDataGroup mcddbSpecialDataGroup) throws EcuComException;

	void prepareInterface(boolean reconnect) throws MCDException;

	void unprepareInterface() throws MCDException;

	@Nonnull
	IEcuComStandardInterfacesIntern getStandardInterfaces();

	/**
	 * Short-name lookup; getStandardInterfaceByLongName is the long-name counterpart.
	 */
	IEcuComStandardInterface getStandardInterface(String shortName);

	IEcuComStandardInterface getStandardInterfaceByLongName(String interfaceName);

	/**
	 * Returns the internal interface type, unlike the two name lookups above, which return the
	 * public one.
	 */
	IEcuComStandardInterfaceIntern getVciBySerialNumber(String serialNumberString);

	String[] getStandardInterfaceNames();

	MCDLogicalLink createLogicalLinkByNameAndInterface(String name, MCDProject mcdProject) throws MCDException;

	List<String> getServiceNamesForLogicalLink(String logicalLinkName) throws MCDException;

	IServiceStatusCodeResolver getServiceStatusCodeResolver();
	boolean isUdsGatewayTransportModusServiceAvailable() throws MCDException;

	/**
	 * The two detectInterfaces overloads declare different exception types: EcuComMcdException
	 * here and EcuComException for the parameterised form.
	 */
	void detectInterfaces() throws EcuComMcdException;

	void detectInterfaces(String psm, String psv, String cm, String vdt, String[] da) throws EcuComException;

	List<String> getAvailablePduApis();

	String getCurrentPduApi();

	/**
	 * The boolean return reports whether the requested API was taken as current.
	 */
	boolean setCurrentPduApi(String api);

	MCDInterface getMcdInterface();

	void setMcdInterfaceData(IEcuComStandardInterfaceIntern standardInterface);

	/**
	 * getConnectedInterface returns the internal type and getConnectedStandardInterface the public
	 * one, and both may throw EcuComException.
	 */
	IEcuComStandardInterfaceIntern getConnectedInterface() throws EcuComException;

	IEcuComStandardInterface getConnectedStandardInterface() throws EcuComException;

	void suppressPositiveResponseHandling(MCDDiagService diagService);

	IVciAccessLayer getVciAccessLayer();

	void lockServer() throws EcuComException;

	void unlockServer() throws EcuComException;

	/**
	 * Both state getters return raw int codes; mcdEnumValueToString is the member that turns an
	 * int into a String.
	 */
	int getSystemState() throws MCDException;

	int getLockState() throws MCDException;

	void deselectProject() throws MCDException;

	IEcuComMcdEvent getMcdEvent();

	IEcuComMcdFlash getMcdFlash();

	String mcdEnumValueToString(int value);

	@Nonnull
	IEcuComMcdInfo getMcdInfo();

	@Nonnull
	IEcuComMcdTrace getMcdTrace();

	@Nonnull
	EcuComFrameworkTrace getEcuComFrameworkTrace();

	IConnectedInterfaceData getConnectedInterfaceData();

	@Nonnull
	VciPowerState getInterfaceState();

	/**
	 * Never returns null, but creation failures surface as MCDException.
	 */
	@Nonnull
	MCDValue createMCDValue() throws MCDException;


}
