package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

/**
 * Whether an ECU supports service 22.
 */
public enum Service22AvailabilityState {

    /** Service 22 is supported. */
    YES,

    /** Service 22 is not supported. */
    NO,

    /** Not known. */
    UNKWOWN
}
