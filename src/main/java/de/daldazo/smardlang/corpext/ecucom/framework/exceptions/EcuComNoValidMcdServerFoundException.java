package de.daldazo.smardlang.corpext.ecucom.framework.exceptions;

/**
 * Es konnte kein gueltiger MCD-Server instanziiert werden.
 */
public class EcuComNoValidMcdServerFoundException extends EcuComException {

    private static final long serialVersionUID = 1L;

    public EcuComNoValidMcdServerFoundException(final String message) {
        super(message);
    }
}
