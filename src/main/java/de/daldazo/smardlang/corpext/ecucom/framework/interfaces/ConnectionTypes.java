package de.daldazo.smardlang.corpext.ecucom.framework.interfaces;

import de.daldazo.ecf.interfaces.VciLongNameProperties;

import javax.annotation.Nonnull;

/**
 * Verbindungstyp einer Schnittstelle, gelesen aus ihrem LongName.
 */
public enum ConnectionTypes {

    /** Verbindungstyp unbekannt oder nicht angegeben */
    UNKNOWN,

    /** Verbindung ueber USB */
    USB,

    /** Verbindung ueber WLAN */
    WLAN;

    /**
     * @return true fuer {@link #UNKNOWN}
     */
    public boolean isUnknown() {
        return this == UNKNOWN;
    }

    /**
     * Liest den Verbindungstyp aus dem LongName einer Schnittstelle.
     *
     * @param longName LongName im Format "key1='value1' key2='value2'"
     * @param key Eigenschaft-Key, dessen Wert den Verbindungstyp nennt
     * @return die Konstante, deren Name (ohne Beachtung der Gross-/Kleinschreibung) dem Wert gleicht,
     *         sonst {@link #UNKNOWN}
     */
    @Nonnull
    public static ConnectionTypes assignConnectionType(@Nonnull final String longName, @Nonnull final String key) {
        final String value = VciLongNameProperties.of(longName).get(key, "").trim();
        for (final ConnectionTypes type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
