package de.daldazo.ecf.server.vwmcd.interfaces;

import asam.d.MCDException;
import asam.d.MCDInterface;
import asam.d.MCDInterfaces;
import asam.d.MCDSystem;
import asam.d.MCDValue;

import de.daldazo.ecf.interfaces.BatteryVoltage;
import de.daldazo.ecf.interfaces.VciConnectFeature;
import de.daldazo.ecf.interfaces.VciLongNameProperties;
import de.daldazo.ecf.interfaces.VciPropertiesImpl;
import de.daldazo.ecf.server.vwmcd.utils.McdDoIP;
import de.daldazo.ecf.server.vwmcd.utils.McdIOCtl;
import de.daldazo.ecf.utils.Iterables;
import de.daldazo.ecf.utils.Precondition;
import de.daldazo.ecf.utils.Utils;
import de.daldazo.framework.interfaces.ClampPowerState;
import de.daldazo.framework.interfaces.IEcuComStandardInterfaceIntern;
import de.daldazo.framework.interfaces.VciFeature;
import de.daldazo.framework.interfaces.VciProperties;
import de.daldazo.framework.interfaces.VciType;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IConnectedInterfaceData;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComWlanException;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.ConnectionTypes;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.GlobalAvailability;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComInterfaceCable;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComInterfaceCables;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComInterfaceResources;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterface;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.PVendorData;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MCD-Objekt: Interface
 */
public class EcuComStandardInterface implements IEcuComStandardInterfaceIntern {
    /**
     * Wraps one MCDInterface. With a gateway VCI set, several getters answer through that gateway
     * instead.
     */
    private static final Log LOG = LogFactory.getLog(EcuComStandardInterface.class);

    @Nonnull
    private final VciProperties vciProperties;
    @Nonnull
    private final String        shortName, moduleName, moduleTypeName, personalVciId;
    @Nonnull
    private final IEcuComMcdServer mcdServer;
    @Nonnull
    private final MCDSystem        mcdSystem;
    @Nonnull
    private final McdDoIP          mcdDoIP;
    @Nonnull
    private final McdIOCtl         mcdIOCtl;
    @Nonnull
    private final MCDInterface     mcdInterface;
    @Nonnull
    private final Collection<PVendorData> pVendorDatas;

    @Nonnull
    private ConnectionTypes connectionType;
    /** Hardware-Seriennummer, wird bei Bedarf aus dem LongName geladen und gecacht */
    @CheckForNull
    private volatile String hardwareSerialNumber = null;

    /** Verfuegbarkeitsstatus aus dem LongName */
    @Nonnull
    private final GlobalAvailability globalState;

    /** MultiMCD: serial Number of the gateway VCI for this interface */
    @Nonnull
    private volatile String gatewayVciSerialNumber = "";

    /**
     * Set by connect for DoIP with a known gateway serial. Getters that delegate read it on every
     * call.
     */
    @CheckForNull
    private volatile IEcuComStandardInterfaceIntern gatewayVci = null;

    /**
     * Stays 0 until connectInterface stores the value returned by the connect feature. It is not
     * volatile.
     */
    private long interfaceConnectionTime;

    /**
     * Konstruktor.
     *
     * @param mcdServer MCDServer
     * @param mcdInterface MCDInterface
     * @throws EcuComException Fehler beim Erzeugen
     */
    public EcuComStandardInterface(@Nonnull final IEcuComMcdServer mcdServer,
            @Nonnull final MCDInterface mcdInterface) throws EcuComException {
        Precondition.Argument.nonnull(mcdServer, "mcdServer");
        Precondition.Argument.nonnull(mcdInterface, "mcdInterface");

        // vciProperties and connectionType are parsed from this trimmed LongName.
        final String longName=mcdInterface.getLongName().trim();
        @Nonnull final String mtn=FrameworkUtils.normalizeNonempty(mcdInterface.getModuleTypeName_NSF(), "moduleTypeName");
        this.moduleTypeName=mtn;
        this.vciProperties=VciPropertiesImpl.vciProperties(longName, mtn);
        this.mcdServer=mcdServer;
        this.mcdSystem=this.mcdServer.getMcdSystem();
        this.mcdInterface=mcdInterface;
        // An MCDException while reading the short name makes the constructor fail with
        // EcuComMcdException 3029.
        this.shortName=getInterfaceName(mcdInterface);
        final VciLongNameProperties lnProps=vciProperties.getLongNameProperties();
        this.personalVciId=lnProps.get("PersonalVciID","");

        this.mcdIOCtl=new McdIOCtl(this.mcdServer, this.mcdInterface);
        // McdDoIP takes the McdIOCtl built above, so these two lines must stay in this order.
        this.mcdDoIP=new McdDoIP(this.mcdServer, this.mcdIOCtl, this);

        // isDoIP() reads vciProperties, so vciProperties must be assigned before this line. DoIP
        // takes the name from "Type", other VCIs from "ModuleName".
        this.moduleName=this.isDoIP() ? lnProps.get("Type", "") : lnProps.get("ModuleName", "");
        this.pVendorDatas = createPVendorData(lnProps, this.mcdDoIP.isDoIP());
        // use the connection type, if one is provided
        connectionType=ConnectionTypes.assignConnectionType(longName, "ConnectionType");
        // Falls back to the "Interface" key when "ConnectionType" is missing or unknown. This
        // fallback is why the field is not final.
        if(connectionType==null||connectionType.isUnknown()) connectionType=ConnectionTypes.assignConnectionType(longName, "Interface");
        // J2534 hat keine Seriennummer
        if (vciProperties.getVciType()==VciType.J2534) {
            // A non-null empty value here stops getHardwareSerialNumber from ever reading
            // "SerialNumber" from the LongName.
            this.hardwareSerialNumber="";
        }
        // getLongName() reads vciProperties, so this must run after that field is set. The state
        // is fixed at construction; later BUSY changes are not seen.
        this.globalState=GlobalAvailability.assignAvailibilityState(this.getLongName(), "Status");
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    @Nonnull
    public final  VciProperties getVciProperties() {
        return this.vciProperties;
    }

    /**
     * erzeugt den Interface-Namen aus MCDInterface
     *
     * @return Name
     */
    @Nonnull
    private static String getInterfaceName(@Nonnull final MCDInterface mcdInterface) {
        try {
            return mcdInterface.getShortName();
        } catch (final MCDException e) {
            LOG.error("Interface <"+mcdInterface+"> not found: "+CommonMcd.mkString(e));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(e, 3029);
        }
    }

    /**
     * Ermittelt den Namen der PDU-API Software des MCDInterface.
     *
     * @return PDUApiSoftwareName
     */
    @Override
    @Nonnull
    public final String getPDUApiSoftwareName() {
        final String returnValue;

        try {
            returnValue = this.mcdInterface.getPDUApiSoftwareName().trim();

        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));

            // Unlike the version getter below, a failure returns this fixed text instead of
            // throwing.
            return "PDUApiSoftwareName is unavailable";
        }

        return returnValue;
    }

    /**
     * Ermittelt die MCDInterface Api Software Version.
     *
     * @return PDUApiSoftwareVersion
     * @throws EcuComMcdException MCDException
     */
    @Nonnull
    public final String getPDUApiSoftwareVersion() {
        final String returnValue;

        try {
            returnValue = CommonMcd.getVersionString(this.mcdInterface.getPDUApiSoftwareVersion()).trim();

        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        }
        return returnValue;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    @Nonnull
    public final String getPDUApiAPIVersion() {
        // Returns the software version; there is no separate API version.
        return this.getPDUApiSoftwareVersion();
    }

    /**
     * Aktiviert/Deaktiviert die Programmier-Spannung.
     *
     * @param state true, wenn einschalten
     * @return true, wenn m&ouml;glich, sonst false
     */
    @Override
    public final boolean setProgrammingVoltage(final boolean state) {
        boolean re;

        try {
            // The same first argument, 13, is used by getProgrammingVoltage; both calls must stay
            // in step. Any Exception, not only MCDException, turns into false.
            if(state) this.mcdInterface.setProgrammingVoltage(13, 12.0);
            else this.mcdInterface.setProgrammingVoltage(13, 0.0);

            re = true;
        } catch (final Exception e) {
            LOG.error("setProgrammingVoltage - "+e.toString()+" - "+e.getMessage());
            re = false;
        }
        return re;
    }

    /**
     * Liefert die Programmierspannung.
     *
     * @return Programmierspannung in [mV]
     */
    public final double getProgrammingVoltage() {
        double re;
        // DoIP always reports 12000 without asking the interface. -1 signals a failed read; any
        // Exception is caught.
        if(this.isDoIP()) re = 12000; // [mV] immer bei DoIP
        else {

            try {
                re = this.mcdInterface.getProgrammingVoltage(13);
            } catch (final Exception e) {
                LOG.error("Exception in getProgrammingVoltage - "+e.toString()+" - "+e.getMessage());
                re = -1;
            }
        }
        return re;
    }

    /**
     * Liefert den Klemmenzustand.<br>
     * Bei Gateway-VCI ueber dieses, bei DoIP-Fahrzeug ueber IOControl, sonst ueber das Ignition Feature.
     *
     * @return ClampPowerState - neutraler Wertecontainer des Klemmenzustands
     */
    @Nonnull
    @Override
    public final ClampPowerState getIgnitionClampState() {
        final VciProperties p=this.getVciProperties();
        final IEcuComStandardInterfaceIntern gw=this.getGatewayVci();
        // Delegates only when the WithGateway feature is supported and a gateway is set.
        // Otherwise, DoIP vehicles go through IOControl, whose input value may be null, and all
        // others use the ignition feature.
        if(p.isFeatureSupported(VciFeature.WithGateway)&&gw!=null) {
            return gw.getIgnitionClampState();
        }
        else {
            if(p.getVciType()== VciType.DoIPVehicle) {
                return this.mcdIOCtl.getDiagnosticPowerMode(this.isDoIP(), this.inputValueIOCtrl());
            }
            else {
                return p.getIgnitionFeature().getIgnitionState(this.mcdInterface);
            }
        }
    }

    /**
     * Liefert den Klemmenzustand als Zahl.
     *
     * @return Klemmenzustand
     * -2 - not supported
     * -1 - unknown
     * 0 - aus
     * 1 - an
     */
    public final int getClampState() {
        // Every state other than the three named ones, including unknown, maps to -1.
        return switch (this.getIgnitionClampState()) {
            case NOT_SUPPORTED -> -2;
            case OFF -> 0;
            case ON -> 1;
            default -> -1;
        };
    }

    /**
     * Aufbau einer Verbindung mit dem VCI.<br>
     * Bei DoIP mit bekanntem Gateway-VCI wird dieses zusaetzlich verbunden.
     *
     * @throws EcuComMcdException
     */
    @Override
    public final void connect() throws EcuComMcdException {
        // first, connect - without multi-connection
        this.connectInterface(false);

        final IConnectedInterfaceData.IVCIData gateway=this.mcdServer.getConnectedInterfaceData().currentlyConnected().vciGateway();

        // The gateway lookup is by serial number. If none is found, this interface stays connected
        // and the EcuComException 3029 propagates.
        if(this.isDoIP()&&gateway.hasSerialNumber()) {

            LOG.info("Verbunden mit DoIP; jetzt das Gateway VCI verbinden, Seriennummer <"+gateway.serialNumber()+">, "+gateway);

            final IEcuComStandardInterfaceIntern gw=this.mcdServer.getVciBySerialNumber(gateway.serialNumber());
            if(gw==null) {
                final String errMsg="Kein VCI mit Seriennummer: "+gateway.serialNumber()+" als Gateway VCI f\u00fcr DoIP Fzg gefunden";
                LOG.error(errMsg);
                throw new EcuComException(errMsg, 3029);
            }
            // The gateway is stored before it connects, so it stays set even if its connect
            // throws.
            this.setGatewayVci(gw);
            // Gateway VCI zusaetzlich per Multi Connection verbinden
            gw.connectInterface(true);
        }
    }

    /**
     * Aufbau einer Verbindung mit diesem VCI.<br>
     * Ohne Multi Connection darf noch kein anderes VCI verbunden sein.
     *
     * @param multiConnection true, wenn bereits verbundene VCIs erlaubt sind
     * @throws EcuComMcdException
     */
    @Override
    public final void connectInterface(final boolean multiConnection) throws EcuComMcdException {
        this.checkAvailability();

        final MCDInterfaces initiallyConnected=this.mcdSystem.getConnectedInterfaces();

        LOG.info("Multi Connection: "+multiConnection);

        // The connected list was read before this connect, so isFirst describes the state before
        // this interface joined. Without multi-connection, this throws if any VCI is already
        // connected.
        final boolean isFirst=this.checkConnectionCount(multiConnection, initiallyConnected);

        final VciConnectFeature f=this.getVciProperties().getConnectFeature();
        // The connect feature depends on the VCI properties; its return value is kept as the
        // connection time.
        this.interfaceConnectionTime=f.connect(this.mcdInterface, this.getLongName());

        // Only the first connection registers its data with the server and switches the DoIP
        // activation line off. A later multi-connected gateway does neither.
        if (isFirst) {
            this.mcdServer.setMcdInterfaceData(this);
            this.switchDoIPActivationLine(false);
        }
        if(!this.isDoIP())
            LOG.info("Aktuelle PDU-API = <"+this.getPDUApiSoftwareName()+", "+this.getPDUApiSoftwareVersion()+">");
    }

    /**
     * Prueft die Anzahl der bereits verbundenen VCIs.
     *
     * @return true, wenn noch kein VCI verbunden ist
     */
    private final boolean checkConnectionCount(final boolean multiConnection, final MCDInterfaces connected) throws EcuComException {
        try {
            final boolean isFirst=connected.getCount()==0L;
            // A MCDException from getCount or getItemByIndex becomes an EcuComException without
            // the original cause.
            if(!multiConnection&&!isFirst) {
                final String err="Bereits ein VCI verbunden: "+Utils.quotedString(connected.getItemByIndex(0L).getLongName().trim());
                LOG.error(err);
                throw new EcuComException(err);
            }
            return isFirst;
        } catch(final MCDException e) {
            final String err="Fehler bei Zugriff auf verbundene VCIs";
            LOG.error(err);
            throw new EcuComException(err);
        }
    }

    private final void checkAvailability() throws EcuComException {
        // Only BUSY blocks a connect. isAvailable additionally checks the interface status.
        if(this.getGlobalAvailability()==GlobalAvailability.BUSY) {
            final String err="VCI "+Utils.quotedString(this.getLongName())+" nicht verf\u00fcgbar (Busy)";
            LOG.error(err);
            throw new EcuComException(err);
        }
    }

    /**
     * Trennt alle verbundenen Interfaces.
     *
     * @throws EcuComMcdException MCDException
     */
    @Override
    public final void disconnect() throws EcuComMcdException {
        try {
            // if interfaces are connected stop the Byte Trace
            LOG.info("Zahl der current Interfaces = "+this.mcdSystem.getCurrentInterfaces().getCount());
            // The byte trace is closed once, and only if something is connected.
            if(this.mcdSystem.getConnectedInterfaces()!=null&&this.mcdSystem.getConnectedInterfaces().getCount()>0L) {
                LOG.info("Byte Trace beenden.");
                this.mcdServer.getEcuComFrameworkTrace().closeTracing(true);
            }
            // Disconnect interfaces
            while(this.mcdSystem.getConnectedInterfaces()!=null&&this.mcdSystem.getConnectedInterfaces().getCount()>0L) {
                final MCDInterface mcdInterface=this.mcdSystem.getConnectedInterfaces().getItemByIndex(0);
                LOG.info("Disconnect fuer: "+mcdInterface.getLongName().trim());
                LOG.info("Status/Anzahl connected Interfaces vor Disconnect <"+CommonMcd.decodeMcdInterfaceState(mcdInterface.getStatus())+"/"+this.mcdSystem.getConnectedInterfaces().getCount()+">");
                mcdInterface.disconnect();
                LOG.info("Status/Anzahl connected Interfaces nach Disconnect <"+CommonMcd.decodeMcdInterfaceState(mcdInterface.getStatus())+"/"+this.mcdSystem.getConnectedInterfaces().getCount()+">");
            }
            // Cleared only when every disconnect succeeded; after an MCDException the server keeps
            // the old interface data.
            this.mcdServer.setMcdInterfaceData(null);
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        } finally {
            // The event emitter is stopped even when disconnecting fails.
            this.mcdServer.getMcdEvent().stopInterfaceEventEmitter();
        }
    }

    /**
     * Liefert die aktuelle MCD-Interface-Cable.
     *
     * @return Interface-Cable
     * @throws EcuComMcdException MCDException
     */
    public final IEcuComInterfaceCable getCurrentInterfaceCable() throws EcuComMcdException {
        try {
            return new EcuComInterfaceCable(this.mcdInterface.getCurrentDbInterfaceCable());
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        }
    }

    /**
     * Liefert alle MCD-InterfaceCables des MCDInterface.
     *
     * @return Interface-Cables dieses MCDInterface
     * @throws EcuComMcdException MCDException
     */
    public final IEcuComInterfaceCables getInterfaceCables() throws EcuComMcdException {
        try {
            return new EcuComInterfaceCables(this.mcdInterface.getDbInterfaceCables());
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        }
    }

    /**
     * Ermittelt den Interface-Firmwarenamen.
     *
     * @return FirmwareName
     * @throws EcuComMcdException MCDException
     */
    @Override
    public final String getFirmwareName() throws EcuComMcdException {
        try {
            return this.mcdInterface.getFirmwareName();
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        }
    }

    /**
     * Ermittelt die Interface-Firmwareversion.
     *
     * @return FirmwareVersion
     * @throws EcuComMcdException MCDException
     */
    public final String getFirmwareVersion() throws EcuComMcdException {
        try {
            return CommonMcd.getVersionString(this.mcdInterface.getFirmwareVersion());
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        }
    }

    /**
     * Ermittelt den Interface Hardwarename.
     *
     * @return HardwareName
     * @throws EcuComMcdException MCDException
     */
    @Override
    public final String getHardwareName() throws EcuComMcdException {
        try {
            return this.mcdInterface.getHardwareName();
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        }
    }

    /**
     * {@inheritDoc}
     * Wird aus dem LongName ermittelt und gecacht.
     *
     * @return Seriennummer, leer wenn nicht vorhanden
     * @throws EcuComMcdException
     */
    @Nonnull
    @Override
    public final String getHardwareSerialNumber() throws EcuComMcdException {
        // EcuComMcdException never thrown - but nevertheless for uniformity of standard API
        String hwSN = this.hardwareSerialNumber;
        // The value is read lazily and cached in a volatile field. Two threads may both compute
        // it, but both store the same string. An empty result is cached too, so a missing serial
        // is looked up only once.
        if (null == hwSN) {
            hwSN = this.getVciProperties().getLongNameProperties().get("SerialNumber", "");
            this.hardwareSerialNumber = hwSN;
        }
        return hwSN;
    }

    /**
     * Ermittelt die Interface Hardwareversion.
     *
     * @return HardwareVersion
     * @throws EcuComMcdException MCDException
     */
    public final String getHardwareVersion() throws EcuComMcdException {
        try {
            return CommonMcd.getVersionString(this.mcdInterface.getHardwareVersion());
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        }
    }

    /**
     * Liefert die von diesem Interface unterst&uuml;tzten Ressourcen.
     *
     * @return IEcuComInterfaceResources
     * @throws EcuComMcdException MCDException
     */
    @Override
    public final IEcuComInterfaceResources getInterfaceResources() throws EcuComMcdException {
        try {
            return new EcuComInterfaceResources(this.mcdServer,this.mcdInterface.getInterfaceResources(),this);
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        }
    }

    /**
     * Liefert die MVCI Standard Version (Part 1) des Interface.
     *
     * @return MVCI Standard Version
     * @throws EcuComMcdException MCDException
     */
    public final String getMVCIVersionPart1StandardVersion() throws EcuComMcdException {
        try {
            return CommonMcd.getVersionString(this.mcdInterface.getMVCIVersionPart1StandardVersion());
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        }
    }

    /**
     * Liefert die MVCI Standard Version (Part 2) des Interface.
     *
     * @return MVCI Standard Version
     * @throws EcuComMcdException MCDException
     */
    public final String getMVCIVersionPart2StandardVersion() throws EcuComMcdException {
        try {
            return CommonMcd.getVersionString(this.mcdInterface.getMVCIVersionPart2StandardVersion());
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        }
    }

    /**
     * Ermittelt den MCD-Interface-Status.<br>
     * Fehler werden geloggt, aber nicht weitergereicht.
     *
     * @return Status, -1 bei Fehler
     */
    @Override
    public final int getStatus() {
        try {
            return this.mcdInterface.getStatus();
        } catch (final MCDException ex) {
            // Logs the error and returns -1, which matches neither status checked by isAvailable
            // nor isConnected.
            LOG.error("Ermittlung des Interface Status ist fehlgeschlagen: "+CommonMcd.mkString(ex));
            return -1;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return Status
     * @throws EcuComMcdException
     */
    @Override
    public final int getStatusOrThrow() throws EcuComMcdException {
        try {
            return this.mcdInterface.getStatus();
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        }
    }

    /**
     * Liefert den Vendornamen des MCD-Interface.
     *
     * @return Vendor
     * @throws EcuComMcdException MCDException
     */
    public final String getVendorName() throws EcuComMcdException {
        try {
            return this.mcdInterface.getVendorName();
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        }
    }

    /**
     * Initialisiert das MCD-Interface neu.
     *
     * @throws EcuComMcdException MCDException
     */
    @Override
    public final void reset() throws EcuComMcdException {
        try {
            this.mcdInterface.reset();
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        }
    }

    /**
     * Liefert die Beschreibung des Interface.
     *
     * @return Beschreibung
     */
    @Override
    public final String getDescription() {
        return this.mcdInterface.getDescription();
    }

    /**
     * Liefert den LongName des MCD-Interfaces.
     * Der LongName enth&auml;lt Properties wie ModuleName, SerialNumber und PersonalVciID.
     *
     * @return LongName
     */
    @Override
    @Nonnull
    public final String getLongName() {
        return this.getVciProperties().getLongName();
    }

    /**
     * Liefert den Kurznamen des MCD-Interfaces.
     *
     * @return Kurzname
     */
    @Override
    @Nonnull
    public final String getShortName() {
        return this.shortName;
    }

    /**
     * Liefert den ObjektTyp des MCDInterface.
     *
     * @return ObjektTyp
     * @throws EcuComMcdException MCDException
     */
    @Override
    public final int getObjectType() throws EcuComMcdException {
        try {
            return this.mcdInterface.getObjectType();
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        }
    }

    /**
     * Liefert die Batteriespannung (intern).<br>
     * Bei Verbindung ueber ein Gateway-VCI wird dessen Wert geliefert, sonst der ueber das Battery Feature ermittelte.
     *
     * @return BatterieSpannung als BatteryVoltage
     * @throws EcuComMcdException
     */
    @Nonnull
    @Override
    public final BatteryVoltage getBatteryVoltageIntern() throws EcuComMcdException {
        final VciProperties p=this.getVciProperties();
        final IEcuComStandardInterfaceIntern gw=this.getGatewayVci();
        // Uses the same gateway rule as getIgnitionClampState: the feature must be supported and a
        // gateway must be set.
        if(p.isFeatureSupported(VciFeature.WithGateway)&&gw!=null) {
            return gw.getBatteryVoltageIntern();
        }
        else {
            return p.getBatteryFeature().getBatteryVoltage(this.mcdInterface);
        }
    }

    /**
     * Ermittlung der Batteriespannung.
     *
     * @return Batteriespannung
     * @throws EcuComMcdException
     */
    @Override
    public final double getBatteryVoltage() throws EcuComMcdException {
        return this.getBatteryVoltageIntern().getApiValue();
    }

    /**
     * Bestimmt ob ein DoIP Interface vorliegt.
     *
     * @return true, wenn ein DoIP Interface vorliegt
     */
    @Override
    public final boolean isDoIP() {
        return this.getVciProperties().getVciType()==VciType.DoIPVehicle;
    }

    /**
     * Abfrage, ob das Interface zur Verf&uuml;gung steht.
     * Nicht verf&uuml;gbar: Status 0x7303 oder busy.<br>
     * Ist der Status nicht ermittelbar, gilt das Interface als verf&uuml;gbar.
     *
     * @return true, wenn Interface zur Verf&uuml;gung steht
     */
    public final boolean isAvailable() {
        boolean isavailable = true;
        try {
            // If the status cannot be read, the interface counts as available. isConnected treats
            // the same failure as not connected.
            if (this.mcdInterface.getStatus() == 0x7303) isavailable = false;
            else if(this.getGlobalAvailability().isBusy()) isavailable=false;
        } catch (final MCDException e) {
            LOG.error("isAvailable - Interface Status cannot be determined: "+CommonMcd.mkString(e));
        }
        return isavailable;
    }

    /**
     * Abfrage, ob das Interface verbunden ist (Status 0x7300).
     *
     * @return true, wenn verbunden
     */
    @Override
    public final boolean isConnected() {
        try {
            return this.mcdInterface.getStatus()==0x7300;
        } catch(final MCDException e) {
            LOG.error("VCI Status nicht ermittelbar - wird als nicht verbunden gewertet - "+CommonMcd.mkString(e));
            return false;
        }
    }

    /**
     * Ermittelt den Geraetenamen des Interface aus dem LongName.
     *
     * @return Geraetename
     */
    @Override
    @Nonnull
    public final String getModuleName() {
        return this.moduleName;
    }

    /**
     * Liefert die PersonalVciID aus dem LongName.
     *
     * @return PersonalVciID, leer wenn nicht vorhanden
     */
    @Nonnull
    public final String getPersonalVciId() {
        return this.personalVciId;
    }

    /**
     * Liefert den Verbindungstyp, bei Gateway-VCI den des Gateways.<br>
     *
     * @return ConnectionType enum
     */
    @Nonnull
    @Override
    public final ConnectionTypes getConnectionType() {
        final IEcuComStandardInterfaceIntern gw=this.getGatewayVci();
        // Unlike the clamp and battery getters, any set gateway wins here without a feature check.
        // The same holds for WLAN quality and the mode switches below.
        if(gw!=null) {
            return gw.getConnectionType();
        }
        return this.connectionType;
    }

    /**
     * Builds the node list from the LongName properties once, at construction.
     */
    @Nonnull
    private static Collection<PVendorData> createPVendorData(@Nonnull final VciLongNameProperties lnProps, final boolean isDoIP) {
        // Empty LongName properties yield an empty list. inputValueIOCtrl then logs "Kein
        // PVendorData" and returns null.
        if(lnProps.isEmpty()) return Collections.emptyList();

        if(isDoIP) {
            // A missing "Count" counts as 0. A negative Count makes the ArrayList constructor
            // below throw IllegalArgumentException.
            final int count=lnProps.get("Count", 0);
            final String type=lnProps.get("Type", "");

            // einzelne Entity: Properties ohne Index
            if(type.contains("DoIP_Entity")||count==0) {
                final PVendorData pVendorData=PVendorData.of(lnProps.get("LA", ""), lnProps.get("IP", ""), lnProps.get("EID", ""), lnProps.get("VIN", ""), lnProps.get("GroupID", ""));

                return Collections.singletonList(pVendorData);
            }

            final List<PVendorData> pVendorDatas=new ArrayList<>(count);

            // Indexed keys: with Count=2 this reads LA0, IP0, EID0 and LA1, IP1, EID1. VIN and
            // GroupID are looked up with both the plain and the indexed key.
            for(int idx=0; idx<count; ++idx) {
                final PVendorData pVendorData=PVendorData.of(lnProps.get("LA"+idx, ""), lnProps.get("IP"+idx, ""), lnProps.get("EID"+idx, ""), lnProps.get("VIN", "VIN"+idx, ""), lnProps.get("GroupID", "GroupID"+idx, ""));
                pVendorDatas.add(pVendorData);
            }
            return Collections.unmodifiableList(pVendorDatas);
        }// else: !DoIP

        // Non-DoIP interfaces always get exactly one entry, holding only the IP.
        final PVendorData pVendorData=PVendorData.ofNonDoIP(lnProps.get("IP", ""));

        return Collections.singletonList(pVendorData);
    }

    /**
     * Schaltet den 12V-Output des VCI ein bzw. aus.
     *
     * @param activate - true schaltet 12V-Output ein
     * @throws EcuComMcdException
     */
    public final void set12VActivation(final boolean activate) throws EcuComMcdException {
        this.mcdIOCtl.set12VActivation(activate);
    }

    /**
     * Ermittelt die Qualitaet der WLAN Verbindung.<br>
     * Bei Gateway-VCI wird dessen Wert geliefert.
     *
     * @return WLAN-Verbindungsqualitaet
     * @throws EcuComMcdException
     */
    @Override
    public final short getWlanConnectionQuality() throws EcuComMcdException {
        final IEcuComStandardInterfaceIntern gw=this.getGatewayVci();
        if(gw!=null) {
            return gw.getWlanConnectionQuality();
        }
        return this.mcdIOCtl.getWlanConnectionQuality(this.isDoIP());
    }

    /**
     * Ermittelt die DoIP-Interfaces.
     */
    public final void detectInterfaces() {
        this.mcdDoIP.detectInterfaces();
    }

    /**
     * Ermittelt die DoIP-Interfaces mit den angegebenen Parametern.
     *
     * @param PSM
     * @param PSV
     * @param CM
     * @param VDT
     * @param DA
     * @throws EcuComException
     */
    public final void detectInterfaces(final String PSM, final String PSV, final String CM, final String VDT, final String[] DA) throws EcuComException {
        this.mcdDoIP.detectInterfaces(PSM, PSV, CM, VDT, DA);
    }

    /**
     * Fuehrt ein IOControl aus.
     *
     * @param iOCtrlName
     *        Name des IOControls
     * @param inputData
     *        Eingabedaten
     * @param inputDataItemType
     *        Typ der Eingabedaten
     * @param outputDataSize
     *        Groesse der Ausgabedaten
     * @return
     *        data
     * @throws EcuComMcdException
     */
    public final Collection<IEcuComDiagValue> execIOCtrl(final String iOCtrlName, final IEcuComDiagValue inputData, final int inputDataItemType, final int outputDataSize)
            throws EcuComMcdException {
        return this.mcdIOCtl.execIOCtrl(iOCtrlName, inputData, inputDataItemType, outputDataSize);
    }

    /**
     * Liest die Namen aller IOControls.
     *
     * @return Array mit den Namen
     */
    public final String[] getIOControlNames() {
        return this.mcdIOCtl.getIOControlNames();
    }

    /**
     * Liste der Netzteilnehmer mit LA-Adr., IP-Adr., EID, VIN und GroupID.<br>
     * Bei non DoIP nur 1 Eintrag mit der IP.
     *
     * @return Knotenliste
     */
    @Override
    @Nonnull
    public final Collection<PVendorData> getPVendorData() {
        return this.pVendorDatas;
    }

    /**
     * Liefert den ModuleTypeName des MCD-Interface.
     *
     * @return ModuleTypeName
     * @throws EcuComMcdException MCDException
     */
    public final String getModuleType() throws EcuComMcdException {
        return this.mcdInterface.getModuleTypeName_NSF();
    }

    /**
     * Liefert den ServiceSetIdentifier per IOControl.<br>
     * Bei DoIP wird "NOSSID" geliefert.
     *
     * @return ServiceSetIdentifier
     * @throws EcuComMcdException
     */
    public final String getServiceSetIdentifier() throws EcuComMcdException {
        String re = "NOSSID";
        // Only non-DoIP interfaces ask IOControl; DoIP returns "NOSSID".
        if(!this.isDoIP()) re = this.mcdIOCtl.getServiceSetIdentifier();
        else LOG.info("getServiceSetIdentifier - Nicht fuer DoIP Interface.");
        return re;
    }

    /**
     * Liest das Ablaufdatum des Zertifikats.<br>
     * Zweistufiger Prozess
     * <ol>
     * <li>
     * Lesen des ServiceSetIdentifier, analog <i>getServiceSetIdentifier()</i>.<br>
     * Im Erfolgsfall enthaelt er einen String der Form<br>
     *   <i>CertExpire='xx.yy.zzzz'</i>
     * <br>(xx.yy.zzzz als <i>Tag.Monat.Jahr</i>)<br>
     * </li>
     * <li>
     * Ermittlung des Datums aus CertExpire=
     * </li>
     * </ol>
     *
     * @return GregorianCalendar des Ablaufs des Zertifikats
     * @throws EcuComWlanException
     */
    public final GregorianCalendar getCertExpire() throws EcuComWlanException {
        // DoIP interfaces always get code 6005. There is no gateway delegation here.
        if(!this.isDoIP()) {
            String     ssid = this.mcdIOCtl.getServiceSetIdentifier();
            String     ce;
            final int  i;
            final int  j;
            // "NOSSID" is the same sentinel that getServiceSetIdentifier returns for DoIP. Here it
            // is treated as a failed read and gives code 6002.
            if("NOSSID".equals(ssid)) {
                LOG.info("getCertExpire - Aufruf fehlgeschlagen.");
                throw new EcuComWlanException("FUNCTION CALL FAILS", 6002);
            }
            // use of simple string search here, no XML parsing.
            final String search = "CertExpire='";
            i = ssid.indexOf(search);
            if(i != -1) {
                // The closing quote is searched only after the value start. A missing key or a
                // missing closing quote gives 6003.
                j = ssid.indexOf("'", i+search.length());
                if(j != -1) {
                    ce = ssid.substring(i+search.length(), j);
                    LOG.info("CertExpire = '"+ce+"'");
                    return string2GregorianDate(ce);
                }
            }

            LOG.info("getCertExpire - Aufruf fehlgeschlagen.");
            throw new EcuComWlanException("FUNCTION CALL FAILS", 6003);
        }

        LOG.info("getCertExpire - Nicht fuer DoIP Interface.");
        throw new EcuComWlanException("NOT AVAILABLE ON DOIP", 6005);
    }

    /**
     * Parses the CertExpire value in the form xx.yy.zzzz, with day, month and year.
     */
    private final GregorianCalendar string2GregorianDate(final String ce) throws EcuComWlanException {
        String dayOfMonthString;
        String monthString;
        String yearString;
        int    dayOfMonth;
        int    month;
        int    year;

        // Empty quotes after CertExpire= mean no certificate and give code 6004. A malformed value
        // gives 6003.
        if(ce.length() == 0) {
            LOG.info("getCertExpire - Kein Zertifikat installiert");
            throw new EcuComWlanException("NO CERTIFICATE INSTALLED", 6004);
        } else {
            // Exactly ten characters with dots at indexes 2 and 5: day at 0-1, month at 3-4, year
            // at 6-9. Only the shape and the digits are checked here; day and month ranges are
            // left to GregorianCalendar.
            if(ce.length() == 10 && ce.charAt(2) == '.' && ce.charAt(5) == '.') {
                dayOfMonthString = ce.substring(0, 2);
                monthString = ce.substring(3, 5);
                yearString = ce.substring(6, 10);
                try {
                    dayOfMonth = Integer.parseInt(dayOfMonthString);
                    month = Integer.parseInt(monthString);
                    // GregorianCalendar months are zero-based, so "12" becomes 11.
                    month--;
                    year = Integer.parseInt(yearString);
                    return new GregorianCalendar(year, month, dayOfMonth);
                } catch(final NumberFormatException ex) {
                    throw new EcuComWlanException("UNEXPTECTED ANSWER", 6003);
                }
            } else {
                LOG.info("getCertExpire - Interpretationsfehler: "+ce);
                throw new EcuComWlanException("UNEXPTECTED ANSWER", 6003);
            }
        }
    }

    /**
     * Liefert den Verfuegbarkeitsstatus dieses Interface.
     *
     * @return Verfuegbarkeit
     */
    public final GlobalAvailability getGlobalAvailability() {
        return this.globalState;
    }

    /**
     * Erzeugt den IOControl-Eingabewert aus der Logical Address des ersten PVendorData und einem Timeout (0x07D0).
     *
     * @return Eingabewert oder null bei Fehler
     */
    @CheckForNull
    private MCDValue inputValueIOCtrl() {
        // Returns null on any handled failure; callers pass that null on to IOControl.
        MCDValue mcdValueInput=null;
        try {
            // nur der erste Eintrag wird verwendet
            final PVendorData pv=Iterables.first(this.pVendorDatas);
            if(pv!=null) {
                // Only the first entry is used, and the first two characters of its logical
                // address are dropped before the hex conversion. Only MCDException is caught
                // below, so any other exception from this step reaches the caller.
                final byte[] logicalAddress=FrameworkUtils.ascii2hex(pv.getLogicalAddress().substring(2, pv.getLogicalAddress().length()));
                // At least two bytes are needed because the byte field below uses indexes 0 and 1.
                // Otherwise null is returned and only an error is logged.
                if(logicalAddress!=null&&logicalAddress.length>1) {
                    // 0x07D0 written as two bytes, high byte first: 7 * 256 + 208 = 2000.
                    final byte[] timeout=new byte[] {7, (byte)208};
                    // The low byte of the decoded address goes first, then two zero bytes, then
                    // the timeout low byte first and two zero bytes. For example, address bytes
                    // {0x12, 0x34} and timeout 0x07D0 give 34 12 00 00 D0 07 00 00.
                    final byte[] bytefield=new byte[] {logicalAddress[1], logicalAddress[0], 0, 0, timeout[1], timeout[0], 0, 0};
                    mcdValueInput=this.mcdServer.createMCDValue();
                    mcdValueInput.setBytefield(bytefield);
                    if(LOG.isDebugEnabled()) LOG.debug("Logical Adress, Time Out "+FrameworkUtils.byteArrayToHexString(bytefield));
                }
                else {
                    LOG.error("LogicalAddress nicht ermittelbar ("+FrameworkUtils.byteArrayToHexString(logicalAddress)+")");
                }
            }
            else {
                LOG.error("Kein PVendorData vorhanden");
            }
        }
        catch(final MCDException e) {
            LOG.error("Error in creating MCDValue for LogicalAddress - "+CommonMcd.mkString(e));
        }
        return mcdValueInput;
    }

    /**
     * Liefert die maximale Anzahl der Sockets fuer DoIP-Interfaces.
     *
     * @return Anzahl der maximalen Sockets, -1 bei non DoIP
     */
    public final int getMaxNumberOfSockets() {
        int re = -1;
        // Checks McdDoIP's own isDoIP(), not the VCI type. The IOControl input may be null.
        if(!this.mcdDoIP.isDoIP()) LOG.info("getMaxNumberOfSockets - No DoIP Interface");
        else re = this.mcdDoIP.getMaxNumberOfSockets(this.inputValueIOCtrl());
        return re;
    }

    /**
     * Liefert die Anzahl der momentan etablierten DoIP-Sockets.
     *
     * @return Anzahl der etablierten Sockets, -1 bei non DoIP
     */
    public final int getCurrentlyEstablishedSockets() {
        int re = -1;
        // Same DoIP check and possibly null input as getMaxNumberOfSockets.
        if(!this.mcdDoIP.isDoIP()) LOG.info("getCurrentlyEstablishedSockets - No DoIP Interface");
        else re = this.mcdDoIP.getCurrentlyEstablishedSockets(this.inputValueIOCtrl());
        return re;
    }

    /**
     * Schaltet die DoIP Activation Line des VCI an/aus, nur bei non DoIP Interface.
     *
     * @param onOff
     *        true - an<br>
     *        false - aus<br>
     */
    @Override
    public final void switchDoIPActivationLine(final boolean onOff) {
        // A no-op for DoIP interfaces, so connectInterface may call it for every first connection.
        if(!this.isDoIP()) this.mcdIOCtl.switchDoIPActivationLine(onOff);
    }

    /**
     * Liefert die DoIP Interfaces.<br>
     *
     * @return DoIP Interfaces
     */
    @Override
    public final List<IEcuComStandardInterface> getDoIpInterfaces() {
        return this.mcdDoIP.getDoIpInterfaces();
    }

    @Override
    @Nonnull
    public final List<IEcuComStandardInterface> getDoIpInterfaces(final String PSM, final String PSV, final String CM, final String VDT, final String[] DA)
            throws EcuComException {
        return this.mcdDoIP.getDoIpInterfaces(PSM, PSV, CM, VDT, DA);
    }

    /**
     * Liefert das Gateway-Interface des DoIP-Interface anhand der gesetzten Seriennummer.
     *
     * @return null oder das Gateway-Interface des DoIP-Interface
     */
    @Override
    @CheckForNull
    public final IEcuComStandardInterfaceIntern getParentOfDoIpInterface() {
        // Looks up by the serial set through setSerialNumberForParentOfDoIpInterface, not by the
        // gatewayVci field set in connect.
        return this.mcdDoIP.getParentOfDoIpInterface(this.getSerialNumberForParentOfDoIpInterface());
    }

    /**
     * Setzt die Seriennummer fuer ein nachfolgendes getParentOfDoIpInterface().
     *
     * @param gatewayVciSerialNumber Seriennummer des Gateway-VCI
     */
    @Override
    public final void setSerialNumberForParentOfDoIpInterface(final String gatewayVciSerialNumber) {
        // The field is @Nonnull, so the argument goes through normalizeEmpty before it is stored.
        this.gatewayVciSerialNumber = FrameworkUtils.normalizeEmpty(gatewayVciSerialNumber);
    }

    @Nonnull
    public final String getSerialNumberForParentOfDoIpInterface() {
        return this.gatewayVciSerialNumber;
    }

    @Override
    @Nonnull
    public final MCDInterface  getMcdInterface() {
        return this.mcdInterface;
    }

    /**
     * Multi-VCI: reference to the separate gateway VCI for a DoIP VCI when it is connected
     *
     * @return the gateway VCI, or null
     */
    @Override
    @CheckForNull
    public final IEcuComStandardInterfaceIntern getGatewayVci() {
        return this.gatewayVci;
    }

    @Override
    public final void setGatewayVci(@Nullable final IEcuComStandardInterfaceIntern gatewayVci) {
        this.gatewayVci=gatewayVci;
    }
    /**
     * Versetzt das Interface in den Access Point Modus, bei Gateway-VCI dieses.
     */
    @Override
    public final int activateAccessPointMode() {
        final IEcuComStandardInterfaceIntern gw=this.getGatewayVci();
        // The gateway VCI, when set, receives the mode switch in place of this interface.
        if(gw!=null) return gw.activateAccessPointMode();
        return this.mcdIOCtl.activateAccessPointMode();
    }

    /**
     * Versetzt das Interface in den Infrastructure Modus, bei Gateway-VCI dieses.
     */
    @Override
    public final int activateInfrastructureMode() {
        final IEcuComStandardInterfaceIntern gw=this.getGatewayVci();
        if(gw!=null) return gw.activateInfrastructureMode();
        return this.mcdIOCtl.activateInfrastructureMode();
    }

    /**
     * Startet den InterfaceEventEmitter auf dem VCI, ohne VCI auf diesem Interface.
     */
    @Override
    public final void startInterfaceEventEmitter() {
        final IEcuComStandardInterface vci=this.getVCI();
        // Without a resolved VCI, the emitter is bound to this interface and a warning is logged.
        if(vci==null) {
            LOG.warn("InterfaceEventEmitter wird auf "+this.getModuleName()+" gestartet");
            this.mcdServer.getMcdEvent().setInterface(this);
        }
        else {
            LOG.info("InterfaceEventEmitter wird auf "+vci.getModuleName()+" gestartet");
            this.mcdServer.getMcdEvent().setInterface(vci);
        }
    }

    /**
     * Liefert das VCI: bei DoIP das Gateway-VCI, sonst dieses Interface.
     *
     * @return IEcuComStandardInterface
     */
    @CheckForNull
    public final IEcuComStandardInterface getVCI() {
        if(this.isDoIP()) {
            // This may be null for a DoIP vehicle connected directly. startInterfaceEventEmitter
            // then starts the emitter on this interface instead.
            final IEcuComStandardInterface vci=this.getParentOfDoIpInterface();
            if(vci==null) LOG.warn("Direkt verbundenes DoIP Vehicle - kein Gateway-VCI vorhanden");
            return vci;
        }
        else {
            return this;
        }
    }

    public final long getInterfaceConnectionTime() {
        return this.interfaceConnectionTime;
    }

}
