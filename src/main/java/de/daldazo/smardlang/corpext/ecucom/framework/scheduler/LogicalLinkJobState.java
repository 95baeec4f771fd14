package de.daldazo.smardlang.corpext.ecucom.framework.scheduler;

/**
 * State of a scheduler job, from waiting in the queue to its end.
 */
public enum LogicalLinkJobState {

    /** Queued, not yet started. */
    STATE_WAITING,

    /** Started; its work method runs. */
    STATE_RUNNING,

    /** Work returned while the job was running; the result is set. */
    STATE_COMPLETED,

    /** Ended with an exception. */
    STATE_ERROR,

    /** Waited longer in the queue than its timeout. */
    STATE_TIMEOUT,

    /** Removed or aborted before it ended. */
    STATE_ABORTED
}
