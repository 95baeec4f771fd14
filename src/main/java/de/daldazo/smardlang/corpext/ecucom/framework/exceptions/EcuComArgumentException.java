/*
 * Unchecked exception for a rejected argument; it passes the message and ECF error code to
 * EcuComException, which stores an empty code description.
 */
package de.daldazo.smardlang.corpext.ecucom.framework.exceptions;

/**
 * Ungueltiges Argument beim Aufruf einer ECF-Funktion.
 */
public class EcuComArgumentException extends EcuComException {

    private static final long serialVersionUID = 1L;

    public EcuComArgumentException(final String message, final int ecfErrorCode) {
        super(message, ecfErrorCode);
    }
}
