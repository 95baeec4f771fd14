package de.daldazo.ecf.server.vwmcd;

import de.daldazo.ecf.interfaces.VciLongNameProperties;
import de.daldazo.framework.interfaces.VciProperties;
import de.daldazo.framework.server.IConnectedInterfaceData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Die Klasse beschreibt die von einem VCI gemeldete Long-Name und die darin enthaltenen Daten.
 *
 * <p>Unterschieden werden die folgenden Geräte:</p>
 * <ul>
 * <li>DoIP Fahrzeuge (Long-Name enthält eine VIN)</li>
 * <li>Geräte mit Seriennummer (Long-Name enthält eine Seriennummer)</li>
 * <li>Geräte ohne VIN und Seriennummer in den Long-Name-Properties</li>
 * <li>unbekannte Geräte (ohne Properties): {@code NONE}</li>
 * </ul>
 *
 * <p>Folgende Begriffe werden verwendet:</p>
 * <ul>
 * <li>Long-Name (gesamter Text)</li>
 * <li>LNP (Long-Name-Properties): Properties, die im Long-Name als "VIN=" oder "SerialNumber=" eingetragen sind.</li>
 * </ul>
 */
class VCIData implements IConnectedInterfaceData.IVCIData
{
    // ===========================================================================
    // Long-Name des VCI.
    // ===========================================================================
    @Nonnull private final String longName;
    // ===========================================================================
    // Modulname-Property aus den Long-Name-Properties ("ModuleName"),
    // leer wenn nicht vorhanden.
    // ===========================================================================
    @Nonnull private final String moduleName;

    /**
     * Dieser Konstruktor wird ausschliesslich von {@link #valueOf(VciProperties)}
     * verwendet.
     *
     * @param longName
     *            Ein gefilterter Long-Name.
     * @param properties
     *            Die im Long-Name enthaltenen Properties (LNP: Long-Name-Properties).
     */
    private VCIData(@Nonnull String longName, @Nonnull VciLongNameProperties properties)
    {
        this.longName = longName;
        // An absent ModuleName property becomes an empty string, never null.
        this.moduleName = properties.get("ModuleName", "");
    }

    /**
     * Erzeugt ein Adapter zur Beschreibung des angeschlossenen Fahrzeugs/VCI.
     *
     * @param vciProperties
     *            Die Eigenschaften eines VCI oder null.
     * @return {@code NONE}, wenn keine Eigenschaften bzw. keine Long-Name-Properties vorhanden sind,
     *         sonst ein Adapter für VIN, Seriennummer oder ein anonymer Adapter.
     */
    @Nonnull
    public final static IConnectedInterfaceData.IVCIData valueOf(@Nullable VciProperties vciProperties)
    {
        // A missing property set yields the shared NONE result rather than null, so callers never
        // need a null check.
        if(vciProperties == null) {
            return NONE;
        }

        final VciLongNameProperties properties = vciProperties.getLongNameProperties();

        if(properties.isEmpty()) {
            return NONE;
        }

        // --- DoIP ----------------------------------------------------------
        //   \--> Step 1: VIN
        // -------------------------------------------------------------------
        final String vin = properties.get("VIN", "");
        // VIN is checked before SerialNumber, so a long name carrying both becomes a DoIP entry
        // and its serial number is ignored.
        if(!vin.isEmpty()) {
            return new VCIDataVIN(vciProperties.getLongName(), vin, properties);
        }

        // ------------------------------------------------------------------
        //   \--> Step 2: serial
        // ------------------------------------------------------------------
        final String serialNumber = properties.get("SerialNumber", "");
        if(!serialNumber.isEmpty()) {
            return new VCIDataSerialNumber(vciProperties.getLongName(), serialNumber, properties);
        }

        // Reached when properties exist but neither VIN nor SerialNumber has a value.
        return new VCIDataAnonymous(vciProperties.getLongName(), properties);
    }

    @Override
    @Nonnull public final String longName()
    {
        return this.longName;
    }

    @Nonnull public final String moduleName()
    {
        return this.moduleName;
    }

    @Override
    @Nonnull public String serialNumber()
    {
        return "";
    }

    @Override
    public boolean hasSerialNumber()
    {
        return false;
    }

    @Override
    public boolean isDoIP()
    {
        return false;
    }

    @Override
    @Nonnull public String vin()
    {
        return "";
    }

    @Override
    public boolean hasVIN()
    {
        return false;
    }

    @Override
    @Nonnull public String toString()
    {
        return "<" + longName + ">";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // An empty long name hashes to 31.
        final int result = prime + longName.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj) {
            return true;
        }
        // Exact class comparison keeps the variants apart: a VIN entry never equals an anonymous
        // entry, even when both carry the same long name.
        if(null == obj || getClass() != obj.getClass()) {
            return false;
        }
        // Anonymous entries are equal only when their long names match, which is consistent with
        // hashCode.
        return longName.equals(((VCIData)obj).longName);
    }

    private static class VCIDataVIN extends VCIData
    {
        private final @Nonnull String vin;

        private VCIDataVIN(@Nonnull String longName, @Nonnull String vin, @Nonnull VciLongNameProperties properties)
        {
            super(longName, properties);
            this.vin = vin;
        }

        @Override
        @Nonnull public final String vin()
        {
            return this.vin;
        }

        @Override
        public final boolean hasVIN()
        {
            return true;
        }

        @Override
        public final boolean isDoIP()
        {
            // Only the VIN variant reports DoIP. The other variants inherit false.
            return true;
        }

        @Override
        @Nonnull public final String toString()
        {
            // For the VIN "X" this yields: DoIP Fzg "X" <longName>.
            return "DoIP Fzg \"" + vin + "\" " + super.toString();
        }

        @Override
        public final int hashCode()
        {
            final int prime = 31;
            final int result = prime + vin.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if(this == obj) {
                return true;
            }
            if(null == obj || getClass() != obj.getClass()) {
                return false;
            }
            // Equality here depends only on the VIN, so two entries with the same VIN but
            // different long names are equal. hashCode uses the same field.
            return vin.equals(((VCIDataVIN)obj).vin);
        }
    }

    /**
     * Gerät mit Seriennummer im Long-Name.
     */
    private static class VCIDataSerialNumber extends VCIData
    {
        private final @Nonnull String serialNumber;

        private VCIDataSerialNumber(@Nonnull String longName, @Nonnull String serialNumber, @Nonnull VciLongNameProperties properties)
        {
            super(longName, properties);
            this.serialNumber = serialNumber;
        }

        @Override
        @Nonnull public final String serialNumber()
        {
            return this.serialNumber;
        }

        @Override
        public final boolean hasSerialNumber()
        {
            return true;
        }

        @Override
        @Nonnull public final String toString()
        {
            // When ModuleName is absent the text starts with " #".
            return moduleName() + " #" + serialNumber + " " + super.toString();
        }

        @Override
        public final int hashCode()
        {
            final int prime = 31;
            final int result = prime + serialNumber.hashCode();
            return result;
        }

        @Override
        public final boolean equals(Object obj)
        {
            if(this == obj) {
                return true;
            }
            if(null == obj || getClass() != obj.getClass()) {
                return false;
            }
            // Equality depends only on the serial number and ignores the long name and module
            // name.
            return serialNumber.equals(((VCIDataSerialNumber)obj).serialNumber);
        }

    }

    /**
     * Gerät ohne VIN und ohne Seriennummer im Long-Name.
     */
    private static class VCIDataAnonymous extends VCIData
    {
        VCIDataAnonymous(@Nonnull String longName, @Nonnull VciLongNameProperties properties)
        {
            super(longName, properties);
        }

    } // VCIDataAnonymous

}
