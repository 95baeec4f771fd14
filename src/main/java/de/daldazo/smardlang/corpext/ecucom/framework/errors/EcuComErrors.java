package de.daldazo.smardlang.corpext.ecucom.framework.errors;

import javax.annotation.Nonnull;

/**
 * Status-Codes von Services und Jobs. Negative Antworten eines Steuergeraets haben den Code
 * <code>0x1000 + NRC</code>, z.B. 4147 (0x1033) fuer NRC 0x33.
 */
public final class EcuComErrors {

    /** Kein Fehler */
    public static final int OKAY = 0;

    /** Negative Antwort NRC 0x11: Service nicht unterstuetzt */
    public static final int ERROR_NRC_SERVICENOTSUPPORTED = 4113;

    /** Negative Antwort NRC 0x33: Sicherheitszugriff verweigert */
    public static final int ERROR_NRC_SECURITYACCESSDENIED = 4147;

    private EcuComErrors() {
    }

    /**
     * Liefert den Namen eines Status-Codes.
     *
     * @param errorCode Status-Code
     * @return der Name der Konstanten zu dem Code, fuer andere Codes <code>ERROR_</code> und der Code
     */
    @Nonnull
    public static String getErrorName(final int errorCode) {
        switch (errorCode) {
        case OKAY:
            return "OKAY";
        case ERROR_NRC_SERVICENOTSUPPORTED:
            return "ERROR_NRC_SERVICENOTSUPPORTED";
        case ERROR_NRC_SECURITYACCESSDENIED:
            return "ERROR_NRC_SECURITYACCESSDENIED";
        default:
            return "ERROR_" + errorCode;
        }
    }
}
