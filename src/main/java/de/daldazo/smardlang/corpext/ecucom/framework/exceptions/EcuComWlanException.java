/*
 * Unchecked exception for WLAN functions of the VCI, carrying an ECF error code and an empty code
 * description.
 */
package de.daldazo.smardlang.corpext.ecucom.framework.exceptions;

/**
 * Fehler bei einer WLAN-Funktion der VCI.
 */
public class EcuComWlanException extends EcuComException {

    private static final long serialVersionUID = 1L;

    public EcuComWlanException(final String message, final int ecfErrorCode) {
        super(message, ecfErrorCode);
    }
}
