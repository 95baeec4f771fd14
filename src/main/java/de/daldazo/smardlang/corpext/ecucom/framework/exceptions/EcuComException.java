package de.daldazo.smardlang.corpext.ecucom.framework.exceptions;

import javax.annotation.Nonnull;

/**
 * Basis aller Exceptions des EcuComFrameworks. Unchecked; traegt einen ECF-Fehlercode (0, wenn keiner
 * angegeben ist) und eine Beschreibung des Fehlercodes (leer, wenn keine angegeben ist).
 */
public class EcuComException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** ECF-Fehlercode */
    private final int ecfErrorCode;

    /** Beschreibung des ECF-Fehlercodes, nie null */
    @Nonnull
    private final String ecfErrorCodeDescription;

    public EcuComException(final String message) {
        this(message, 0);
    }

    public EcuComException(final String message, final int ecfErrorCode) {
        this(message, ecfErrorCode, "");
    }

    public EcuComException(final Throwable cause, final int ecfErrorCode) {
        super(cause);
        this.ecfErrorCode = ecfErrorCode;
        this.ecfErrorCodeDescription = "";
    }

    /**
     * @param ecfErrorCodeDescription Beschreibung des Fehlercodes; null wird als "" gespeichert
     */
    protected EcuComException(final String message, final int ecfErrorCode, final String ecfErrorCodeDescription) {
        super(message);
        this.ecfErrorCode = ecfErrorCode;
        this.ecfErrorCodeDescription = ecfErrorCodeDescription != null ? ecfErrorCodeDescription : "";
    }

    /**
     * @return der ECF-Fehlercode, 0 wenn keiner angegeben wurde
     */
    public int getEcfErrorCode() {
        return ecfErrorCode;
    }

    /**
     * @return die Beschreibung des ECF-Fehlercodes, "" wenn keine angegeben wurde
     */
    @Nonnull
    public String getEcfErrorCodeDescription() {
        return ecfErrorCodeDescription;
    }
}
