package de.daldazo.smardlang.corpext.ecucom.framework.exceptions;

/**
 * Fehler beim Aufbau oder bei der Nutzung der Kommunikation mit einem Steuergeraet.
 */
public class EcuComCommunicationException extends EcuComException {

    private static final long serialVersionUID = 1L;

    public EcuComCommunicationException(final String message, final int ecfErrorCode) {
        super(message, ecfErrorCode);
    }

    public EcuComCommunicationException(final Throwable cause, final int ecfErrorCode) {
        super(cause, ecfErrorCode);
    }
}
