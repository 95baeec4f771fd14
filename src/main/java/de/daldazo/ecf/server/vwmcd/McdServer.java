package de.daldazo.ecf.server.vwmcd;

import asam.d.MCDDatatypeAsciiStrings;
import asam.d.MCDDbIdentDescription;
import asam.d.MCDDbProject;
import asam.d.MCDDbResponseParameter;
import asam.d.MCDDbSpecialDataGroup;
import asam.d.MCDDbSpecialDataGroupCaption;
import asam.d.MCDDiagService;
import asam.d.MCDEnumValue;
import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDInterface;
import asam.d.MCDInterfaces;
import asam.d.MCDLogicalLink;
import asam.d.MCDParameter;
import asam.d.MCDProject;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDService;
import asam.d.MCDSystem;
import asam.d.MCDSystemState;
import asam.d.MCDTextTableElement;
import asam.d.MCDValue;
import asam.d.MCDVersion;
import asam.d.imp.MCDExceptionImp;
import asam.d.imp.MCDSystemImp;

import de.daldazo.ecf.ReleaseVersions;
import de.daldazo.ecf.interfaces.BatteryVoltage;
import de.daldazo.ecf.server.vwmcd.interfaces.EcuComStandardInterface;
import de.daldazo.ecf.server.vwmcd.interfaces.EcuComStandardInterfaces;
import de.daldazo.ecf.server.vwmcd.services.ServiceStatusCodeResolver;
import de.daldazo.ecf.server.vwmcd.utils.McdEvent;
import de.daldazo.ecf.server.vwmcd.utils.McdFlash;
import de.daldazo.ecf.server.vwmcd.utils.McdInfo;
import de.daldazo.ecf.server.vwmcd.utils.McdTrace;
import de.daldazo.ecf.trace.EcuComFrameworkTrace;
import de.daldazo.ecf.utils.Precondition;
import de.daldazo.ecf.utils.concurrent.ExecutorServices;
import de.daldazo.framework.IReleaseVersions;
import de.daldazo.framework.events.InterfaceEventEmitter;
import de.daldazo.framework.interfaces.ClampPowerState;
import de.daldazo.framework.interfaces.IEcuComStandardInterfaceIntern;
import de.daldazo.framework.interfaces.VciPowerState;
import de.daldazo.framework.interfaces.VciProperties;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IConnectedInterfaceData;
import de.daldazo.framework.server.IEcuComMcdEvent;
import de.daldazo.framework.server.IEcuComMcdFlash;
import de.daldazo.framework.server.IEcuComMcdInfo;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.framework.server.IEcuComMcdTrace;
import de.daldazo.framework.server.IVciAccessLayer;
import de.daldazo.framework.services.IServiceStatusCodeResolver;
import de.daldazo.framework.trace.BusName;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComNoValidMcdServerFoundException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComConnectedInterface;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComInterfaceResource;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterface;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterfaces;
import de.daldazo.smardlang.corpext.ecucom.framework.monitor.IEcuComLogicalLinkMonitor;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class McdServer implements IEcuComMcdServer {
	private final static Log LOG = LogFactory.getLog(McdServer.class);
	public final static String PROJECT_ROOT_PROPERTY = "de.daldazo.MCD3D_ProjectRootDir_001";
	public final static String MCD3D_LOGDIRECTORY_PROPERTY = "de.daldazo.MCD3D_LogDirectory";

	public final static double BATTERY_VOLTAGE_MINIMUM = 5.0 * 1000.0;

	private final IReleaseVersions releaseVersions;

	/**
	 * the MCDSystem of this server
	 */
	@Nonnull
	private final MCDSystem mcdSystem;
	private final MCDEnumValue enumValues;

	private final IVciAccessLayer vciAccessLayer;
	/**
	 * info component, never null
	 */
	@Nonnull
	private final McdInfo mcdInfo;

	/**
	 * trace component, never null
	 */
	@Nonnull
	private final McdTrace mcdTrace;
	@Nonnull
	private final EcuComFrameworkTrace trace;
	private final McdFlash mcdFlash;
	private final McdEvent mcdEvent;

	/**
	 * holds all connected interfaces and the corresponding data of the connected vci of the framework
	 */
	private IConnectedInterfaceData connectInterfaceData;

	/**
	 * initializes the instance, may fail with an exception.
	 *
	 * @throws EcuComMcdException
	 */
	public McdServer() throws EcuComMcdException {
		// Every failure while creating the MCD system, including linkage errors when the MCD jars
		// or native libraries cannot be loaded, is logged and turned into
		// EcuComNoValidMcdServerFoundException; only the message text survives and the cause is
		// not chained.
		try {
			// -- Look for VWMCD authorization
			if (!MCDSystemImp.isAuthorized_NSF()) {
				// placeholder for the HMAC secret of the MCD system
				byte secret[] = new byte[64];
				SecretKeySpec keySpec = new SecretKeySpec(secret, "HmacSHA512");
				Mac mac = Mac.getInstance("HmacSHA512");
				mac.init(keySpec);
				byte seed[] = MCDSystemImp.getSeedForMac_NSF("ODIS Engineering");
				byte key[] = mac.doFinal(seed);
				MCDSystemImp.sendMac_NSF(key); // key authentication
			}
			// This second check only logs the outcome, so construction continues even when
			// authorization failed.
			if (MCDSystemImp.isAuthorized_NSF()) {
				LOG.info("Application is authorized for VWMCD!");
			} else {
				LOG.error("Application is NOT authorized for VWMCD!");
			}
			// mcdSystem is final and assigned only here; every catch below throws, which is what
			// lets the compiler treat it as definitely assigned afterwards.
			mcdSystem = new MCDSystemImp();
		} catch (MCDException e) {
			McdServer.LOG.fatal("MCDException: Instanziierung des MCD-3D-Systems fehlgeschlagen: " + e.getMessage());
			throw new EcuComNoValidMcdServerFoundException(
					"EcuComException: Das EcuComFramework konnte nicht initialisiert werden.");
		} catch (NoClassDefFoundError e) {
			McdServer.LOG.fatal("NoClassDefFoundError: Instanziierung des MCD-3D-Systems fehlgeschlagen: "
					+ e.getMessage());
			throw new EcuComNoValidMcdServerFoundException(
					"NoClassDefFoundError: MCD-Jar-Dateien können nicht referenziert werden. Fehler bei der Initialisierung des MCD-Systems.");
		} catch (UnsatisfiedLinkError e) {
			McdServer.LOG.fatal("UnsatisfiedLinkError: Instanziierung des MCD-3D-Systems fehlgeschlagen: "
					+ e.getMessage());
			throw new EcuComNoValidMcdServerFoundException(
					"UnsatisfiedLinkError: MCD-Jar-Dateien können nicht referenziert werden. Fehler bei der Initialisierung des MCD-Systems.");
		} catch (Throwable ex) {
			McdServer.LOG.fatal("Throwable: Instanziierung des MCD-3D-Systems fehlgeschlagen: " + ex.getMessage());
			throw new EcuComNoValidMcdServerFoundException(
					"Throwable: MCD-Jar-Dateien können nicht referenziert werden. Fehler bei der Initialisierung des MCD-Systems.");
		}

		// Order matters here: McdTrace, McdFlash and EcuComFrameworkTrace receive this server
		// before the constructor ends, and releaseVersions and trace are still null until their
		// own lines run, so these components must not call getReleaseVersions() or
		// getEcuComFrameworkTrace() while they are being constructed.
		try {
			// -- Initialize
			enumValues = mcdSystem.getEnumValue();
			mcdInfo = new McdInfo(mcdSystem);

			McdServer.LOG.info("MCD-Version    = <" + mcdInfo.getMcdVersion() + ">");
			McdServer.LOG.info("Vendor-Name    = <" + mcdInfo.getVendorName() + ">");
			McdServer.LOG.info("Vendor-Product = <" + mcdInfo.getVendorProductName() + ">");
			McdServer.LOG.info("Vendor-Version = <" + mcdInfo.getVendorVersion() + ">");
			// getCurrentPduApi() maps its own MCDException to an unchecked EcuCom exception, which
			// passes through the catch below unchanged; only a raw MCDException from this block is
			// mapped to code 3001.
			McdServer.LOG.info("Aktuelle PDU-API = <" + getCurrentPduApi() + ">");
			vciAccessLayer = new VciAccessLayer(mcdSystem);
			mcdTrace = new McdTrace(this);
			mcdFlash = new McdFlash(this);
			mcdEvent = new McdEvent(mcdSystem, InterfaceEventEmitter.of(this, null, null, ExecutorServices.get()
					.eventGenerationScheduler()));
			connectInterfaceData = new ConnectedInterfaceData();

			// -- configure the VW-MCD3D system properties (a system property of the same name overrides the default)
			configureVWMCDProperty("de.daldazo.MCD3D_STRUCTURE_VISIBILITY", "1");
			// A property that cannot be set is only logged inside configureVWMCDProperty, so
			// construction goes on with the system's own value.
			configureVWMCDProperty("de.daldazo.MCD3D_PDU_LENGTH_CHECK", "0");
			configureVWMCDProperty("de.daldazo.MCD3D_SESSION_RENAMING", "1");
			configureVWMCDProperty("de.daldazo.MCD3D_SUPPRESS_EXCEPTION", "1");
			configureVWMCDProperty("de.daldazo.MCD3D_LATEBOUND_FILESIZE_CHECK", "1");
			configureVWMCDProperty("de.daldazo.MCD3D_CONSTRAINT_CHECK", "0");
			configureVWMCDProperty("de.daldazo.MCD3D_CONSTRAINT_CHECK_ODX_21_22", "1");
			configureVWMCDProperty("de.daldazo.MCD3D_MAX_NO_OF_LOGFILES", "9");
			configureVWMCDProperty("de.daldazo.MCD3D_MAX_SIZE_OF_LOGFILE", "11400");
			// This runs after the properties are configured and throws on failure, unlike
			// configureVWMCDProperty, so a failure here aborts construction with code 3001.
			setUnsupportedComParametersAccepted(mcdSystem);
			releaseVersions = ReleaseVersions.get();
			trace = EcuComFrameworkTrace.createInstance(this);
		} catch (MCDException ex) {
			McdServer.LOG.fatal("Initialisierung des MCD-3D-Systems fehlgeschlagen: " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3001);
		}

	}

	/**
	 * Mark the MCD server that any problem which occurs at modifying a ComParameter can be ignored.
	 *
	 * @param system
	 *          the MCD system
	 * @throws MCDException
	 *           may to be thrown
	 */
	private static void setUnsupportedComParametersAccepted(final MCDSystem system) throws MCDException {
		// Switched on only when it is off; the value is read back for the log, and the trailing
		// asterisk marks that it was changed here.
		if (system.isUnsupportedComParametersAccepted()) {
			McdServer.LOG.info("VW-MCD Config: \"UnsupportedComParametersAccepted\" == 'true'");
		} else {
			system.unsupportedComParametersAccepted(true);
			McdServer.LOG.info("VW-MCD Config: \"UnsupportedComParametersAccepted\" == '"
					+ system.isUnsupportedComParametersAccepted() + "' *");
		}

	}

	/**
	 * Collects all properties into a single debug message; a property that cannot be read is
	 * written as its error text, and the first exception seen is attached to that message.
	 */
	private final void logVWMCDProperties(final boolean de_daldazo_only) {
		MCDException ex = null;
		final StringBuilder sb = new StringBuilder("VW-MCD System Properties:");

		try {
			final MCDDatatypeAsciiStrings propNames = mcdSystem.getPropertyNames();
			for (long idx = 0, end = propNames.getCount(); idx != end; ++idx) {
				try {
					final String propName = propNames.getItemByIndex(idx);
					// With de_daldazo_only set, only names with the "de.daldazo" prefix are
					// listed.
					if (de_daldazo_only && !propName.startsWith("de.daldazo")) {
						continue;
					}
					sb.append(String.format("%n\t%20s: ", propName));
					try {
						sb.append('"').append(mcdSystem.getProperty(propName).getValueAsString()).append('"');
					} catch (MCDException e) {
						if (null == ex) {
							ex = e;
						}
						sb.append(e.getError().getCodeDescription() + " / " + e.getError().getVendorCodeDescription());
						continue;
					}
				} catch (MCDException e) {
					if (null == ex) {
						ex = e;
					}
					sb.append(String.format("%n\tPropertyname nicht ermittelbar - %s", e.getError().getCodeDescription()
							+ " / " + e.getError().getVendorCodeDescription()));
					continue;
				}
			}
		} catch (MCDException e) {
			if (null == ex) {
				ex = e;
			}
			sb.append(" nicht ermittelbar - " + e.getError().getCodeDescription() + " / "
					+ e.getError().getVendorCodeDescription());
		} finally {
			if (null == ex) {
				McdServer.LOG.debug(sb.toString());
			} else {
				McdServer.LOG.debug(sb.toString(), ex);
			}
		}

	}

	/**
	 * The existing MCDValue is fetched first so that the new string is set on a value object of
	 * the property's own type; errors are only logged.
	 */
	private void configureVWMCDProperty(final String propertyName, final String defaultValue) {
		MCDValue mcdValue;
		String stringValue;
		try {
			// get the property
			mcdValue = mcdSystem.getProperty(propertyName);
			// override with system property if set, else use default
			stringValue = System.getProperty(propertyName, defaultValue);
			mcdValue.setValueAsString(stringValue);
			// set property
			mcdSystem.setProperty(propertyName, mcdValue);
			// reget property to log the value actually set
			final String setValue = mcdSystem.getProperty(propertyName).getValueAsString();
			if ((setValue.trim().isEmpty()) || !setValue.trim().equals(stringValue.trim())) {
				McdServer.LOG.info("VW-MCD Config: \"" + propertyName + "\" set to '" + setValue + "'  (expected: '"
						+ stringValue + "')");
			} else {
				McdServer.LOG.info("VW-MCD Config: \"" + propertyName + "\" set to '" + setValue + "'");
			}
		} catch (final MCDException ex) {
			McdServer.LOG.error("VW-MCD Config: \"" + propertyName + "\" could not be set: " + CommonMcd.mkString(ex));
		}
	}

	@Override
	public final IReleaseVersions getReleaseVersions() {
		return releaseVersions;
	}

	/**
	 * Never throws: an unknown value, e.g. 42, gives "<no MCDEnumValue: 42>".
	 */
	@Override
	public final String mcdEnumValueToString(final int enumValue) {
		try {
			return enumValues.getStringFromEnum(enumValue);
		} catch (final MCDException e) {
			return "<no MCDEnumValue: " + enumValue + ">";
		}
	}

	@Override
	@Nonnull
	public final IEcuComMcdInfo getMcdInfo() {
		return mcdInfo;
	}

	@Override
	@Nonnull
	public final IEcuComMcdTrace getMcdTrace() {
		return mcdTrace;
	}

	@Override
	@Nonnull
	public final EcuComFrameworkTrace getEcuComFrameworkTrace() {
		return trace;
	}

	@Override
	public IEcuComMcdFlash getMcdFlash() {
		return mcdFlash;
	}

	@Override
	public IEcuComMcdEvent getMcdEvent() {
		return mcdEvent;
	}

	@Override
	public boolean uninitializeServer() {
		return true;
	}

	/**
	 * this methods give the internal used MCDSystem-reference back.
	 *
	 * @return the internal MCDSystem reference, but never null.
	 */
	@Override
	@Nonnull
	public MCDSystem getMcdSystem() {
		return mcdSystem;
	}

	/**
	 * Returns null when no project is active, so callers must check.
	 */
	@Override
	public MCDProject getMcdProject() {
		try {
			return mcdSystem.getActiveProject();
		} catch (final MCDException e) {
			McdServer.LOG.warn("No active MCDProject: " + e.getError().getVendorCodeDescription());
			return null;
		}
	}

	/**
	 * @see de.daldazo.framework.server.IEcuComMcdServer#getUnitTextID(MCDParameter)
	 */
	@Override
	public String getUnitTextID(final MCDParameter parameter) throws MCDException {
		// Despite the throws clause, errors are logged and an empty string is returned, so callers
		// cannot tell a failure from an empty ID.
		try {
			return parameter.getUnitTextID_NSF();
		} catch (final MCDException ex) {
			// -> schlucken und Bearbeitung fortsetzen
			McdServer.LOG.error("Error in getUnitTextID(), returning empty String: " + CommonMcd.mkString(ex));
			return "";
		}
	}

	@Override
	public String getLongNameID(final MCDParameter parameter) throws MCDException {
		try {
			return parameter.getDbObject().getLongNameID();
		} catch (final MCDException ex) {
			// -> schlucken und Bearbeitung fortsetzen
			McdServer.LOG.error("Error in getLongNameID(), returning empty String: " + CommonMcd.mkString(ex));
			return "";
		}
	}

	@Override
	public String getLongNameID(final MCDRequestParameter parameter) throws MCDException {
		// Routes to the MCDParameter overload so the error handling is shared.
		return getLongNameID((MCDParameter) parameter);
	}

	@Override
	public String getLongNameID(final MCDResponseParameter parameter) throws MCDException {
		return getLongNameID((MCDParameter) parameter);
	}

	@Override
	public String getValueTextID(final MCDResponseParameter parameter) throws MCDException {
		try {
			final MCDTextTableElement textTableElement = parameter.getTextTableElement();
			return textTableElement.getLongNameID();
		} catch (final MCDException ex) {
			// -> schlucken und Bearbeitung fortsetzen
			McdServer.LOG.error("Error in getValueTextID(), returning empty String: " + CommonMcd.mkString(ex));
			return "";
		}
	}

	@Override
	public final IEcuComLogicalLinkMonitor createEcuComLogicalLinkMonitor(BusName busName) throws EcuComException {
		return new LogicalLinkMonitor(busName, this);
	}

	/**
	 * Reads the project root directory property; a failure is mapped to code 3042, and in
	 * setProjectPath to 3043.
	 */
	@Override
	public String getProjectPath() throws EcuComException {
		String projectpath;
		MCDValue mcdProjectPathValue;
		try {
			mcdProjectPathValue = getMcdSystem().getProperty(McdServer.PROJECT_ROOT_PROPERTY);
			projectpath = mcdProjectPathValue.getValueAsString();
			if (McdServer.LOG.isDebugEnabled()) {
				McdServer.LOG.debug("Wert des Projektpfades: " + mcdProjectPathValue.getValueAsString());
			}
			return projectpath;
		} catch (final MCDException ex) {
			McdServer.LOG.error(CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3042);
		}
	}

	@Override
	public void setProjectPath(final String projectPath) throws EcuComException {
		try {
			final MCDValue mcdProjectPathValue = getMcdSystem().getProperty(McdServer.PROJECT_ROOT_PROPERTY);
			McdServer.LOG.info("Ausgangswert des Projektpfades: " + mcdProjectPathValue.getValueAsString());
			// The fetched value object is changed and written back; the log after the set shows
			// this local object, not a value read back from the system.
			mcdProjectPathValue.setAsciistring(projectPath);
			getMcdSystem().setProperty(McdServer.PROJECT_ROOT_PROPERTY, mcdProjectPathValue);
			McdServer.LOG.info("Neuer Wert für den Projektpfad nach set: " + mcdProjectPathValue.getValueAsString());
		} catch (final MCDException ex) {
			McdServer.LOG.error(CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3043);
		}
	}

	/**
	 * An empty list when no interfaces are connected; null entries are skipped.
	 */
	@Override
	public List<String> getInterfaceNames() throws EcuComException {
		final List<String> list = new ArrayList<String>();

		MCDInterface theInterface = null;
		try {
			final MCDInterfaces mcdInterfaces = this.mcdSystem.getConnectedInterfaces();
			if (mcdInterfaces != null) {
				final long cnt = mcdInterfaces.getCount();
				for (int ii = 0; ii < cnt; ii++) {
					theInterface = mcdInterfaces.getItemByIndex(ii);
					if (theInterface != null) {
						list.add(theInterface.getShortName());
					}
				}
			}

			return list;
		} catch (final MCDException e) {
			McdServer.LOG.error(CommonMcd.mkString(e));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(e, 3029);
		}
	}

	/**
	 * @see de.daldazo.framework.server.IEcuComMcdServer#getRevisionLabel(MCDDbProject)
	 */
	@Override
	public String getRevisionLabel(final MCDDbProject dbProject) {
		// --Format Major.Minor.Revision XX.YY.ZZ
		try {
			final MCDVersion version = dbProject.getVersion();
			// Example: version 2.1.0 gives "2.1.0"; on error the stack trace is printed and
			// "XX.YY.ZZ" is returned.
			return version.getMajor() + "." + version.getMinor() + "." + version.getRevision();
		} catch (final MCDException e) {
			e.printStackTrace();
			return "XX.YY.ZZ";
		}
	}

	@Override
	public MCDDbResponseParameter getDbResponseParameter(final MCDDbIdentDescription mcdDbIdentDescription) {
		try {
			return mcdDbIdentDescription.getDbResponseParameter();
		} catch (final MCDException e) {
			McdServer.LOG.error("Failed: " + CommonMcd.mkString(e));
			return null;
		}
	}

	@Override
	public boolean hasCaption(MCDDbSpecialDataGroup sdg) throws EcuComException {
		return sdg.hasCaption();
	}

	@Override
	public MCDDbSpecialDataGroupCaption getCaption(MCDDbSpecialDataGroup sdg) throws EcuComException {
		try {
			return sdg.getCaption();
		} catch (MCDException e) {
			McdServer.LOG.error(CommonMcd.mkString(e));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(e, 3040);
		}
	}

	/**
	 * Order: mark the access layer prepared, reconnect the last VCI only when asked and one is
	 * recorded, otherwise forget it, then fail if nothing is connected.
	 */
	@Override
	public void prepareInterface(final boolean reconnect) throws MCDException {
		try {
			getVciAccessLayer().setPrepared();
			McdServer.LOG.info("Zahl der current/connected  interfaces <" + mcdSystem.getCurrentInterfaces().getCount()
					+ "/" + mcdSystem.getConnectedInterfaces().getCount() + ">");

			McdServer.LOG.info("Reconnect ist zu behandeln: " + reconnect);
			if (reconnect && connectInterfaceData.hasLastConnected()) {
				reconnectVCI(connectInterfaceData.lastConnected());
			} else {
				connectInterfaceData.resetLastConnected();
			}

			McdServer.LOG.info("Aktuelle PDU-API: " + getCurrentPduApi());
			if (mcdSystem.getConnectedInterfaces().getCount() == 0) {
				McdServer.LOG.error("Interface konnte nicht verbunden werden");
				// EcuComException is not in the throws clause, so it is unchecked.
				throw new EcuComException("Interface konnte nicht verbunden werden");
			}
			McdServer.LOG.info("Interface prepared: getState: " + decodeMcdSystemState(mcdSystem.getState())
					+ " getLockState: " + CommonMcd.decodeMcdLockState(mcdSystem.getLockState()));
		} finally {
			// Runs even when preparing failed: whenever an interface is connected, its event
			// emitter is started and its release version is checked.
			IEcuComConnectedInterface cif = getConnectedInterface();
			if (cif != null) {
				cif.startInterfaceEventEmitter();
				getReleaseVersions().checkReleaseVersion(cif, getMcdInfo());
			}
		}
	}

	/**
	 * wenn das Interface zu einem Fahrzeug geht, versuchen wieder mit dem VCI, danach mit dem Fahrzeug zu verbinden
	 *
	 * @param lastVCIConnection
	 */
	private final void reconnectVCI(final IConnectedInterfaceData.IConnectedVCI lastVCIConnection) {
		McdServer.LOG.info("Das zuletzt verbundene Interface: " + lastVCIConnection);
		final IConnectedInterfaceData.IVCIData lastVCI = lastVCIConnection.vci();
		if (!lastVCI.isDoIP()) {
			McdServer.LOG.info("Standard; Wiederverbinden nach resetInterface fuer: " + lastVCI);
			IEcuComStandardInterface standardInterface = lastVCI.hasSerialNumber() ? getVciBySerialNumber(lastVCI
					.serialNumber()) : getStandardInterfaceByLongName(lastVCI.longName());
			reConnectVCI(standardInterface, lastVCI, true);
		} else {
			McdServer.LOG.info("DoIP; Wiederverbinden nach resetInterface fuer: " + lastVCI);
			if (lastVCIConnection.hasVCIGateway()) {
				// erster Schritt: mit dem Gateway des VCIs verbinden
				IConnectedInterfaceData.IVCIData lastGatewayVCI = lastVCIConnection.vciGateway();
				McdServer.LOG.info("DoIP; Wiederverbinden mit Gateway VCI: " + lastGatewayVCI);
				IEcuComStandardInterface gatewayInterface = getVciBySerialNumber(lastGatewayVCI.serialNumber());
				// resetLastConnected is false here so the last-connected data still exists for the
				// vehicle step below.
				reConnectVCI(gatewayInterface, lastGatewayVCI, false);
				// The gateway counts as connected only when its status equals 29440; otherwise the
				// whole reconnect is aborted.
				if (gatewayInterface == null || gatewayInterface.getStatus() != 29440) {
					String err = "Keine Wiederverbindung mit dem Gateway VCI " + lastGatewayVCI + " des DoIP Fzg "
							+ lastVCI;
					McdServer.LOG.error(err);
					throw new EcuComException(err);
				}

				// und jetzt das Fahrzeug suchen
				McdServer.LOG.info("Gateway VCI verbunden. Jetzt DoIP Fzg suchen und verbinden.");
				List<IEcuComStandardInterface> doIPInterfaces = gatewayInterface.getDoIpInterfaces();
				if (doIPInterfaces == null || doIPInterfaces.isEmpty()) {
					McdServer.LOG.info("Default, keine DoIP Interfaces - zweite Suche mit langer Wartezeit folgt");
					// Second search with discovery time "12000" instead of the default "3000" used
					// by detectInterfaces().
					doIPInterfaces = gatewayInterface.getDoIpInterfaces("None", "", "DoIP-Vehicle", "12000", null);
				}
				// Exactly one DoIP vehicle must be found; with none or several the gateway stays
				// connected, its DoIP activation line is switched off and the last-connected data
				// is dropped, so a later reconnect will not retry the vehicle.
				if (doIPInterfaces == null || doIPInterfaces.isEmpty() || doIPInterfaces.size() > 1) {
					McdServer.LOG.info("Keine Wiederverbindung mit DoIP moeglich." + System.lineSeparator()
							+ " Es wurden kein oder mehr als ein DoIP fuer Gateway VCI " + lastGatewayVCI
							+ " gefunden." + System.lineSeparator() + " Gateway VCI bleibt als VCI verbunden.");
					gatewayInterface.switchDoIPActivationLine(false);
					connectInterfaceData.resetLastConnected();
				} else {
					// exakt ein DoIP wurde gefunden und kann verbunden werden
					IEcuComStandardInterface doIPInterface = doIPInterfaces.get(0);
					McdServer.LOG.info("Exakt ein DoIP Fzg wurde gefunden: " + doIPInterface.getLongName());
					McdServer.LOG.info("Status des Gateway VCI vor disconnect = "
							+ CommonMcd.decodeMcdInterfaceState(gatewayInterface.getStatus()));
					// The gateway is disconnected before the vehicle is connected.
					gatewayInterface.disconnect();
					McdServer.LOG.info("Status des Gateway VCI nach disconnect = "
							+ CommonMcd.decodeMcdInterfaceState(gatewayInterface.getStatus()));

					McdServer.LOG.info("DoIP; verbinden");
					reConnectVCI(doIPInterface, lastVCI, true);
				}
			} else {
				// es gibt kein VCI als Gateway; DoIP-Fahrzeug ueber die VIN suchen
				detectInterfaces();
				IEcuComStandardInterfaces iEcuComStandardInterfaces = getStandardInterfaces();
				if (iEcuComStandardInterfaces == null || iEcuComStandardInterfaces.getCount() == 0) {
					McdServer.LOG.error("1. Keine Interfaces!");
				}
				IEcuComStandardInterface doipInterface = iEcuComStandardInterfaces.getItemByVIN(lastVCI.vin());
				if (doipInterface == null) {
					detectInterfaces("None", "", "DoIP-Vehicle", "12000", null);
				}
				iEcuComStandardInterfaces = getStandardInterfaces();
				if (iEcuComStandardInterfaces == null || iEcuComStandardInterfaces.getCount() == 0) {
					McdServer.LOG.error("2. Keine Interfaces!");
					throw new EcuComException("Keine Interfaces!");
				}
				doipInterface = iEcuComStandardInterfaces.getItemByVIN(lastVCI.vin());
				if (doipInterface == null) {
					McdServer.LOG.error("2. Kein DoIP Interface mit der VIN <" + lastVCI.vin() + "> gefunden.");
					throw new EcuComException("Kein DoIP Interface mit der VIN <" + lastVCI.vin() + "> gefunden.");
				}
				McdServer.LOG.info("DoIP mit VIN <" + lastVCI.vin() + "> verbinden");
				reConnectVCI(doipInterface, lastVCI, true);
			}
		}
	}

	/**
	 * das eigentliche Reconnect-Handling auf anderen Methoden aufbauend
	 *
	 * @param standardInterface
	 * @param vciData
	 *          - VCI to reconnect
	 * @param resetLastConnected
	 */
	private final void reConnectVCI(final IEcuComStandardInterface standardInterface,
			final IConnectedInterfaceData.IVCIData vciData, final boolean resetLastConnected) {

		// Shared final step of every reconnect path; a missing interface is an error, and the
		// last-connected data is cleared only when the caller asks for it.
		if (standardInterface == null) {
			McdServer.LOG.error("Keine Wiederverbindung! Interface " + vciData + " nicht gefunden");
			throw new EcuComException("Interface konnte nicht identifiziert werden");
		}

		McdServer.LOG.info("Status des IEcuComStandardInterface vor connect = "
				+ CommonMcd.decodeMcdInterfaceState(standardInterface.getStatus()));
		standardInterface.connect();
		McdServer.LOG.info("Status des IEcuComStandardInterface nach connect = "
				+ CommonMcd.decodeMcdInterfaceState(standardInterface.getStatus()));

		McdServer.LOG.info("Verbindung wieder hergestellt <" + standardInterface.getLongName() + ">");
		if (resetLastConnected) {
			connectInterfaceData.resetLastConnected();
		}
	}

	/**
	 * unprepare Interface: alle verbundenen Interfaces werden disconnected.
	 *
	 * die connectInterfaceData werden jetzt gelöscht! die IEcuComStandardInterface, welche auf MCDInterface abgestuetzt sind, sind ungueltig
	 */
	@Override
	public void unprepareInterface() throws MCDException {
		McdServer.LOG.info("Zahl der current/connected  interfaces <" + mcdSystem.getCurrentInterfaces().getCount() + "/"
				+ mcdSystem.getConnectedInterfaces().getCount() + ">");

		try {
			// Always disconnects index 0, so the loop ends only because each disconnect removes
			// that interface from the connected list.
			while (mcdSystem.getConnectedInterfaces() != null && mcdSystem.getConnectedInterfaces().getCount() > 0) {
				MCDInterface mcdInterface = mcdSystem.getConnectedInterfaces().getItemByIndex(0);
				McdServer.LOG.info("Status/Anzahl connected Interfaces vor Disconnect <"
						+ CommonMcd.decodeMcdInterfaceState(mcdInterface.getStatus()) + "/"
						+ mcdSystem.getConnectedInterfaces().getCount() + ">");

				mcdInterface.disconnect();
				McdServer.LOG.info("Status/Anzahl connected Interfaces nach Disconnect <"
						+ CommonMcd.decodeMcdInterfaceState(mcdInterface.getStatus()) + "/"
						+ mcdSystem.getConnectedInterfaces().getCount() + ">");
			}
		} finally {
			// Connection data is cleared and the event emitter stopped even if a disconnect
			// throws.
			setMcdInterfaceData(null); // in jedem Fall Verbindung abziehen
			getMcdEvent().stopInterfaceEventEmitter();
		}

		McdServer.LOG.info("Interface unprepared: Systemstatus <" + decodeMcdSystemState(mcdSystem.getState())
				+ "> Lockstatus <" + CommonMcd.decodeMcdLockState(mcdSystem.getLockState()) + ">");

		// Reached only when all disconnects succeeded.
		getVciAccessLayer().setUnprepared();
	}

	/**
	 * @see de.daldazo.framework.server.IEcuComMcdServer#getStandardInterface(String)
	 */
	@Override
	public IEcuComStandardInterface getStandardInterface(@Nonnull final String shortName) {
		Precondition.Argument.nonnull(shortName, "shortName");
		return getStandardInterfaces().getItemByName(shortName);
	}

	@Override
	@Nonnull
	public EcuComStandardInterfaces getStandardInterfaces() {
		// Every call marks the access layer prepared and builds a new EcuComStandardInterfaces, so
		// results reflect the system state at the time of the call.
		getVciAccessLayer().setPrepared();
		return new EcuComStandardInterfaces(this);
	}

	/**
	 * detect interfaces, mainly for DoIP
	 */
	@Override
	public void detectInterfaces() {

		detectInterfaces(
				"PDU_IOCTL='PDU_IOCTL_VEHICLE_ID_REQUEST' PreselectionMode='None' PreselectionValue='' CombinationMode='DoIP-Vehicle' VehicleDiscoveryTime='3000'");

	}

	/**
	 * using detectInterfaces depending on the option string
	 *
	 * @param options
	 */
	private void detectInterfaces(final String options) {
		getVciAccessLayer().setPrepared();

		try {
			// An MCDException becomes an EcuCom exception in both branches; any other exception is
			// only logged as a warning, so detection then quietly yields nothing.
			mcdSystem.detectInterfaces(options);
		} catch (MCDException ex) {
			// im Fehlerfall wird die VendorErrorCodeDescription begutachtet
			MCDError mcdError = ex.getError();
			if (mcdError != null && mcdError.getVendorCodeDescription() != null
					&& mcdError.getVendorCodeDescription().indexOf("189F") == -1) {
				McdServer.LOG.error("detectInterfaces() is not supported: " + CommonMcd.mkString(ex));
				throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
			} else {
				McdServer.LOG.error(CommonMcd.mkString(ex));
				throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
			}
		} catch (Exception e) {
			McdServer.LOG.warn("detectInterfaces ohne Ergebnis!! Exception: " + e.getLocalizedMessage());
		}
	}

	/**
	 * @see de.daldazo.framework.server.IEcuComMcdServer#detectInterfaces(java.lang.String, java.lang.String, java.lang.String, java.lang.String,
	 *      java.lang.String[])
	 */
	@Override
	public void detectInterfaces(final String PSM, final String PSV, final String CM, final String VDT,
			final String[] DA) throws EcuComException {
		// Example: PSM "None", PSV "", CM "DoIP-Vehicle", VDT "12000" and DA {"A","B"} give the
		// default request with those values plus DestinationAddressCount='2' DA1='A' DA2='B'.
		String optionString = "";

		if (DA != null && DA.length != 0) {
			// mit Destination Address
			optionString = "PDU_IOCTL='PDU_IOCTL_VEHICLE_ID_REQUEST' PreselectionMode='" + PSM
					+ "' PreselectionValue='" + PSV + "' CombinationMode='" + CM + "' VehicleDiscoveryTime='" + VDT
					+ "' DestinationAddressCount='" + DA.length + "'";
			for (int ii = 0; ii < DA.length; ii++) {
				// Destination addresses are numbered from 1.
				int cnt = ii + 1;
				optionString = optionString + " DA" + cnt + "='" + DA[ii] + "'";
			}
		} else {
			// ohne Destination Address
			optionString = "PDU_IOCTL='PDU_IOCTL_VEHICLE_ID_REQUEST' PreselectionMode='" + PSM
					+ "' PreselectionValue='" + PSV + "' CombinationMode='" + CM + "' VehicleDiscoveryTime='" + VDT
					+ "'";
		}

		McdServer.LOG.info(" Option String fuer detecInterfaces: " + optionString);
		detectInterfaces(optionString);
	}

	@Override
	@Nonnull
	public String[] getStandardInterfaceNames() {
		return getStandardInterfaces().getNames();
	}

	@Override
	public MCDLogicalLink createLogicalLinkByNameAndInterface(final String logicalLinkName, final MCDProject mcdProject)
			throws MCDException {
		try {
			return mcdProject.createLogicalLinkByNameAndInterface(logicalLinkName, getMcdInterface());
		} catch (final MCDException ex) {
			McdServer.LOG.error(CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
		} catch (final Exception ex) {
			// allgemeine Exceptions werden in eine MCDException umgewandelt
			McdServer.LOG.error("++++!!Allgemeine Exception statt MCD-Exception geworfen", ex);
			// Any non-MCD exception is logged and replaced by a fixed MCD error code.
			throw new MCDExceptionImp(0x00d089L);
		}
	}

	/**
	 * @see de.daldazo.framework.server.IEcuComMcdServer#createEcuComLogicalLinkMonitor(de.daldazo.smardlang.corpext.ecucom.framework.interfaces.
	 *      IEcuComInterfaceResource)
	 */
	@Override
	public IEcuComLogicalLinkMonitor createEcuComLogicalLinkMonitor(final IEcuComInterfaceResource iEcuComInterfaceResource)
			throws EcuComException {
		return new LogicalLinkMonitor(iEcuComInterfaceResource.getMcdInterfaceResource(), this);
	}

	/**
	 * @see de.daldazo.framework.server.IEcuComMcdServer#getAvailablePduApis()
	 */
	@Override
	public List<String> getAvailablePduApis() {
		// Empty list when the system reports no PDU-API names; errors are mapped to EcuCom
		// exceptions.
		List<String> retVal = new ArrayList<String>();
		try {
			final MCDDatatypeAsciiStrings mcdDatatypeAsciiStrings = mcdSystem.getPduApiNames_NSF();
			if (mcdDatatypeAsciiStrings != null) {
				retVal = new ArrayList<String>();
				for (int ii = 0; ii < mcdDatatypeAsciiStrings.getCount(); ii++) {
					retVal.add(mcdDatatypeAsciiStrings.getItemByIndex(ii));
				}
			}
			return retVal;
		} catch (MCDException ex) {
			McdServer.LOG.error(CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
		}
	}

	/**
	 * @see de.daldazo.framework.server.IEcuComMcdServer#getCurrentPduApi()
	 */
	@Override
	public String getCurrentPduApi() {
		MCDValue mcdValue = null;
		try {
			mcdValue = mcdSystem.getProperty("de.daldazo.MCD3D_MVCI_PDU_API_Shortname");
			return mcdValue.getAsciistring();
		} catch (MCDException ex) {
			McdServer.LOG.error(CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
		}
	}

	/**
	 * @see de.daldazo.framework.server.IEcuComMcdServer#setCurrentPduApi(java.lang.String)
	 */
	@Override
	public boolean setCurrentPduApi(final String pduApiShortName) {
		McdServer.LOG.info("Setze PDU-API auf: " + pduApiShortName);
		// pduApiShortName must not be null; an already active PDU-API returns true without writing
		// the property.
		if (pduApiShortName.equals(getCurrentPduApi())) {
			McdServer.LOG.info("PDU-API: " + pduApiShortName + " ist bereits aktiv!");
			return true;
		}
		// pruefen, ob der PDU-API ueberhaupt existiert!
		List<String> availablePduAPis = this.getAvailablePduApis();
		boolean retVal = false;
		for (int ii = 0; ii < availablePduAPis.size(); ii++) {
			if (pduApiShortName.equals(availablePduAPis.get(ii))) {
				retVal = true;
				break;
			}
		}
		if (!retVal) {
			McdServer.LOG.warn("Fehler beim Umsetzen der PDU-API! <" + pduApiShortName + "> existiert nicht");
			return retVal;
		}

		// Umsetzen der PDU-API
		MCDValue mcdValue;
		try {
			mcdValue = mcdSystem.getProperty("de.daldazo.MCD3D_MVCI_PDU_API_Shortname");
			mcdValue.setValueAsString(pduApiShortName);
			mcdSystem.setProperty("de.daldazo.MCD3D_MVCI_PDU_API_Shortname", mcdValue);
			return retVal;
		} catch (MCDException ex) {
			McdServer.LOG.error(CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
		}
	}

	/**
	 * The lock is static, so it is shared by all server instances; it orders reads of
	 * connectInterfaceData in getMcdInterface() against writes in setMcdInterfaceData().
	 */
	private static Object syncMCDInterface = new Object();

	/**
	 * @return the connected MCDInterface; with more than one connected interface the one whose long name contains the VIN
	 *         of the currently connected VCI, null if none is found
	 */
	@Override
	public MCDInterface getMcdInterface() {
		MCDInterface theMcdInterface = null;
		synchronized (syncMCDInterface) {
			try {
				MCDInterfaces mcdInterfaces = mcdSystem.getConnectedInterfaces();
				if (mcdInterfaces != null && mcdInterfaces.getCount() > 0) {
					if (mcdInterfaces.getCount() == 1) {
						theMcdInterface = mcdInterfaces.getItemByIndex(0);
					} else {
						/* MCDInterface des DoIP ueber die VIN suchen */
						String vin = connectInterfaceData.currentlyConnected().vci().vin();
						for (int ii = 0; ii < mcdInterfaces.getCount(); ii++) {
							if (mcdInterfaces.getItemByIndex(ii).getLongName().contains(vin)) {
								theMcdInterface = mcdInterfaces.getItemByIndex(ii);
								break;
							}
						}
					}
				}

			} catch (MCDException e) {
				McdServer.LOG.error(CommonMcd.mkString(e));
				throw EcuComMcdExceptionFactory.createEcuComMcdException(e, 3029);
			}
		}
		return theMcdInterface;
	}

	/**
	 * welches Interface ist im VWMCD-System connected, null, wenn nicht verbunden
	 *
	 * @return ein gefundenes verbundenes Interface
	 * @throws EcuComException
	 */
	@Override
	public IEcuComStandardInterfaceIntern getConnectedInterface() throws EcuComException {
		// With no connected interface the result is null; with one it is wrapped only when its
		// status equals 29440; with several, the DoIP vehicle and its gateway must both be found
		// by VIN and serial number and both must have status 29440, otherwise null.
		IEcuComStandardInterfaceIntern iEcuComConnectedInterface = null;
		try {
			MCDInterfaces mcdInterfaces = mcdSystem.getConnectedInterfaces();
			MCDInterface theInterface = null;
			// pruefen,ob es einen oder mehr als ein Interface gibt
			if (mcdInterfaces == null || mcdInterfaces.getCount() <= 0) {
				return iEcuComConnectedInterface;
			} else if (mcdInterfaces.getCount() == 1) {
				theInterface = mcdInterfaces.getItemByIndex(0);
				if (theInterface != null) {
					if (theInterface.getStatus() == 29440) {
						// umwandeln in ein EcuComStandardInterface, wenn das gefundene Interface verbunden ist
						iEcuComConnectedInterface = new EcuComStandardInterface(this, theInterface);
					}
				}
				return iEcuComConnectedInterface;
			} else {
				// mehr als ein Interface wurde gefunden: DoIP-Interface und sein Gateway-VCI
				IConnectedInterfaceData.IConnectedVCI currentInterface = connectInterfaceData.currentlyConnected();
				String vin = currentInterface.vci().vin();
				// die SerialNumber des DoIP-Vaters
				String serialnumber = currentInterface.vciGateway().serialNumber();
				// die gefundenen Interfaces
				MCDInterface theDoIP = null;
				MCDInterface theParent = null;

				if (McdServer.LOG.isDebugEnabled()) {
					McdServer.LOG.debug("Finde Connected Interface für DoIP Interface: " + vin + " und Vater: "
							+ serialnumber);
				}
				if (currentInterface.vci().hasVIN() && currentInterface.vciGateway().hasSerialNumber()) {

					// suche nach dem VCI mit diesen Eigenschaften
					for (int ii = 0; ii < mcdInterfaces.getCount(); ii++) {
						// An interface whose long name contains the VIN is never taken as the
						// parent, and a later match replaces an earlier one.
						if (mcdInterfaces.getItemByIndex(ii).getLongName().contains(vin)) {
							theDoIP = mcdInterfaces.getItemByIndex(ii);
						} else if (mcdInterfaces.getItemByIndex(ii).getLongName().contains(serialnumber)) {
							theParent = mcdInterfaces.getItemByIndex(ii);
						}
					}

					if (theDoIP == null
							|| theDoIP.getStatus() != 29440
							|| theParent == null
							|| theParent.getStatus() != 29440) {
						// kein Interface identifiziert oder nicht connected: Rueckgabe null
						return iEcuComConnectedInterface;
					} else {
						iEcuComConnectedInterface = new EcuComStandardInterface(this, theDoIP);
						IEcuComStandardInterfaceIntern iEcuComParentOfDoIPInterface = new EcuComStandardInterface(this,
								theParent);
						iEcuComConnectedInterface.setGatewayVci(iEcuComParentOfDoIPInterface);
						iEcuComConnectedInterface.setSerialNumberForParentOfDoIpInterface(serialnumber);
						return iEcuComConnectedInterface;
					}
				} else {
					// kein Interface identifizierbar: Rueckgabe null
					return iEcuComConnectedInterface;
				}
			}
		} catch (MCDException e) {
			McdServer.LOG.error(CommonMcd.mkString(e));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(e, 3029);
		}
	}

	/**
	 * Ist im Request-Parameter mit der Semantik SUPPRESS-POS-RESPONSE der Wert "TRUE" gesetzt, wird die positive Antwort
	 * ungeprueft unterdrueckt.
	 */
	@Override
	public void suppressPositiveResponseHandling(final MCDDiagService mcdDiagService) {
		// nur fuer MCDServices
		if (!(mcdDiagService instanceof MCDService)) {
			return;
		}
		final MCDService mcdService = (MCDService) mcdDiagService;
		try {
			final MCDRequest request = mcdService.getRequest();
			final MCDRequestParameters parameters = request.getRequestParameters();
			for (int t = 0; t < parameters.getCount(); t++) {
				final MCDRequestParameter parameter = parameters.getItemByIndex(t);
				if ("SUPPRESS-POS-RESPONSE".equals(parameter.getDbObject().getSemantic())) {
					final MCDValue value = parameter.getValue();
					if (value.getDataType() == 14 && "TRUE".equals(value.getUnicode2string())) {
						McdServer.LOG.info("No answers are good answers :-)");
						mcdService.setSuppressPositiveResponseUnchecked_NSF(true);
						break;
					}
				}
			}
		} catch (final MCDException e) {
			e.printStackTrace();
		}
	}

	@Override
	public IVciAccessLayer getVciAccessLayer() {
		return vciAccessLayer;
	}

	@Override
	public void lockServer() throws EcuComException {
		try {
			McdServer.LOG.info("Lock MCDSystem getState: " + decodeMcdSystemState(mcdSystem.getState()) + " getLockState: "
					+ CommonMcd.decodeMcdLockState(mcdSystem.getLockState()));

			// Locking is allowed only in system state 2305; lock state 513 leads to lockServer(),
			// 514 does nothing, 515 throws, and any other lock state is logged and then not
			// locked.
			switch (mcdSystem.getState()) {
			case 2305: // INITIALIZED
				switch (mcdSystem.getLockState()) {
				case 513:
				case 514:
					break;
				case 515: // LOCKED_BY_ANOTHER_OBJECT
					McdServer.LOG.error("Ausfuehrung im Lockzustand LOCKED_BY_ANOTHER_OBJECT nicht moeglich <"
							+ CommonMcd.decodeMcdLockState(mcdSystem.getLockState()) + ">");
					throw new EcuComProgramViolationException("Ausfuehrung im Lockzustand LOCKED_BY_ANOTHER_OBJECT nicht moeglich.",
							1017);
				default:
					McdServer.LOG.error("Unbekannter MCDLockState '" + mcdSystem.getLockState());
					break;
				}
				// The lock state is read again, so only 513 triggers the lock call.
				if (mcdSystem.getLockState() == 513) {
					mcdSystem.lockServer();
					McdServer.LOG.info("MCDSystem gelockt getState: " + decodeMcdSystemState(mcdSystem.getState()) + " getLockState: "
							+ CommonMcd.decodeMcdLockState(mcdSystem.getLockState()));
				}
				break;
			case 2306: // PROJECT_SELECTED
				McdServer.LOG.error("Ausfuehrung im Systemzustand PROJECT_OPENED nicht moeglich <"
						+ decodeMcdSystemState(mcdSystem.getState()) + ">");
				throw new EcuComProgramViolationException("Ausfuehrung im Systemzustand PROJECT_OPENED nicht moeglich.",
						1003);
			case 2308: // LOGICALLY_CONNECTED
				McdServer.LOG.error("Ausfuehrung im Systemzustand LOGICALLY_CONNECTED nicht moeglich <"
						+ decodeMcdSystemState(mcdSystem.getState()) + ">");
				throw new EcuComProgramViolationException("Ausfuehrung im Systemzustand LOGICALLY_CONNECTED nicht moeglich.",
						1005);
			default:
				McdServer.LOG.error("Unbehandelter Systemzustand. <" + decodeMcdSystemState(mcdSystem.getState()) + ">");
				throw new EcuComProgramViolationException("Unbehandelter Systemzustand.", 1017);
			}
		} catch (MCDException e) {
			McdServer.LOG.error(CommonMcd.mkString(e));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
		}
	}

	@Override
	public void unlockServer() throws EcuComException {
		try {
			McdServer.LOG.info("Unlock MCDSystem getState: " + decodeMcdSystemState(mcdSystem.getState()) + " getLockState: "
					+ CommonMcd.decodeMcdLockState(mcdSystem.getLockState()));
			// Only lock state 514 is unlocked; 515 throws and any other state is left as it is.
			if (mcdSystem.getLockState() == 514) {
				mcdSystem.unlockServer();
				McdServer.LOG.info("MCDSystem unlocked: getState: " + decodeMcdSystemState(mcdSystem.getState()) + " getLockState: "
						+ CommonMcd.decodeMcdLockState(mcdSystem.getLockState()));
			} else if (mcdSystem.getLockState() == 515) {
				McdServer.LOG.error("Ausfuehrung im Lockzustand LOCKED_BY_ANOTHER_OBJECT nicht moeglich <"
						+ CommonMcd.decodeMcdLockState(mcdSystem.getLockState()) + ">");
				throw new EcuComProgramViolationException("Ausfuehrung im Lockzustand LOCKED_BY_ANOTHER_OBJECT nicht moeglich.",
						1017);
			}
		} catch (MCDException e) {
			McdServer.LOG.error(CommonMcd.mkString(e));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
		}
	}

	@Override
	public int getSystemState() throws MCDException {
		return mcdSystem.getState();
	}

	@Override
	public int getLockState() throws MCDException {
		return mcdSystem.getLockState();
	}

	/**
	 * @see de.daldazo.framework.server.IEcuComMcdServer#getServiceNamesForLogicalLink(java.lang.String)
	 */
	@Override
	public List<String> getServiceNamesForLogicalLink(String logicalLinkName) throws MCDException {
		return CommonMcd.getServiceNamesForLogicalLink(logicalLinkName, mcdSystem.getActiveProject());
	}

	@Override
	public final IServiceStatusCodeResolver getServiceStatusCodeResolver() {
		// A new resolver on every call.
		return new ServiceStatusCodeResolver();
	}

	@Override
	public boolean isUdsGatewayTransportModusServiceAvailable() throws MCDException {

		return CommonMcd.isUdsGatewayTransportModusServiceAvailable(getMcdSystem().getActiveProject());
	}

	@Override
	public void deselectProject() throws MCDException {
		// The project name is read before deselecting because it is needed afterwards to clear the
		// stored flash data; the ECU memories are removed while the project is still selected.
		final String projectName = getMcdProject().getShortName();
		mcdFlash.removeEcuMems();
		mcdSystem.deselectProject();
		mcdFlash.clearAllStoredFlashData(projectName);
	}

	/**
	 * Unknown states are shown in hex, e.g. 2309 gives "*** UNKNOWN asam.d.MCDSystemState ***:
	 * 0x905".
	 */
	public static final String decodeMcdSystemState(final int pMcdSystemState) {
		switch (pMcdSystemState) {
		case 2305:
			return "INITIALIZED"; //$NON-NLS-1$
		case 2306:
			return "PROJECT_SELECTED"; //$NON-NLS-1$
		case 2307:
			return "DBPROJECT_CONFIGURATION"; //$NON-NLS-1$
		case 2308:
			return "LOGICALLY_CONNECTED"; //$NON-NLS-1$
		default:
			return "*** UNKNOWN " //$NON-NLS-1$
					+ MCDSystemState.class.getName() + " ***: 0x" //$NON-NLS-1$
					+ Integer.toHexString(pMcdSystemState).toUpperCase();
		}
	}

	@Override
	@CheckForNull
	public IEcuComStandardInterface getStandardInterfaceByLongName(String interfaceName) {
		// Exact, case-sensitive long-name match; the first match is returned, and null is returned
		// after an error log.
		for (IEcuComStandardInterface vci : getStandardInterfaces()) {
			if (interfaceName.equals(vci.getLongName())) {
				return vci;
			}
		}
		LOG.error("VCI \"" + interfaceName + "\" nicht vorhanden");
		return null;
	}

	@Override
	public IConnectedInterfaceData getConnectedInterfaceData() {
		return connectInterfaceData;
	}

	@Override
	public IEcuComStandardInterfaceIntern getVciBySerialNumber(String serialnumber) {
		EcuComStandardInterfaces vcis = getStandardInterfaces();
		return vcis.getItemBySerialNumber(serialnumber);
	}

	/**
	 * A null interface clears the current connection; a DoIP interface also records its gateway's
	 * properties; in every case the trace's interface resources are reset.
	 */
	@Override
	public void setMcdInterfaceData(IEcuComStandardInterfaceIntern standardInterface) {
		synchronized (syncMCDInterface) {
			IConnectedInterfaceData.IVCIData gatewayData = null;
			if (standardInterface != null) {
				IConnectedInterfaceData.IVCIData vci = VCIData.valueOf(standardInterface.getVciProperties());
				if (standardInterface.isDoIP()) {
					IEcuComStandardInterfaceIntern gateway = standardInterface.getParentOfDoIpInterface();
					VciProperties properties = null;
					if (gateway != null) {
						properties = gateway.getVciProperties();
					}
					gatewayData = VCIData.valueOf(properties);
					connectInterfaceData.setCurrentlyConnected(vci, gatewayData);
				} else {
					connectInterfaceData.setCurrentlyConnected(vci);
				}
			} else {
				connectInterfaceData.clearCurrentlyConnected();
			}
			mcdTrace.resetInterfaceResources();
		}
	}

	@Override
	public IEcuComStandardInterface getConnectedStandardInterface() throws EcuComException {
		return getConnectedInterface();
	}

	/**
	 * Never null: no connected interface or an EcuCom error both give DOWN.
	 */
	@Override
	@Nonnull
	public VciPowerState getInterfaceState() {
		try {
			IEcuComStandardInterfaceIntern connectedVci = getConnectedInterface();
			if (connectedVci != null) {
				return getVciPowerState(connectedVci);
			} else {
				McdServer.LOG.error("No Interface-Informations available");
			}
		} catch (EcuComException e) {
			McdServer.LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e);
			McdServer.LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
					+ ">");
			McdServer.LOG.error("No Interface-Informations available [Exception]");
		}
		return VciPowerState.DOWN;
	}

	/** - der detaillierte Status wird ermittelt */
	@Nonnull
	private final VciPowerState getVciPowerState(@Nonnull final IEcuComStandardInterfaceIntern connectedVci) {
		// Battery mapping: UNKNOWN gives DOWN, OFF gives BATTERY_OFF, NOT_SUPPORTED evaluates the
		// ignition with batteryON false, and any other state evaluates it with batteryON true.
		final BatteryVoltage batteryVoltage = connectedVci.getBatteryVoltageIntern();
		final ClampPowerState batteryClampState = batteryVoltage.toClampPowerState();
		switch (batteryClampState) {
		case UNKNOWN:
			McdServer.LOG.error("Fehler: Batteriespannung nicht ermittelbar");
			return VciPowerState.DOWN;
		case OFF:
			McdServer.LOG.error("Fehler/Diagnose nicht möglich - Batteriespannung zu klein: " + batteryVoltage);
			return VciPowerState.BATTERY_OFF;
		case NOT_SUPPORTED:
			McdServer.LOG.info("Auslesen der Batteriespannung vom VCI nicht unterstützt");
			return getVciPowerState(false, connectedVci.getIgnitionClampState());
		default:
			return getVciPowerState(true, connectedVci.getIgnitionClampState());
		}
	}

	@Nonnull
	private final VciPowerState getVciPowerState(final boolean batteryON,
			@Nonnull final ClampPowerState ignitionClampState) {
		// UNKNOWN gives DOWN; NOT_SUPPORTED is split by the battery flag; any state not listed
		// counts as ALL_ON.
		switch (ignitionClampState) {
		case UNKNOWN:
			McdServer.LOG.error("Fehler: Zündung nicht ermittelbar");
			return VciPowerState.DOWN;
		case OFF:
			if (batteryON) {
				return VciPowerState.IGNITION_OFF;
			} else {
				return VciPowerState.IGNITION_OFF;
			}
		case NOT_SUPPORTED:
			if (batteryON) {
				return VciPowerState.IGNITION_NOT_SUPPORTED;
			} else {
				return VciPowerState.BATTERY_IGNITION_NOT_SUPPORTED;
			}
		default:
			return VciPowerState.ALL_ON;
		}
	}

	@Override
	@Nonnull
	public final MCDValue createMCDValue() throws MCDException {
		// The USERID system parameter serves only as the source of an MCDValue, which is cleared
		// before it is returned.
		final MCDValue mcdValue = mcdSystem.getSystemParameter("USERID");
		mcdValue.clear();
		return mcdValue;
	}

}
