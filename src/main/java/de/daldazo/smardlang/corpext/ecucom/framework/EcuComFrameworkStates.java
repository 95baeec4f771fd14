package de.daldazo.smardlang.corpext.ecucom.framework;

/**
 * Zustaende des EcuComFrameworks (siehe {@link IEcuComFramework#getEcuComFrameworkState()}).
 */
public final class EcuComFrameworkStates {

    /** Framework initialisiert, kein Projekt geoeffnet */
    public static final int INITIALIZED = 1;

    /** Projekt geoeffnet */
    public static final int PROJECT_OPENED = 2;

    /** Fahrzeug geoeffnet */
    public static final int VEHICLE_OPENED = 3;

    /** Fahrzeug geoeffnet und mindestens ein LogicalLink erzeugt */
    public static final int LOGICALLY_CONNECTED = 4;

    private EcuComFrameworkStates() {
    }
}
