package de.daldazo.smardlang.corpext.ecucom.framework.jobs;

/**
 * State a value of a job's control parameter puts the job into.
 */
public enum SpecialDiagnosticState {

    /** Starts a state-bound sequence. */
    START,

    /** Continues a started sequence. */
    INTERMEDIATE,

    /** Ends a started sequence. */
    STOP,

    /** Single call outside a sequence. */
    NOT_STATE_BOUND
}
