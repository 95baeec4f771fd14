package de.daldazo.smardlang.corpext.ecucom.framework.exceptions;

import asam.d.MCDError;
import asam.d.MCDException;

import javax.annotation.Nonnull;

/**
 * Bildet eine MCDException oder eine EcuComException auf eine {@link EcuComMcdException} ab.
 */
public final class EcuComMcdExceptionFactory {

    /** ECF-Fehlercode fuer einen MCD-Fehler, zu dem der Aufrufer keinen eigenen Code angibt */
    private static final int MCD_ERROR = 3000;

    private EcuComMcdExceptionFactory() {
    }

    /**
     * Uebernimmt die Fehlerinformation der MCDException; ECF-Fehlercode {@value #MCD_ERROR}.
     */
    @Nonnull
    public static EcuComMcdException createEcuComMcdException(final MCDException ex) {
        return createEcuComMcdException(ex, MCD_ERROR);
    }

    /**
     * Uebernimmt die Fehlerinformation der MCDException (Code, herstellerspezifischer Code und ihre
     * Beschreibungen) und setzt den angegebenen ECF-Fehlercode.
     */
    @Nonnull
    public static EcuComMcdException createEcuComMcdException(final MCDException ex, final int ecfErrorCode) {
        final MCDError error = ex != null ? ex.getError() : null;
        if (error == null) {
            return new EcuComMcdException(ex, ecfErrorCode, 0, null, 0, null);
        }
        return new EcuComMcdException(ex, ecfErrorCode, error.getCode(), error.getCodeDescription(),
                                      error.getVendorCode(), error.getVendorCodeDescription());
    }

    /**
     * Behaelt den ECF-Fehlercode der EcuComException.
     */
    @Nonnull
    public static EcuComMcdException createEcuComMcdException(final EcuComException ex) {
        return createEcuComMcdException(ex, ex.getEcfErrorCode());
    }

    /**
     * Setzt den angegebenen ECF-Fehlercode. Ist die EcuComException selbst eine EcuComMcdException,
     * wird deren MCD-Fehlerinformation uebernommen.
     */
    @Nonnull
    public static EcuComMcdException createEcuComMcdException(final EcuComException ex, final int ecfErrorCode) {
        if (ex instanceof EcuComMcdException) {
            final EcuComMcdException mcdEx = (EcuComMcdException) ex;
            return new EcuComMcdException(ex, ecfErrorCode, mcdEx.getMcdErrorCode(), mcdEx.getMcdErrorCodeDescription(),
                                          mcdEx.getMcdVendorErrorCode(), mcdEx.getMcdVendorErrorCodeDescription());
        }
        return new EcuComMcdException(ex, ecfErrorCode, 0, null, 0, null);
    }
}
