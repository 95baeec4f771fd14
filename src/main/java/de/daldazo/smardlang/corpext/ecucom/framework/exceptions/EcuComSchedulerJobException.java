package de.daldazo.smardlang.corpext.ecucom.framework.exceptions;

import javax.annotation.CheckForNull;

/**
 * Fehler bei der Ausfuehrung eines Scheduler-Jobs.
 */
public class EcuComSchedulerJobException extends EcuComSchedulerException {

    private static final long serialVersionUID = 1L;

    /** Zustand des Jobs als Text, null wenn nicht angegeben */
    @CheckForNull
    private final String jobState;

    public EcuComSchedulerJobException(final String message) {
        this(message, 0);
    }

    public EcuComSchedulerJobException(final String message, final int ecfErrorCode) {
        super(message, ecfErrorCode);
        this.jobState = null;
    }

    public EcuComSchedulerJobException(final Throwable cause, final int ecfErrorCode) {
        super(cause, ecfErrorCode);
        this.jobState = null;
    }

    /**
     * @param ecfErrorCodeDescription Beschreibung des Fehlercodes
     * @param jobState Zustand des Jobs als Text
     */
    public EcuComSchedulerJobException(final String message, final int ecfErrorCode,
                                       final String ecfErrorCodeDescription, final String jobState) {
        super(message, ecfErrorCode, ecfErrorCodeDescription);
        this.jobState = jobState;
    }

    /**
     * @return der Zustand des Jobs als Text, null wenn nicht angegeben
     */
    @CheckForNull
    public String getJobState() {
        return jobState;
    }
}
