package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

/**
 * Values of the control parameter of the KWP1281 job BasicSetting.
 */
public final class BasicSettingsModes1281 {

    /** Starts the basic setting. */
    public static final int START = 1;

    /** Continues the basic setting. */
    public static final int INTERMEDIATE = 2;

    /** Ends the basic setting. */
    public static final int STOP = 3;

    /** Single call. */
    public static final int NOT_STATE_BOUND = 4;

    /**
     * Returns the name of the value, or the number for an unknown value.
     */
    public static String toString(final int value) {
        switch (value) {
            case START:
                return "START";
            case INTERMEDIATE:
                return "INTERMEDIATE";
            case STOP:
                return "STOP";
            case NOT_STATE_BOUND:
                return "NOT_STATE_BOUND";
            default:
                return String.valueOf(value);
        }
    }
}
