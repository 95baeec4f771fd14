package de.daldazo.smardlang.corpext.ecucom.framework.exceptions;

/**
 * Aufruf einer ECF-Funktion in einem Zustand, in dem sie nicht erlaubt ist.
 */
public class EcuComProgramViolationException extends EcuComException {

    private static final long serialVersionUID = 1L;

    public EcuComProgramViolationException(final String message, final int ecfErrorCode) {
        super(message, ecfErrorCode);
    }

    public EcuComProgramViolationException(final Throwable cause, final int ecfErrorCode) {
        super(cause, ecfErrorCode);
    }
}
