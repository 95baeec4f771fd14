package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

/**
 * Values of the mode parameter of the KWP2000 sequential actuator diagnosis.
 */
public final class SequentialActuatorDiagnosisModes2000 {

    /** Starts the test. */
    public static final int START = 1;

    /** Goes on to the next actuator. */
    public static final int NEXT = 2;

    /** Only checks the running test. */
    public static final int CHECK = 3;

    /** Ends the test at the end of the actuators. */
    public static final int END = 4;

    /** Stops the test. */
    public static final int STOP = 5;

    /**
     * Returns the name of the value, or the number for an unknown value.
     */
    public static String modeToString(final int value) {
        switch (value) {
            case START:
                return "START";
            case NEXT:
                return "NEXT";
            case CHECK:
                return "CHECK";
            case END:
                return "END";
            case STOP:
                return "STOP";
            default:
                return String.valueOf(value);
        }
    }
}
