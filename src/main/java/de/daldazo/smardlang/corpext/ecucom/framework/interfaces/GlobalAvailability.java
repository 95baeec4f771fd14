package de.daldazo.smardlang.corpext.ecucom.framework.interfaces;

import de.daldazo.ecf.interfaces.VciLongNameProperties;

import javax.annotation.Nonnull;

/**
 * Verfuegbarkeit einer Schnittstelle, gelesen aus ihrem LongName.
 */
public enum GlobalAvailability {

    /** Die Schnittstelle ist belegt */
    BUSY,
    /** Verfuegbarkeit nicht angegeben oder nicht bekannt */
    UNKNOWN;

    /**
     * @return true fuer {@link #BUSY}
     */
    public boolean isBusy() {
        return this == BUSY;
    }

    /**
     * Liest die Verfuegbarkeit aus dem LongName einer Schnittstelle.
     *
     * @param longName LongName im Format "key1='value1' key2='value2'"
     * @param key Eigenschaft-Key, dessen Wert die Verfuegbarkeit nennt
     * @return die Konstante, deren Name (ohne Beachtung der Gross-/Kleinschreibung) dem Wert gleicht,
     *         sonst {@link #UNKNOWN}
     */
    @Nonnull
    public static GlobalAvailability assignAvailibilityState(@Nonnull final String longName, @Nonnull final String key) {
        final String value = VciLongNameProperties.of(longName).get(key, "").trim();
        for (final GlobalAvailability state : values()) {
            if (state.name().equalsIgnoreCase(value)) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
