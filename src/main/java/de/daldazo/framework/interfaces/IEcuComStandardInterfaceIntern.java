package de.daldazo.framework.interfaces;

import asam.d.MCDInterface;

import de.daldazo.ecf.interfaces.BatteryVoltage;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterface;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal extension of the public interface. It adds power-state queries, gateway wiring and
 * access to the underlying MCD interface.
 */
public interface IEcuComStandardInterfaceIntern extends IEcuComStandardInterface {

    /*
     * Interna
     */

    /**
     * @return Die aktuelle BatterieSpannung der VCI
     */
    @Nonnull
    BatteryVoltage getBatteryVoltageIntern();

    /**
     * @return Der Zündungsspannungswert
     */
    @Nonnull
    ClampPowerState getIgnitionClampState();

    /**
     * Diese Methode liefert im Standardfall null zurück. Wenn es sich bei der VCI um eine DoIP VCI
     * handelt, so wird das Parent der VCI zurückgegeben (eine echt HW VCI, z.B. VAS6154)
     *
     * @return Das Parent der VCI
     */
    IEcuComStandardInterfaceIntern getParentOfDoIpInterface();

    /**
     * This call can fail with EcuComMcdException. Callers must handle it rather than assume the
     * connection is up.
     */
    void connectInterface(boolean multiConnection) throws EcuComMcdException;

    /**
     * Never null. It describes type, API and features of this VCI.
     */
    @Nonnull
    VciProperties getVciProperties();

    /**
     * Sofern die VCI ein Gateway VCI ist, liefert diese Methode eine handle auf das Gateway VCI.
     *
     * @return A VCI handle in case that this VCI is routed through a gateway otherwise null.
     */
    @CheckForNull
    IEcuComStandardInterfaceIntern getGatewayVci();

    /**
     * Enables to specify a gateway vci instance for this interface. This may be null if
     * there is no gateway behind this interface.
     *
     * @param gatewayVCI may be null.
     */
    void setGatewayVci(@Nullable IEcuComStandardInterfaceIntern gatewayVCI);

    /* Methoden der MCD-Interfaces delegieren */
    boolean isConnected();

    /**
     * @return the cached State if available. All 3 signals are immediately updated when receiving
     *         interface-changes
     */
    int getStatusOrThrow() throws EcuComMcdException;

    /**
     * Never null. The delegating methods above are answered through this MCD interface.
     */
    @Nonnull
    MCDInterface getMcdInterface();
}
