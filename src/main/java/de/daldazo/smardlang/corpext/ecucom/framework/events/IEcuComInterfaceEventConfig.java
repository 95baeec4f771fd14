package de.daldazo.smardlang.corpext.ecucom.framework.events;

/**
 * Konfiguration der Interface-Events: wann und wie oft der Zustand der Schnittstelle geprueft wird.
 */
public interface IEcuComInterfaceEventConfig {

    /**
     * Modus der Pruefung der Schnittstelle.
     */
    enum InterfaceEventMode {
        /** Pruefung nur auf Anforderung des Benutzers */
        OnDemand,
        /** Pruefung im Dispatcher */
        Dispatcher,
        /** zyklische, zeitgesteuerte Pruefung */
        Timed
    }

    /**
     * Setzt Zykluszeit und Logging von Verbindungstyp und -qualitaet.
     *
     * @param cycleTime Zykluszeit in ms (siehe {@link #setStateCheckCycleTime(int)})
     * @param enableLogConnectionTypeAndQuality true: Verbindungstyp und -qualitaet loggen
     */
    void setInterfaceEventConfig(int cycleTime, boolean enableLogConnectionTypeAndQuality);

    /**
     * @return true, wenn Verbindungstyp und -qualitaet der VCI geloggt werden
     */
    boolean shouldLogConnectionTypeAndQuality();

    void setLogConnectionTypeAndQuality(boolean enableLogConnectionTypeAndQuality);

    /**
     * Setzt die Zykluszeit: negativ = {@link InterfaceEventMode#OnDemand}, 0 =
     * {@link InterfaceEventMode#Dispatcher}, positiv = {@link InterfaceEventMode#Timed}.
     *
     * @return der neue Modus
     */
    InterfaceEventMode setStateCheckCycleTime(int cycleTime);

    /**
     * @return die Zykluszeit in ms; -1 bei Pruefung durch den Benutzer, 0 bei Pruefung im Dispatcher
     */
    int getStateCheckCycleTime();

    /**
     * @return der aktuelle Modus
     */
    InterfaceEventMode getInterfaceEventMode();
}
