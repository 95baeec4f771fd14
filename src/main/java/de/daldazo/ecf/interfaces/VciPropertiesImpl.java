/*
 * Holds the descriptive data of one VCI, derived once from its long name and module type name and
 * afterwards only read. The factory passes both strings through normalizeNonempty before
 * construction. The constructor derives the VCI type from them, parses the long name into
 * key/value properties and looks up the battery, ignition and connect features for that type.
 * DPduApiType and feature checks are asked of the stored type on each call rather than kept in
 * fields.
 */
package de.daldazo.ecf.interfaces;

import de.daldazo.framework.interfaces.DPduApiType;
import de.daldazo.framework.interfaces.VciFeature;
import de.daldazo.framework.interfaces.VciProperties;
import de.daldazo.framework.interfaces.VciType;
import de.daldazo.framework.utils.FrameworkUtils;

import javax.annotation.Nonnull;

public class VciPropertiesImpl implements VciProperties {

    @Nonnull
    private final VciType vciType;

    @Nonnull
    private final String vciLongName;
    
    private final VciLongNameProperties vciLongNameProperties;

    @Nonnull
    private final BatteryFeature batteryFeature;

    @Nonnull
    private final IgnitionFeature ignitionFeature;

    @Nonnull
    private final VciConnectFeature connectFeature;

    // ===============================================================================================================

    private VciPropertiesImpl( @Nonnull final String vciLongName, @Nonnull final String moduleTypeName )
    {
        // The type must be assigned first, because the three feature lookups below take it as
        // their argument.
        vciType = VciType.of( vciLongName, moduleTypeName );
        this.vciLongName = vciLongName;
        // Parsing does not throw on malformed text; it logs and keeps what it could read, so
        // construction still succeeds.
        vciLongNameProperties = VciLongNameProperties.of( vciLongName );
        batteryFeature = BatteryFeature.batterySupport( vciType );
        ignitionFeature = IgnitionFeature.ignitionSupport( vciType );
        connectFeature = VciConnectFeature.getConnectFeature( vciType );
    }

    @Nonnull
    public static final VciProperties vciProperties( @Nonnull final String vciLongName, @Nonnull final String moduleTypeName )
    {
        // Both names pass through normalizeNonempty before the private constructor sees them, so
        // the stored long name is the normalized one.
        return new VciPropertiesImpl( FrameworkUtils.normalizeNonempty( vciLongName, "vciLongName" ), FrameworkUtils.normalizeNonempty( moduleTypeName, "moduleTypeName" ) );
    }

    // ===============================================================================================================

    @Override
    @Nonnull
    public final VciType getVciType()
    {
        return vciType;
    }

    @Override
    @Nonnull
    public final String getLongName()
    {
        return vciLongName;
    }
    
    @Override
    @Nonnull
    public VciLongNameProperties getLongNameProperties()
    {
        return vciLongNameProperties;
    }

    @Override
    @Nonnull
    public final DPduApiType getDPduApiType()
    {
        return getVciType().getDPduApiType();
    }

    @Override
    @Nonnull
    public final boolean isFeatureSupported( @Nonnull final VciFeature feature )
    {
        return getVciType().isFeatureSupported( feature );
    }

    @Override
    @Nonnull
    public final BatteryFeature getBatteryFeature()
    {
        return batteryFeature;
    }

    @Override
    @Nonnull
    public final IgnitionFeature getIgnitionFeature()
    {
        return ignitionFeature;
    }

    @Override
    @Nonnull
    public final VciConnectFeature getConnectFeature()
    {
        return connectFeature;
    }

    @Override
    @Nonnull
    public final String toString()
    {
        return "VciProperties [\"" + getVciType() + "]";
    }
}
