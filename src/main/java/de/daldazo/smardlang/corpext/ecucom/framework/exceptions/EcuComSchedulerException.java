/*
 * Unchecked scheduler exception whose constructors all forward to EcuComException; the protected
 * three-argument constructor lets subclasses such as EcuComSchedulerJobException also attach an
 * error code description.
 */
package de.daldazo.smardlang.corpext.ecucom.framework.exceptions;

/**
 * Fehler im Scheduler.
 */
public class EcuComSchedulerException extends EcuComException {

    private static final long serialVersionUID = 1L;

    public EcuComSchedulerException(final String message, final int ecfErrorCode) {
        super(message, ecfErrorCode);
    }

    public EcuComSchedulerException(final Throwable cause, final int ecfErrorCode) {
        super(cause, ecfErrorCode);
    }

    /**
     * Protected like the EcuComException constructor it calls, where a null description is stored
     * as an empty string.
     */
    protected EcuComSchedulerException(final String message, final int ecfErrorCode, final String ecfErrorCodeDescription) {
        super(message, ecfErrorCode, ecfErrorCodeDescription);
    }
}
