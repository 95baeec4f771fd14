package de.daldazo.smardlang.corpext.ecucom.framework.exceptions;

/**
 * Fehler des MCD-Servers. Neben dem ECF-Fehlercode traegt sie MCD-Fehlercode und herstellerspezifischen
 * Fehlercode mit ihren Beschreibungen. Instanzen liefert {@link EcuComMcdExceptionFactory}.
 */
public class EcuComMcdException extends EcuComException {

    private static final long serialVersionUID = 1L;

    private final int mcdErrorCode;
    private final String mcdErrorCodeDescription;
    private final int mcdVendorErrorCode;
    private final String mcdVendorErrorCodeDescription;

    /**
     * @param cause die urspruengliche Exception
     * @param ecfErrorCode ECF-Fehlercode
     */
    public EcuComMcdException(final Throwable cause, final int ecfErrorCode,
                              final int mcdErrorCode, final String mcdErrorCodeDescription,
                              final int mcdVendorErrorCode, final String mcdVendorErrorCodeDescription) {
        super(cause, ecfErrorCode);
        this.mcdErrorCode = mcdErrorCode;
        this.mcdErrorCodeDescription = mcdErrorCodeDescription;
        this.mcdVendorErrorCode = mcdVendorErrorCode;
        this.mcdVendorErrorCodeDescription = mcdVendorErrorCodeDescription;
    }

    /**
     * @return der MCD-Fehlercode, 0 wenn die Ursache kein MCD-Fehler ist
     */
    public int getMcdErrorCode() {
        return mcdErrorCode;
    }

    /**
     * @return die Beschreibung des MCD-Fehlercodes, null wenn die Ursache kein MCD-Fehler ist
     */
    public String getMcdErrorCodeDescription() {
        return mcdErrorCodeDescription;
    }

    /**
     * @return der herstellerspezifische Fehlercode, 0 wenn die Ursache kein MCD-Fehler ist
     */
    public int getMcdVendorErrorCode() {
        return mcdVendorErrorCode;
    }

    /**
     * @return die Beschreibung des herstellerspezifischen Fehlercodes, null wenn die Ursache kein
     *         MCD-Fehler ist
     */
    public String getMcdVendorErrorCodeDescription() {
        return mcdVendorErrorCodeDescription;
    }
}
