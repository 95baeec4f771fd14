package de.daldazo.framework.interfaces;

/**
 * Description of a clamp state, indicating if it is up, down or unknown.
 */
public enum ClampPowerState {
    /** Not included in configuration -> no current property */
    UNKNOWN,
    /** Yes in configuration, but called property "...not supported" */
    NOT_SUPPORTED,
    /** Yes in configuration, property indicates that it is turned off, disconnected etc. */
    OFF,
    /** Yes in configuration, property indicates that it is turned on, connected etc. */
    ON;
}
