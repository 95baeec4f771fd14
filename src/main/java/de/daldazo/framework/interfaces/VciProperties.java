package de.daldazo.framework.interfaces;

import de.daldazo.ecf.interfaces.BatteryFeature;
import de.daldazo.ecf.interfaces.IgnitionFeature;
import de.daldazo.ecf.interfaces.VciConnectFeature;
import de.daldazo.ecf.interfaces.VciLongNameProperties;

import javax.annotation.Nonnull;

/**
 * The VCI properties contain the main behavior of the VCI.
 */
public interface VciProperties {

    /**
     * @return The general type of the VCI.
     */
    @Nonnull
    VciType getVciType();

    /**
     * @return The VCI long name longNameProperties.getName()
     */
    @Nonnull
    String getLongName();

    /**
     * @return The VCI long name properties usually parsed from MDX.
     */
    @Nonnull
    VciLongNameProperties getLongNameProperties();

    /**
     * @return The D-PDU API type of the VCI.
     */
    @Nonnull
    DPduApiType getDPduApiType();

    /**
     * @param feature The VciFeature.
     * @return True when the feature is supported.
     */
    boolean isFeatureSupported(@Nonnull VciFeature feature);

    /**
     * @return An interface to access the functionality related to the VCI battery-voltage.
     */
    @Nonnull
    BatteryFeature getBatteryFeature();

    /**
     * @return An interface to access the functionality related to the VCI ignition detection.
     */
    @Nonnull
    IgnitionFeature getIgnitionFeature();

    /**
     * @return An interface to access the VCI feature related to the VCI connection.
     */
    @Nonnull
    VciConnectFeature getConnectFeature();

}
