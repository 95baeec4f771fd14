package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

/**
 * Values of the mode parameter of the KWP2000 selective actuator diagnosis.
 */
public final class SelectiveActuatorDiagnosisModes2000 {

    /** Starts the test of the actuator. */
    public static final int START = 2;

    /** Goes on to the next actuator. */
    public static final int NEXT = 3;

    /** Stops the test. */
    public static final int STOP = 4;

    /** Only checks the running test. */
    public static final int CHECK = 5;

    /**
     * Returns the name of the value, or the number for an unknown value.
     */
    public static String modeToString(final int value) {
        switch (value) {
            case START:
                return "START";
            case NEXT:
                return "NEXT";
            case STOP:
                return "STOP";
            case CHECK:
                return "CHECK";
            default:
                return String.valueOf(value);
        }
    }
}
