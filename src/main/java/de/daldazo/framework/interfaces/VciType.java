/*
 * Classifies a VCI into a fixed type that pairs a D-PDU API family with the VciFeatures that
 * device supports. Each constant builds its feature set through the private features helpers,
 * which yield an EnumSet for one or more features and an empty set for none. Callers turn
 * configuration strings into a type with of, then query getDPduApiType and isFeatureSupported,
 * while toString lists both for logs.
 */
package de.daldazo.framework.interfaces;

import de.daldazo.framework.utils.FrameworkUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nonnull;

public enum VciType {

    // -------------------------------------------------------------------------------------------------------------
    // Known VCIs
    // -------------------------------------------------------------------------------------------------------------

    VAS6154(
        DPduApiType.Volkswagen,
        features(
            VciFeature.Connectable,
            VciFeature.BatteryRecognition,
            VciFeature.IgnitionRecognition,
            VciFeature.GatewayVci
        )
    ),

    DoIPVehicle(
        DPduApiType.Volkswagen,
        features(
            VciFeature.Connectable,
            VciFeature.WithGateway,
            VciFeature.VIN
        )
    ),

    VAS5054(
        DPduApiType.Softing,
        features(
            VciFeature.Connectable,
            VciFeature.BatteryRecognition,
            VciFeature.IgnitionRecognition
        )
    ),

    VAS5055(
        DPduApiType.Softing,
        features(
            VciFeature.Connectable,
            VciFeature.BatteryRecognition,
            VciFeature.IgnitionRecognition
        )
    ),

    J2534(
        DPduApiType.Volkswagen,
        features(
            VciFeature.Connectable,
            VciFeature.BatteryRecognition
        )
    ),

    // -------------------------------------------------------------------------------------------------------------
    // Generic types
    // -------------------------------------------------------------------------------------------------------------

    /**
     * A VCI with direct bus access.
     */
    BusInterface(
        DPduApiType.Volkswagen,
        features(
            VciFeature.Connectable
        )
    ),

    // -------------------------------------------------------------------------------------------------------------
    // Fallback for any other VCIs
    // -------------------------------------------------------------------------------------------------------------

    UnsupportedVci(
        DPduApiType.Unknown,
        features()
    );

    /**
     * Set at construction and read only by isFeatureSupported and toString; UnsupportedVci holds
     * an empty set.
     */
    @Nonnull
    private final Set<VciFeature> supportedFeatures;
    @Nonnull
    private final DPduApiType dPduApiType;

    @Nonnull
    public final DPduApiType getDPduApiType() {
        return this.dPduApiType;
    }

    public final boolean isFeatureSupported(@Nonnull VciFeature feature) {
        return this.supportedFeatures.contains(feature);
    }

    @Override
    @Nonnull
    public final String toString() {
        return name() + " [D-PDU API: '" + getDPduApiType() + "', Features: {" + FrameworkUtils.mkString(this.supportedFeatures, ", ") + "}]";
    }

    private VciType(@Nonnull DPduApiType dPduApiType, @Nonnull Set<VciFeature> supportedFeatures) {
        this.dPduApiType = dPduApiType;
        this.supportedFeatures = supportedFeatures;
    }

    /**
     * Transition from instance-name - long-name transition only for VCI 6154.
     *
     * @param vciLongName EDIABAS_LONG_NAME, EXCEP_LONG_NAME od D_LONG_NAME parameter from db vci format
     * @param moduleTypeName module type e.g. 'Vector' from _MDX or 'J2534' for WUP (from db vci format)
     * @return enum type of specific VCI
     */
    @Nonnull
    public static final VciType of(@Nonnull String vciLongName, @Nonnull String moduleTypeName) {

        // Checks run in a fixed order and the first match wins: the module type is searched for
        // VAS6154 before any long-name test, so a module type containing VAS6154 with a long name
        // containing VAS5054 still gives VAS6154. These substring tests are case-sensitive.
        if (moduleTypeName.contains("VAS6154")) {
            return VciType.VAS6154;
        }

        if (vciLongName.contains("VAS5054")) {
            return VciType.VAS5054;
        }

        if (vciLongName.contains("VAS5055")) {
            return VciType.VAS5055;
        }

        // Tested after the VAS5054 and VAS5055 checks, so a long name containing one of those and
        // ISO_13400_DoIP resolves to the VAS type.
        if (vciLongName.contains("ISO_13400_DoIP")) {
            return VciType.DoIPVehicle;
        }

        // Unlike the substring checks above, this compares the whole module type ignoring case:
        // J2534 or j2534 match, but a longer name merely containing j2534 falls through.
        if ("j2534".equals(moduleTypeName.toLowerCase())) {
            return VciType.J2534;
        }

        // Bus systems are reported with the module type 'Vector'
        else if ("vector".equals(moduleTypeName.toLowerCase())) {
            return VciType.BusInterface;
        }

        else {
            // Input matching none of the checks lands here rather than throwing.
            return VciType.UnsupportedVci;
        }
    }

    @Nonnull
    private static final Set<VciFeature> features(@Nonnull VciFeature feature, @Nonnull VciFeature... moreFeatures) {
        // EnumSet.of needs at least one element, so the required first parameter keeps this
        // overload from being used with no features; the no-argument overload covers that.
        return EnumSet.of(feature, moreFeatures);
    }

    @Nonnull
    private static final Set<VciFeature> features() {
        // Used by UnsupportedVci, whose isFeatureSupported therefore returns false for every
        // feature.
        return Collections.emptySet();
    }
}
