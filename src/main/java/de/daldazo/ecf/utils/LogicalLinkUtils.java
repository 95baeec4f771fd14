package de.daldazo.ecf.utils;

import de.daldazo.smardlang.corpext.ecucom.framework.utils.ecuinfo.ProtocolExtensions;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * Hilfsfunktionen zum Lesen von Informationen geordnet nach logischen Links.
 *
 */
public class LogicalLinkUtils {

    /**
     * Liest den Namen des Steuergerätes aus der logischen Verbindung.
     * <p>
     * Dazu werden das Präfix <code>LL_</code> und die Protokollendung entfernt, z.B. wird für <code>LL_<b>HW20</b>CANHS</code>
     * <code><b>HW20</b></code> zurückgegeben.
     * <p>
     * Hat der Name nicht das Präfix <code>LL_</code> oder keine bekannte Protokollendung, wird null zurückgegeben.
     *
     * @param llName der Name der logischen Verbindung
     * @return der Name des Steuergerätes aus einer logischen Verbindung
     */
    @CheckForNull
    public static String getEcuNameFromLogicalLink(@Nullable String llName) {
        if (llName != null && llName.startsWith("LL_")) {
            final String str = llName.substring(3); // Ohne "LL_"
            // The first matching entry of EXTENSIONS wins, so when one extension ends with
            // another, their order decides the result.
            for (final String ext : ProtocolExtensions.EXTENSIONS) {
                if (str.endsWith(ext)) {
                    // A name made only of "LL_" plus an extension yields the empty string, not
                    // null.
                    return str.substring(0, str.length() - ext.length());
                }
            }
        }

        return null;
    }

    /**
     * Bestimmt aus dem Namen einer logischen Verbindung ohne IP-Anteil, welches Protokoll dieser logischen Verbindung zugrunde liegt.
     * <p>
     * Für nicht-logische Verbindungen oder solche ohne Protokollindikation, wird <code>null</code> geliefert.
     *
     * @param llName Der Name der logischen Verbindung ohne IP-Anteil
     * @return Der String-Identifier des Protokolls der logischen Verbidnung, oder <code>null</code>, wenn keines ermittelt werden konnte.
     */
    public static String getProtocolFromLL(String llName) {
        String answer = null;
        // Unlike getEcuNameFromLogicalLink, there is no null check for llName here.
        if (llName.startsWith("LL_")) {
            for (final String ext : ProtocolExtensions.EXTENSIONS) {
                if (llName.endsWith(ext)) {
                    answer = ext;
                    break;
                }
            }
            // This runs after the loop, so it replaces whatever extension matched, or sets a
            // result when none did, as long as the name starts with "LL_".
            if (llName.endsWith("KWPCOMBIKLINE")) { // hier wollen wir wert 'KWP1281KLINE'
                answer = "KWP1281KLINE";
            }
        }
        return answer;
    }

    /**
     * Bestimmt aus dem Namen einer logischen Verbindung ohne IP-Anteil den Namen des Steuergerätes, indem das Präfix <code>LL_</code>
     * und die Protokollendung entfernt werden.
     *
     * @param llName Der Name der logischen Verbindung ohne IP-Anteil
     * @return Der Name des Steuergerätes, oder llName unverändert, wenn keiner ermittelt werden konnte.
     */
    public static String getEcuNameFromLL(String llName) {
        // Names without "LL_" or without a known extension come back unchanged, while
        // getEcuNameFromLogicalLink gives null for them.
        String answer = llName;
        if (llName.startsWith("LL_")) {
            for (final String ext : ProtocolExtensions.EXTENSIONS) {
                if (llName.endsWith(ext)) {
                    // Example: for "LL_HW20CANHS" (length 12) with "CANHS" (length 5) as the
                    // match, this is substring(3, 7), which is "HW20".
                    answer = llName.substring("LL_".length(), llName.length() - ext.length());
                    break;
                }
            }
        }

        return answer;
    }

}
