/*
 * Extends the connected-interface contract with the full control and query surface of one VCI:
 * connect, disconnect and reset, identity strings, resources, battery voltage, WLAN mode and
 * signal quality, network participants and DoIP queries that return further interfaces. Methods
 * that reach the MCD server declare EcuComMcdException, while getStatus reports a failed read as
 * -1 instead of throwing.
 */
package de.daldazo.smardlang.corpext.ecucom.framework.interfaces;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Eine Schnittstelle (VCI) des MCD-Systems.
 */
public interface IEcuComStandardInterface extends IEcuComConnectedInterface {

    void connect() throws EcuComMcdException;

    void disconnect() throws EcuComMcdException;

    void reset() throws EcuComMcdException;

    String getFirmwareName() throws EcuComMcdException;

    String getHardwareName() throws EcuComMcdException;

    @Nonnull
    String getHardwareSerialNumber() throws EcuComMcdException;

    IEcuComInterfaceResources getInterfaceResources() throws EcuComMcdException;

    /**
     * @return der MCD-Status der Schnittstelle, -1 wenn er nicht gelesen werden kann
     */
    int getStatus();

    String getDescription();

    @Nonnull
    String getLongName();

    @Nonnull
    String getShortName();

    int getObjectType() throws EcuComMcdException;

    /**
     * @return die Batteriespannung in Millivolt
     */
    double getBatteryVoltage() throws EcuComMcdException;

    boolean isDoIP();

    @Nonnull
    String getModuleName();

    @Nonnull
    ConnectionTypes getConnectionType();

    /**
     * @return die WLAN-Signalstaerke in dBm
     */
    short getWlanConnectionQuality() throws EcuComMcdException;

    /**
     * @return die Netzteilnehmer (bei non DoIP ein Eintrag mit der IP)
     */
    @Nonnull
    Collection<PVendorData> getPVendorData();

    void switchDoIPActivationLine(boolean onOff);

    List<IEcuComStandardInterface> getDoIpInterfaces();

    /**
     * Filtering variant of getDoIpInterfaces; unlike the no-argument form it is declared never
     * null and may throw EcuComException.
     */
    @Nonnull
    List<IEcuComStandardInterface> getDoIpInterfaces(String PSM, String PSV, String CM, String VDT, String[] DA)
            throws EcuComException;

    /**
     * Takes the serial number of a gateway VCI and assigns it as parent of this DoIP interface.
     */
    void setSerialNumberForParentOfDoIpInterface(String gatewayVciSerialNumber);

    /**
     * Both WLAN mode switches declare no exception and report their outcome as an int.
     */
    int activateAccessPointMode();

    int activateInfrastructureMode();
}
