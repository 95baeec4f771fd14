package de.daldazo.smardlang.corpext.ecucom.framework.jobs.broadcast;

/**
 * Protocol over which the fault memories are cleared by broadcast.
 */
public enum ClearDtcBroadcastProtocol {

    /** OBD. */
    OBD,

    /** TP 2.0. */
    TP20,

    /** UDS. */
    UDS
}
