package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

/**
 * Values of the control parameter of the KWP1281 jobs TestAdaption and SpecialTestAdaption.
 */
public final class TestAdaptionControls1281 {

    /** Ends the repeated test. */
    public static final int STOP = 1;

    /** Single test. */
    public static final int NOT_STATE_BOUND = 2;

    /** Starts the repeated test. */
    public static final int START = 3;

    /** Continues the repeated test. */
    public static final int INTERMEDIATE = 4;

    /**
     * Returns the name of the value, or the number for an unknown value.
     */
    public static String toString(final int value) {
        switch (value) {
            case STOP:
                return "STOP";
            case NOT_STATE_BOUND:
                return "NOT_STATE_BOUND";
            case START:
                return "START";
            case INTERMEDIATE:
                return "INTERMEDIATE";
            default:
                return String.valueOf(value);
        }
    }
}
